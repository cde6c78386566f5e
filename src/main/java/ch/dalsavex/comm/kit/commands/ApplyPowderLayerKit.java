/*
 * Powder-layer command sent under the make-layer packet code, carrying one layer height.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class ApplyPowderLayerKit extends CommandBin {

	private double layerHeight = 0;
	public ApplyPowderLayerKit() {}

	@Override
	public ByteBuffer toBytes() {
		// Six bytes: the packet code, then the height as a little-endian int32 from the inherited
		// mm-to-µm helper. The height is 0 until setLayerheight runs, and the buffer is returned
		// unflipped.
		ByteBuffer bb_out = ByteBuffer.allocateDirect(6);
		bb_out.put(KitPacketCode.COM_MAKELAYER.tob());
		bb_out.put(doubleMMToInt32LittleEndianUM(layerHeight));
		return bb_out;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}
	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}
	public void setLayerheight(double deltaZ) {
		layerHeight = deltaZ;
	}
	@Override
	public String getName() {
		return ApplyPowderLayerKit.class.getSimpleName();
	}
}
