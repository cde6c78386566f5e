/*
 * Decodes a 15-byte print status signal made of the two-byte code and a one-byte printing flag,
 * followed by current layer, elapsed time and percent complete as three int32 values in that
 * order. A successful fromBytes leaves them for the PrintStatus getters. The integers are stored
 * as received, with no scaling.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.signals.PrintStatus;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PrintStatusKit extends SignalBin implements PrintStatus {

	public static final int LENGTH = 15;
	
	private boolean printing = false; 
	private int currentLayer = 0;
	private int elapsedTime = 0;
	private int percentageComplete = 0;
	
	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_PRINTSTATUS.tob())) {
				return false;
			}
			
			byte printingByte = toParse.get(); 
			// The flag is true only for a byte of exactly 1, so any other value, such as 2, reads
			// as not printing.
			this.printing = (1 == printingByte) ? true : false; 
			
			
			byte[] currentLayerByte = new byte[4];
			toParse.get(currentLayerByte); 
			this.currentLayer = int32LittleEndianToInt(currentLayerByte);

			byte[] elapsedTimeByte = new byte[4];
			toParse.get(elapsedTimeByte); 
			this.elapsedTime = int32LittleEndianToInt(elapsedTimeByte);	

			byte[] percentageByte = new byte[4];
			toParse.get(percentageByte); 
			// Stored as a signed int with no range check, so values outside 0..100 pass through
			// unchanged.
			this.percentageComplete = int32LittleEndianToInt(percentageByte);
			
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}

	@Override
	public boolean isPrinting() {
		return this.printing;
	}

	@Override
	public int getCurrentLayer() {
		return this.currentLayer;
	}

	@Override
	public int getElapsedTime() {
		return this.elapsedTime;
	}

	@Override
	public int getPercentageComplete() {
		return this.percentageComplete;
	}

	
	@Override
	public String getName() {
		return PrintStatusKit.class.getSimpleName();
	}

}
