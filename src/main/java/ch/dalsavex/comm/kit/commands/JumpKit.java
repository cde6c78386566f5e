/*
 * Builds the jump command packet from a mutable 2D target. toBytes writes the packet code, then
 * the x and y coordinates as little-endian 32-bit values, and the command expects an
 * OperationSuccessfulKit reply of that signal's fixed length.
 */
package ch.dalsavex.comm.kit.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.Jump;
import ch.dalsavex.comm.kit.KitPacketCode;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;

import com.badlogic.gdx.math.Vector2;

import java.nio.ByteBuffer;

public class JumpKit extends CommandBin implements Jump {

	/**
	 * The vector is held by reference, so the setters and any outside change to the caller's
	 * vector alter what the next toBytes call sends.
	 */
	private final Vector2 vec;
	
	public JumpKit(Vector2 vec){
		this.vec = vec;
	}
	
	@Override
	public ByteBuffer toBytes() {
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(10);
		
		bufferOut.put(KitPacketCode.COM_JUMP.tob());
		
		bufferOut.put(floatMMToInt32LittleEndianUM(vec.x));
		bufferOut.put(floatMMToInt32LittleEndianUM(vec.y));
		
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
		return JumpKit.class.getSimpleName();
	}

}
