/*
 * Builds a six-byte packet: the COM_MAKELAYER code, then the layer height turned by an inherited
 * helper into four bytes. The expected reply is an OperationSuccessfulKit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.signals.Signal;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ApplyPowderLayerKit extends CommandBin {
	/**
	 * Stays 0 until setLayerheight is called, so an unset command sends a zero height.
	 */
	private double layerHeight = 0;

	@Override
	public ByteBuffer toBytes() {
		// Two code bytes plus four for the height; the helper must write exactly four bytes to
		// fit.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4);
		bufferOut.put(S1PacketCode.COM_MAKELAYER.tob());
		bufferOut.put(doubleMMToInt32LittleEndianUM(layerHeight));
		return bufferOut;
	}

	public OperationSuccessfulKit expectedOperationSuccessfulSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	public void setLayerheight(double deltaZ) {
		this.layerHeight = deltaZ;
	}

	@Override
	public String getName() {
		return ApplyPowderLayerKit.class.getSimpleName();
	}

	@Override
	public Signal expectedSignal() {
		return expectedOperationSuccessfulSignal();
	}

}
