/*
 * Describes model 9 of the S1 family: name S1M9USBV, communication protocol version 5 and firmware
 * version 18, with the firmware image extracted from a bundled resource. USB IDs, print volumes
 * and object creation are inherited from PrinterSpecSone.
 */
package ch.dalsavex.comm.sone;

import java.io.File;
import java.io.IOException;

public final class PrinterSpecSoneM9 extends PrinterSpecSone {

	private static final int MODEL_NUMBER = 9;
	private static final String MODEL_NAME = "S1M9USBV";
	private static final int FIRMWARE_VERSION = 18;
	private static final int PROTOCOL_VERSION = 5;
	private static final String FIRMWARE_RESOURCE = "/stec_s1_model9_v18_RC1.bin";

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

	/**
	 * A new factory object is built on every call.
	 */
	@Override
	public CommObjectFactoryS1m9 getCof() {
		return new CommObjectFactoryS1m9();
	}

	@Override
	public int getSupportedFirmwareVersion() {
		return FIRMWARE_VERSION;
	}

	/**
	 * Each call extracts a new temporary copy of the firmware image.
	 */
	@Override
	public File getSupportedFirmware() throws IOException {
		return copyResourceToFile("firm", FIRMWARE_RESOURCE);
	}
}
