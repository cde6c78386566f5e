/*
 * Builds a ten-byte go packet: the COM_GO code, then the X and then the Y of a libGDX Vector2,
 * each turned by an inherited helper into four bytes. The expected reply is an
 * OperationSuccessfulKit.
 */
package ch.dalsavex.comm.sone.commands;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.comm.commands.Go;
import ch.dalsavex.comm.sone.S1PacketCode;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import com.badlogic.gdx.math.Vector2;

import java.nio.ByteBuffer;

public class GoS1 extends CommandBin implements Go {

	/**
	 * Kept by reference, not copied, so the setters change the caller's vector and later toBytes
	 * calls send the new values.
	 */
	private Vector2 vec;

	public GoS1(Vector2 vec) {
		this.vec = vec;
	}

	@Override
	public ByteBuffer toBytes() {
		// Two code bytes plus four each for X and Y.
		ByteBuffer bufferOut = ByteBuffer.allocateDirect(2 + 4 + 4);
		bufferOut.put(S1PacketCode.COM_GO.tob());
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

	/**
	 * Sets both coordinates on the shared vector in one call.
	 */
	public void setXY(float xmm, float ymm) {
		this.vec.set(xmm, ymm);		
	}

	@Override
	public String getName() {
		return GoS1.class.getSimpleName();
	}
	
}
