/*
 * Decodes a seven-byte warmup countdown signal made of two code bytes, a one-byte validity flag,
 * and a four-byte seconds count read as int32.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class WarmupPrintCountdownKit extends SignalBin {

	public static final int LENGTH = 7;
	
	private boolean enabled = false; 
	private int secs = 0;
	
	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_WARMUPPrintCountdown.tob())) {
				return false;
			}
			
			byte countdown = toParse.get(); 
			// The countdown counts as valid only when the flag byte is exactly 1. Any other value
			// gives false.
			this.enabled = (1 == countdown) ? true : false; 
			
			
			byte[] secondsB = new byte[4];
			toParse.get(secondsB);
			this.secs = int32LittleEndianToInt(secondsB);
						
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}



	/**
	 * Returns the seconds value as received, whether or not the countdown flag is set.
	 */
	public int getTotalseconds() {
		return this.secs;
	}

	public boolean getCountdownValid() {
		return this.enabled;
	}



	@Override
	public String getName() {
		return WarmupPrintCountdownKit.class.getSimpleName();
	}



}
