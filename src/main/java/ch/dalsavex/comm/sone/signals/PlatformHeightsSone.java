/*
 * Decodes the platform state signal for two platforms, printer and powder, each given as an
 * absolute position, a maximum and a known flag. After the SIG_PLATFORM_STATE code, fromBytes
 * reads an int position, an int max and one flag byte for the printer platform, then the same
 * three for the powder platform, which totals the 20 bytes of LENGTH. The getters serve the
 * PlatformHeights interface from the last stored values.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.signals.PlatformHeights;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PlatformHeightsSone extends SignalBin implements PlatformHeights {

	public static final int LENGTH = 20;

	private int printerPlatformPositionAbs = 0;

	private int printerPlatformMax = 0;

	private boolean printerPlatformPositionKnown = false;

	private int powderPlatformPositionAbs = 0;

	private int powderPlatformMax = 0;

	private boolean powderPlatformPositionKnown = false;

	@Override
	public String getName() {
		return PlatformHeightsSone.class.getSimpleName();
	}

	public boolean fromBytes(ByteBuffer toParse) {
		byte[] sigCode = new byte[2];
		toParse.get(sigCode);

		try {
			if (!Arrays.equals(sigCode, S1PacketCode.SIG_PLATFORM_STATE.tob()))
				return false;

			byte[] platformabsolutePosition = new byte[4];
			toParse.get(platformabsolutePosition);
			printerPlatformPositionAbs = int32LittleEndianToInt(platformabsolutePosition);

			byte[] printerPlatformMax = new byte[4];
			toParse.get(printerPlatformMax);
			// The local array shadows the field of the same name, so the field has to be written
			// through this.
			this.printerPlatformMax = int32LittleEndianToInt(printerPlatformMax);

			// Any nonzero byte marks the position as known, unlike the equals-1 tests used for
			// flags in the other signals, so 0x02 still reads as true.
			this.printerPlatformPositionKnown = (toParse.get() != 0x00);

			byte[] powderAbsPos = new byte[4];
			toParse.get(powderAbsPos);
			powderPlatformPositionAbs = int32LittleEndianToInt(powderAbsPos);

			byte[] powderPlatformMax = new byte[4];

			toParse.get(powderPlatformMax);
			this.powderPlatformMax = int32LittleEndianToInt(powderPlatformMax);

			this.powderPlatformPositionKnown = (toParse.get() != 0x00);

			return true;
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getPrinterPlatformPositionAbs() {
		return printerPlatformPositionAbs;
	}

	public int getPrinterPlatformMax() {
		return printerPlatformMax;
	}

	public boolean isPrinterPlatformPositionKnown() {
		return printerPlatformPositionKnown;
	}

	public int getPowderPlatformPositionAbs() {
		return powderPlatformPositionAbs;
	}

	public int getPowderPlatformMax() {
		return powderPlatformMax;
	}

	public boolean isPowderPlatformPositionKnown() {
		return powderPlatformPositionKnown;
	}
}
