/*
 * Unchecked exception for USB failures that carries a numeric error code, which the controller
 * picks per failure site, such as 63 for a failed command write; level defaults to ERROR.
 */
package ch.dalsavex.central.comm.nio.host.usb;

public class USBV_Exception extends RuntimeException{
	
	public static final int ERROR = 1;
	public static final int WARNING = 2;

	private final int errorCode;
	private int level = ERROR;

	public USBV_Exception(int errorCode, String message, Throwable cause){
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public USBV_Exception(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.level = ERROR;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
