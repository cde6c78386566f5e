/*
 * Shared USB description of the S1 printer models: one USB vendor and product ID, a 512-byte bulk
 * buffer, a maximum and a preferred print volume, and recovery firmware copied out of a bundled
 * resource. Model subclasses add their name, number, versions, firmware file and the communication
 * object factory from getCof. The connected printer built by createPrinterInstance receives this
 * spec itself.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.central.comm.nio.host.usb.PrinterSpecUSBV;
import ch.dalsavex.comm.PrinterSpec;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.DeviceHandle;

public abstract class PrinterSpecSone implements PrinterSpecUSBV {
	private static final Logger log = LoggerFactory.getLogger(PrinterSpecSone.class);

	private static final String RECOVERY_FIRMWARE_RESOURCE = "/recovery_boot_loader_4.bin";

	private static final PrinterSpec.PrintCube DEFAULT_PRINT_CUBE_MAX = new PrinterSpec.PrintCube() {
		@Override
		public float getXLength() {
			return 130;
		}

		@Override
		public float getYLength() {
			return 130;
		}

		@Override
		public float getZLength() {
			return 180;
		}
	};

	/**
	 * Same X and Y as the maximum volume; only Z is smaller, 160 instead of 180.
	 */
	private static final PrinterSpec.PrintCube DEFAULT_PRINT_CUBE_PREF = new PrinterSpec.PrintCube() {
		@Override
		public float getXLength() {
			return 130;
		}

		@Override
		public float getYLength() {
			return 130;
		}

		@Override
		public float getZLength() {
			return 160;
		}
	};

	private static final short VENDOR_ID = 0x3eb;
	/**
	 * The cast is required because 0x8002 is 32770, above the short limit of 32767; it stores
	 * -32766 with the same 16 bits.
	 */
	private static final short PRODUCT_ID = (short) 0x8002;

	private static final int BULK_BUFFER_SIZE = 512;

	/**
	 * Every call copies the classpath resource into a new temporary file, so repeated calls give
	 * separate files.
	 */
	@Override
	public File getRecoveryFirmware() throws IOException {
		File firmware = File.createTempFile("firm_rec", "bin");
		FileUtils.copyURLToFile(getClass().getResource(RECOVERY_FIRMWARE_RESOURCE), firmware);
		return firmware;
	}

	public static PrinterSpec.PrintCube getDefaultPrintCubeMaxDimensions() {
		return DEFAULT_PRINT_CUBE_MAX;
	}

	public static PrinterSpec.PrintCube getDefaultPrintCubePreferredDimensions() {
		return DEFAULT_PRINT_CUBE_PREF;
	}

	@Override
	public PrinterSpec.PrintCube getPrintCubeMaxDimensions() {
		return DEFAULT_PRINT_CUBE_MAX;
	}

	@Override
	public PrinterSpec.PrintCube getPrintCubePreferredDimensions() {
		return DEFAULT_PRINT_CUBE_PREF;
	}

	@Override
	public PrintJobS1 createPrintJob() {
		return new PrintJobS1();
	}

	/**
	 * Subclasses narrow this return type, so their factories have to be subtypes of
	 * CommObjectFactoryS1m5.
	 */
	@Override
	public abstract CommObjectFactoryS1m5 getCof();

	@Override
	public short getVendorID() {
		return VENDOR_ID;
	}

	@Override
	public short getProductID() {
		return PRODUCT_ID;
	}

	@Override
	public int getBulkBufferSize() {
		return BULK_BUFFER_SIZE;
	}

	@Override
	public ConnectedPrinterS1 createPrinterInstance(byte[] chipID, DeviceHandle handle, boolean kernelDriverWasAttached) {
		return new ConnectedPrinterS1(chipID, handle, kernelDriverWasAttached, this);
	}
	
	/**
	 * Works like getRecoveryFirmware, but with a caller-chosen file prefix.
	 */
	protected final File copyResourceToFile(String prefix, String resourcePath) throws IOException {
		File outputFile = File.createTempFile(prefix, "bin");
		FileUtils.copyURLToFile(getClass().getResource(resourcePath), outputFile);
		return outputFile;
	}
}
