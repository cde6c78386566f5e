/*
 * Kit spec for model 4; it differs from the crowdfunded spec only in model number, name and
 * firmware resource.
 */
package ch.dalsavex.comm.kit;

import java.io.File;
import java.io.IOException;

public final class PrinterSpecKitM2 extends PrinterSpecKit {

	private static final int MODEL_NUMBER = 4;
	private static final String MODEL_NAME = "KitM2USBV";
	private static final int FIRMWARE_VERSION = 12;
	private static final int PROTOCOL_VERSION = 4;
	
	private static final String FIRMWARE_RESOURCE = "/stec_kit4_firm12_t107.bin";
		
	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
	
	@Override
	public int getModelNumber() {
		return MODEL_NUMBER;
	}
	
	@Override
	public int getSupportedCommProtocolVersion() {
		return PROTOCOL_VERSION;
	}
	
	@Override
	public CommObjectFactoryKit getCof() {
		// A new factory object is made on every call.
		return new CommObjectFactoryKit();
	}

	@Override
	public int getSupportedFirmwareVersion() {
		return FIRMWARE_VERSION;
	}
	
	@Override
	public File getSupportedFirmware() throws IOException {
		// Each call extracts a fresh temporary copy of the firmware, which the caller must handle.
		return copyResourceToFile("firm", FIRMWARE_RESOURCE);
	}
	
}
