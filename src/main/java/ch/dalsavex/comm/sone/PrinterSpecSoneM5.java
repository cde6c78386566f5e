/*
 * Describes model 5 of the S1 family: name S1M5USBV, communication protocol version 4 and firmware
 * version 14, with the firmware image extracted from a bundled resource. USB IDs, print volumes
 * and object creation are inherited from PrinterSpecSone.
 */
package ch.dalsavex.comm.sone;

import java.io.File;
import java.io.IOException;

public final class PrinterSpecSoneM5 extends PrinterSpecSone {
	private static final int MODEL_NUMBER = 5;
	private static final String MODEL_NAME = "S1M5USBV";
	private static final int FIRMWARE_VERSION = 14;
	private static final int PROTOCOL_VERSION = 4;
	private static final String FIRMWARE_RESOURCE = "/stec_s1_model5_v14_rc2.bin";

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
	public CommObjectFactoryS1m5 getCof() {
		return new CommObjectFactoryS1m5();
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
