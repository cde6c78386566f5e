/*
 * Encodes a jump to an X/Y target as a ten-byte packet: the jump code, then each coordinate passed
 * through floatMMToInt32LittleEndianUM. The getters and setters read and write the held Vector2
 * directly, so toBytes sends whatever values the vector holds when it is called.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.Jump;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import com.badlogic.gdx.math.Vector2;

import java.nio.ByteBuffer;

public class JumpS1 extends CommandBin implements Jump {

	/**
	 * The constructor stores this reference without copying it, so any change the caller makes to
	 * the same Vector2 also changes what is sent.
	 */
	private Vector2 vec;

	public JumpS1(Vector2 vec) {
		this.vec = vec;
	}
	
	@Override
	public ByteBuffer toBytes() {

		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4 + 4);

		bufferOut.put(S1PacketCode.COM_JUMP.tob());

		bufferOut.put(floatMMToInt32LittleEndianUM(vec.x));
		bufferOut.put(floatMMToInt32LittleEndianUM(vec.y));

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
	public float getX() {
		return vec.x;
	}
	@Override
	public void setX(float x) {
		vec.x = x;
	}
 
	@Override
	public float getY() {
		return vec.y;
	}
	@Override
	public void setY(float y) {
		vec.y = y;
	}

	@Override
	public void setXY(float x, float y) {
		vec.set(x, y);
	}

	@Override
	public String getName() {
		return JumpS1.class.getSimpleName();
	}
}
