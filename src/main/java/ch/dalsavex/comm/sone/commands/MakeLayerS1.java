/*
 * Encodes a make-layer command that carries a height z and a layer number, and expects an
 * OperationSuccessfulKit reply. The constructor sets the fields and the setters can change them
 * before toBytes, which reads z and layerNumber when it is called.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.MakeLayer;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class MakeLayerS1 extends CommandBin implements MakeLayer {
	
	// per 1mm build need x mm powder
	public static final float BUILD_TO_POWDER_PLATFORM_RATIO = 1.51f;

	private float z;
	private int layerNumber;
	private float powderNeedFactor;

	public MakeLayerS1(float z, int layerNumber, float powderNeedFactor) {
		this.z = z;
		this.layerNumber = layerNumber;
		this.powderNeedFactor = powderNeedFactor;
	}
	
	@Override
	public ByteBuffer toBytes() {

		// Two bytes hold the code, four hold z and four hold the layer number; writing more than
		// ten bytes makes put throw BufferOverflowException.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4 + 4);
		
		bufferOut.put(S1PacketCode.COM_MAKELAYER.tob());
		bufferOut.put(floatMMToInt32LittleEndianUM(z));
		// The layer number is written as an integer through intToint32LittleEndian, while z goes
		// through the float helper.
		bufferOut.put(intToint32LittleEndian(layerNumber));
		
		return bufferOut;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	@Override
	public void setZ(float z) {
		this.z = z;
	}

	@Override
	public float getZ() {
		return z;
	}

	@Override
	public float getPowderNeedFactor() {
		return powderNeedFactor;
	}

	@Override
	public void setPowderNeedFactor(float powderNeedFactor) {
		this.powderNeedFactor = powderNeedFactor;
	}

	@Override
	public void setLayerNumber(int layerNumber) {
		this.layerNumber = layerNumber;
	}

	@Override
	public int getLayerNumber() {
		return layerNumber;
	}

	@Override
	public String getName() {
		return MakeLayerS1.class.getSimpleName();
	}
}
