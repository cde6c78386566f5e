/*
 * Service contract the launcher loads to import a command-line file.
 */
package ch.dalsavex.central.framework;

import java.io.File;

public interface Importer3D {

    public boolean import3DFileAsync(File threeDFile);

}
