/*
 * Decodes a lamp power factor signal. After the SIG_LAMP_POWER_FACTOR code come four four-byte
 * values in the order front, back, left, right, 18 bytes in all as LENGTH states. Each value is
 * divided by 10 before it is stored, and the getters and toString report the last parse.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LampPowerFactorsS1 extends SignalBin {

	public static final int LENGTH = 18;

	private double front;

	private double back;

	private double left;

	private double right;

	public double getFront() {
		return front;
	}

	public double getBack() {
		return back;
	}

	public double getLeft() {
		return left;
	}

	public double getRight() {
		return right;
	}

	@Override
	public String getName() {
		return LampPowerFactorsS1.class.getSimpleName();
	}

	public boolean fromBytes(ByteBuffer toParse) {
		try {
			byte[] sigCode = new byte[2];
			toParse.get(sigCode);
			if (!Arrays.equals(sigCode, S1PacketCode.SIG_LAMP_POWER_FACTOR.tob()))
				return false;

			byte[] frontPower = new byte[4];
			toParse.get(frontPower);
			// Dividing by 10 keeps one decimal place: a raw 1234 becomes 123.4.
			front = int32LittleEndianToDouble(frontPower) / 10;

			byte[] backPower = new byte[4];
			toParse.get(backPower);
			back = int32LittleEndianToDouble(backPower) / 10;

			byte[] leftPower = new byte[4];
			toParse.get(leftPower);
			left = int32LittleEndianToDouble(leftPower) / 10;

			byte[] rightPower = new byte[4];
			toParse.get(rightPower);
			right = int32LittleEndianToDouble(rightPower) / 10;

			return true;
		} catch (BufferUnderflowException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "LampPowerFactorsS1{" +
				"front=" + front +
				", back=" + back +
				", left=" + left +
				", right=" + right +
				'}';
	}
}
