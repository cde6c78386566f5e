/*
 * Decodes a six-byte temperature reading, made of two code bytes and one int32 in thousandths of a
 * degree, and stores it as a double for getTemperature.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.signals.SingleTemperature;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SingleTemperatureKit extends SignalBin implements SingleTemperature {

	public static final int LENGTH = 6;
	
	private double temperature = 0.0; 
	
	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_SINGLETEMPERATURE.tob())) {
				// A mismatched code returns false after the buffer position has already moved two
				// bytes on.
				return false;
			}
			
			byte[] temp = new byte[4];
			toParse.get(temp);
			this.temperature = int32LittleEndianToDouble(temp);
			// A raw 23456 becomes 23.456.
			this.temperature = this.temperature / 1000.0;
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}


	@Override
	public double getTemperature() {
		return this.temperature;
	}


	public String getName() {
		return SingleTemperatureKit.class.getSimpleName();
	}

}
