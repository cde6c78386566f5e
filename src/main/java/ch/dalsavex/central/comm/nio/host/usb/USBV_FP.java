/*
 * Looks up a firmware flasher by its one-byte protocol code and defines the flashing contract and
 * its result codes. Only USBV_FPJ16 is checked; any other code yields null.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import java.io.File;

public final class USBV_FP {

	private USBV_FP(){
		throw new AssertionError();
	}

	public static Flasher provideFlasher(byte flashingProtocolCode) {

		USBV_FPJ16 fpJ16 = new USBV_FPJ16();
		if(fpJ16.getFlashingProtocolCode() == flashingProtocolCode){
			return fpJ16;
		}else{
			return null;
		}
	}

	public static interface Flasher{

		public FlashingResult flash(ConnectedPrinterUSBV printer, File bin, long timeout) throws USBV_Exception;		
		public byte getFlashingProtocolCode();
		
	}

	public static enum FlashingResult{

		SUCCESS, INIT_FAILURE, DEVICE_SIDE_VALIDATION_FAILURE, HOST_SIDE_VALIDATION_FAILURE, UNEXPECTED_ERROR, DEVICE_REPORTED_TRANSFER_FAILURE, REBOOT_FAILURE;

		/**
		 * Stored on the shared enum constant, so every holder reads the text of the last setter.
		 */
		private String message = "";

		public void setMessage(String msg){
			message = msg;
		}
		
		public String getMessage() {
			return message;
		}

	}


}
