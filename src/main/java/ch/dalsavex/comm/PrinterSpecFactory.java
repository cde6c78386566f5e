/*
 * Maps a model name to a model number, and a model number to a spec.
 */
package ch.dalsavex.comm;

import java.io.IOException;

public interface PrinterSpecFactory {

	public PrinterSpec createPrinterSpec(int modelNumber);

	public int lookUpModelNumber(String modelName) throws IOException;

}
