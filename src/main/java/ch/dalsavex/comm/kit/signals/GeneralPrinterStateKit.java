/*
 * Decodes an eleven-byte printer state signal made of two code bytes, one unsigned state byte, a
 * four-byte warnings value and then a four-byte errors value. A successful fromBytes stores all
 * three for the getters. On a short buffer, values read before the shortfall keep their new
 * contents and false is returned.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.signals.GeneralPrinterState;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralPrinterStateKit extends SignalBin  implements GeneralPrinterState  {

	public static final int STATE_WAITING_FOR_SD_CARD = 200;
	public static final int SIGNAL_LENGTH = 11;
	
	private static final Logger log = LoggerFactory.getLogger(GeneralPrinterStateKit.class);
	
	private int state = 0; 
	private int errors = 0; 
	private int warnings = 0; 
	
	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_GENERALPRINTERSTATE.tob())) {
				return false;
			}
			
			byte statusByte = toParse.get(); 
			// Without the mask, a state byte of 0xC8 would read as -56 instead of 200, the value
			// of STATE_WAITING_FOR_SD_CARD.
			int statusInt = statusByte & 0xff; //convert negative numbers
			this.state = statusInt;
			
			byte[] warningsB = new byte[4];
			toParse.get(warningsB);
			this.warnings = int32LittleEndianToInt(warningsB);
			
			byte[] errorsB = new byte[4];
			toParse.get(errorsB);
			this.errors = int32LittleEndianToInt(errorsB);
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}

	@Override
	public int getGeneralPrinterState() {
		return this.state;
	}


	@Override
	public String getName() {
		return GeneralPrinterStateKit.class.getSimpleName();
	}



	/**
	 * Returns the raw int32 from the frame's last four bytes, unchanged.
	 */
	public int errorCodeHash() {
		return this.errors;
	}	
	public int warningCodeHash() {
		return this.warnings;
	}

}
