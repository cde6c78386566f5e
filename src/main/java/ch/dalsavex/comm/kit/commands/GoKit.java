/*
 * Move command carrying an x,y target. PrintJobKit reuses one instance and calls setXY for each
 * vector before toBytes.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.Go;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import com.badlogic.gdx.math.Vector2;

import java.nio.ByteBuffer;

public class GoKit extends CommandBin implements Go {

	private final Vector2 vec;

	/**
	 * Keeps the caller's Vector2 itself, so the setters change that same object, and outside
	 * changes to it appear in the next toBytes.
	 */
	public GoKit(Vector2 vec) {
		this.vec = vec;
	}

	@Override
	public ByteBuffer toBytes() {
		// Ten bytes: the packet code, then x and y, each as a little-endian int32 from the
		// inherited mm-to-µm helper. The buffer is returned unflipped.
		ByteBuffer bb_out = ByteBuffer.allocateDirect(10);
		bb_out.put(KitPacketCode.COM_GO.tob());
		bb_out.put(floatMMToInt32LittleEndianUM(vec.x));
		bb_out.put(floatMMToInt32LittleEndianUM(vec.y));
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

	public float getX() {
		return vec.x;
	}

	public void setX(float x) {
		this.vec.x = x;
	}

	public float getY() {
		return vec.y;
	}

	public void setY(float y) {
		this.vec.y = y;
	}

	public void setXY(float x, float y) {
		vec.set(x, y);
	}

	@Override
	public String getName() {
		return GoKit.class.getSimpleName();
	}
}
