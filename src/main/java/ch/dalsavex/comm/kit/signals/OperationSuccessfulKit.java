/*
 * Parses the three-byte reply that the command classes give as their expected signal: a two-byte
 * signal code followed by one status byte.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.signals.OperationSuccessful;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class OperationSuccessfulKit extends SignalBin implements OperationSuccessful {

	/**
	 * Two bytes hold the signal code and one holds the status. Commands report this as their
	 * expected signal length.
	 */
	public static int LENGTH = 3;
	
	private boolean success = false;

	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_OPERATIONSUCCESSFUL.tob())) {
				return false;
			}
			
			byte success = toParse.get();
			// Only a status byte of exactly 1 counts as success. A byte of 0, 2 or 0xFF gives
			// false.
			this.success = (1 == success) ? true : false; 
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}

	@Override
	public boolean getSuccess() {
		return this.success;
	}

	
	@Override
	public String getName() {
		return OperationSuccessfulKit.class.getSimpleName();
	}

}
