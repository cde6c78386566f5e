/*
 * Describes one printer model: its name and number, protocol and firmware versions, build volume
 * sizes, the command factory to use and the firmware files. It also creates print jobs for that
 * model.
 */
package ch.dalsavex.comm;

import java.io.File;
import java.io.IOException;

public interface PrinterSpec {

	public String getModelName();

	public int getModelNumber();

	public int getSupportedCommProtocolVersion();

	public static interface PrintCube {
		public float getXLength();

		public float getYLength();

		public float getZLength();
	}

	public PrintCube getPrintCubeMaxDimensions();

	public PrintCube getPrintCubePreferredDimensions();

	public CommObjectFactory getCof();

	public int getSupportedFirmwareVersion();

	public File getRecoveryFirmware() throws IOException;

	public File getSupportedFirmware() throws IOException;
	
	public PrintJob createPrintJob();

	/**
	 * Interface fields are implicitly public static final, so this is a fixed constant.
	 */
	public static int MODEL_NUMBER_RECOVERY = 0;

}
