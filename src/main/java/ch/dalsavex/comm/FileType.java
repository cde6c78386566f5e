package ch.dalsavex.comm;

/**
 * This enum is used to determine for what a given file can be used for, if given over high-level-protocol to the printer.
 */
public enum FileType {
	
	/**
	 * File is a compiled-print-job, which should start a print directly
	 */
	PRINT_FILE,
	
	/**
	 * File is a calibration file
	 */
	CALIBRATION_FILE;

}
