/*
 * Detects the host operating system from the os.name property and builds a per-user directory tree
 * for the application under the home directory, creating it on disk the first time any path getter
 * runs. The detected type is cached in a static field. verifyInitDirs fills every path field in
 * one pass and then sets the initialized flag, so later getters return stored strings without
 * touching the disk. Each directory path ends with File.separator, so callers can append a file
 * name directly.
 */
package ch.dalsavex.tools.file;

import java.io.File;
import java.util.Locale;

public final class OsFileTools {

	public static enum OSType {
	    Windows, MacOS, Linux, Other
	};

	/**
	 * Becomes true only after all seven directory paths are assigned; until then every getter runs
	 * the setup.
	 */
	private static boolean initialized = false;
	private static String binPath64, configPath64, appPath64, central64Path, logPath64, tempPath64, libPath64;
	private static OSType detectedOS;
	private static String userAppDataPath;

	public static OSType getOperatingSystemType() {
		// Detection runs once; later calls return the cached value.
		if (detectedOS == null) {
			String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
			// Mac is tested before Windows because "darwin" contains "win" and would otherwise be
			// classed as Windows.
			if ((OS.contains("mac")) || (OS.contains("darwin"))) {
				detectedOS = OSType.MacOS;
			} else if (OS.contains("win")) {
				detectedOS = OSType.Windows;
			} else if (OS.contains("nux")) {
				detectedOS = OSType.Linux;
			} else {
				detectedOS = OSType.Other;
			}
		}
		return detectedOS;
	}

	/**
	 * Returns the extension without a leading dot; Other gets an empty string.
	 */
	public static String getNativeSharedLibExtension() {
		switch (getOperatingSystemType()) {
			case Linux:
			case MacOS:
				return "so";
			case Other:
				return "";
			case Windows:
				return "dll";
		}
		return "";

	}
	
	public static String getUserAppDataPath() {
		verifyInitDirs();
		return userAppDataPath;
	}

	public static String getBinPath64() {
		verifyInitDirs();
		return binPath64;
	}
	
	public static String getConfigPath64() {
		verifyInitDirs();
		return configPath64;
	}
	
	public static String getAppPath64() {
		verifyInitDirs();
		return appPath64;
	}
	
	public static String getTempPath64() {
		verifyInitDirs();
		return tempPath64;
	}
	
	public static String getLogPath64() {
		verifyInitDirs();
		return logPath64;
	}
	
	public static String getLibPath64() {
		verifyInitDirs();
		return libPath64;
	}
	
	/**
	 * Paths are derived as home plus an OS-specific base, then Dalsavex/Central64, then one
	 * subfolder each; e.g. on Linux with home "/home/u", binPath64 becomes
	 * "/home/u/.locale/share/Dalsavex/Central64/bin/".
	 */
	private static void verifyInitDirs(){
		if (!initialized) {

			//Try change dir for OS:
			String appHome = System.getProperty("user.home");
			// Other shares the Linux layout.
			switch (getOperatingSystemType()) {
				case Linux:
				case Other:
					appHome += File.separator + ".locale" + File.separator + "share";					
					break;
				case MacOS:
					appHome += File.separator + "Library" + File.separator + "Application Support";										
					break;
				case Windows:
					appHome += File.separator + "AppData" + File.separator + "Local" ;										
					break;
			}
			userAppDataPath = appHome;
			
			//Init CentralPath for this App
			central64Path = userAppDataPath + File.separator + "Dalsavex" + File.separator + "Central64" + File.separator;
			File central = new File(central64Path);
			if (!central.exists()) {
				// mkdirs creates any missing parents; the subfolders below use mkdir because this
				// folder is their parent.
				central.mkdirs();
			}
						
			binPath64 = central64Path + "bin" + File.separator;
			File bin = new File(binPath64);
			if (!bin.exists()) {
				bin.mkdir();
			}
			
			// Init config path
			configPath64 = central64Path + "etc" + File.separator;
			File config = new File(configPath64);
			if (!config.exists()) {
				config.mkdir();
			}
			
			// Init application path
			appPath64 = central64Path + "app" + File.separator;
			File app = new File(appPath64);
			if (!app.exists()) {
				app.mkdir();
			}
			
			// Init log path
			logPath64 = central64Path + "log" + File.separator;
			File log = new File(logPath64);
			if (!log.exists()) {
				log.mkdir();
			}
			
			//Init Temp Folder
			tempPath64 = central64Path + "tmp" + File.separator;
			File temp = new File(tempPath64);
			if (!temp.exists()) {
				temp.mkdir();
			}

			// Init library path
			libPath64 = central64Path + "lib" + File.separator;
			File lib = new File(libPath64);
			if (!lib.exists()) {
				lib.mkdir();
			}
			
			initialized = true;
		}
	}
	
	
}
