/*
 * Describes model 8 of the S1 family: name S1M8USBV, communication protocol version 5 and firmware
 * version 15, with the firmware image extracted from a bundled resource. USB IDs, print volumes
 * and object creation are inherited from PrinterSpecSone.
 */
package ch.dalsavex.comm.sone;

import java.io.File;
import java.io.IOException;

public final class PrinterSpecSoneM8 extends PrinterSpecSone {
	private static final int MODEL_NUMBER = 8;
	private static final String MODEL_NAME = "S1M8USBV";
	private static final int FIRMWARE_VERSION = 15;
	private static final int PROTOCOL_VERSION = 5;
	private static final String FIRMWARE_RESOURCE = "/stec_s1_model8_v15_rc1.bin";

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
	public CommObjectFactoryS1m8 getCof() {
		return new CommObjectFactoryS1m8();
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
