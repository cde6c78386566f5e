/*
 * Describes Kit printers reached over USB: fixed vendor and product ids, a 512-byte bulk buffer,
 * print volumes of at most 130 and preferably 110 per axis, and factories for print jobs and
 * connected printers. Subclasses supply model name, number, versions, firmware and the command
 * factory. They use copyResourceToFile to turn bundled firmware into temporary files.
 */
package ch.dalsavex.comm.kit;

import ch.dalsavex.central.comm.nio.host.usb.PrinterSpecUSBV;
import ch.dalsavex.comm.PrinterSpec;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.DeviceHandle;

/**
 * Implements {@link PrinterSpec} for a Kit-printer.
 *
 */
public abstract class PrinterSpecKit implements PrinterSpecUSBV {
		
	private static final Logger log = LoggerFactory.getLogger(PrinterSpecKit.class);
	
	private static final String RECOVERY_FIRMWARE_RESOURCE = "/recovery_boot_loader_4.bin";
	
	private static final PrintCube DEFAULT_PRINT_CUBE_MAX = new PrintCube() {
		@Override
		public float getXLength() {
			return 130f;
		}
		@Override
		public float getYLength() {
			return 130f;
		}
		@Override
		public float getZLength() {
			return 130f;
		}
	};
	
	private static final PrintCube DEFAULT_PRINT_CUBE_PREF = new PrintCube() {
		@Override
		public float getXLength() {
			return 110f;
		}
		@Override
		public float getYLength() {
			return 110f;
		}
		@Override
		public float getZLength() {
			return 110f;
		}
	};
	
	private static final short VENDOR_ID = 1003;
	/**
	 * 0x8002 exceeds the short range, so the cast stores -32766 while keeping the 16-bit pattern
	 * 0x8002.
	 */
	private static final short PRODUCT_ID = (short) 0x8002;
	
	private static final int BULK_BUFFER_SIZE = 512;
	
	public File getRecoveryFirmware() throws IOException {
		return copyResourceToFile("firm_rec", RECOVERY_FIRMWARE_RESOURCE);
	}
	
	public static PrintCube getDefaultPrintCubeMaxDimensions() {
		return DEFAULT_PRINT_CUBE_MAX;
	}

	public static PrintCube getDefaultPrintCubePreferredDimensions() {
		return DEFAULT_PRINT_CUBE_PREF;
	}
	
	/**
	 * The instance getters return the same shared defaults as the static ones unless a subclass
	 * overrides them.
	 */
	public PrintCube getPrintCubeMaxDimensions() {
		return DEFAULT_PRINT_CUBE_MAX;
	}
	
	public PrintCube getPrintCubePreferredDimensions() {
		return DEFAULT_PRINT_CUBE_PREF;
	}

	@Override
	public PrintJobKit createPrintJob() {
		return new PrintJobKit();
	}
	
	public abstract CommObjectFactoryKit getCof();
	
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
	public ConnectedPrinterKit createPrinterInstance(byte[] chipID, DeviceHandle handle, boolean kernelDriverWasAttached) {
		return new ConnectedPrinterKit(chipID, handle, kernelDriverWasAttached, this);
	}
	
	/**
	 * Each call creates a new temporary file that the caller owns. The leading slash makes
	 * resourcePath absolute, so the subclass package does not affect the lookup.
	 */
	protected final File copyResourceToFile(String prefix, String resourcePath) throws IOException {
		File outputFile = File.createTempFile(prefix, "bin");
		FileUtils.copyURLToFile(getClass().getResource(resourcePath), outputFile);
		return outputFile;
	}
}
