/*
 * Builds the make-layer packet: the packet code, then the layer height z and the layer number,
 * each as a little-endian 32-bit value, answered by an OperationSuccessfulKit reply. Fields are
 * read when toBytes runs, so setters called before it change the packet.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.MakeLayer;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import java.nio.ByteBuffer;

public class MakeLayerKit extends CommandBin implements MakeLayer {

	private float z;
	private int layerNumber;
	/**
	 * The constructor does not set this, so it stays 0 until setPowderNeedFactor is called;
	 * toBytes does not write it.
	 */
	private float powderNeedFactor;

	public MakeLayerKit(float z, int n) {
		this.z = z;
		this.layerNumber = n;
	}

	@Override
	public ByteBuffer toBytes() {

		// Ten bytes leave two for the packet code after the two 4-byte fields.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(10);

		bufferOut.put(KitPacketCode.COM_MAKELAYER.tob());
		bufferOut.put(floatMMToInt32LittleEndianUM(z));
		bufferOut.put(intToint32LittleEndian(layerNumber));

		return bufferOut;
	}

	@Override
	public OperationSuccessfulKit expectedSignal() {
		return new OperationSuccessfulKit();
	}

	@Override
	public int getExpectedSignalLength() {
		return OperationSuccessfulKit.LENGTH;
	}

	/**
	 * it does not update z-displacement!
	 * 
	 * @param z
	 */
	@Override
	public void setZ(float z) {
		this.z = z;
	}

	@Override
	public float getZ() {
		return this.z;
	}

	@Override
	public float getPowderNeedFactor() {
		return powderNeedFactor;
	}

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
		return MakeLayerKit.class.getSimpleName();
	}

}
