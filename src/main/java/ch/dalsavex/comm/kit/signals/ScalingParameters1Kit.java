/*
 * Decodes a 14-byte scaling signal: the two-byte code is followed by x, y and z as int32 values,
 * and each is divided by 10000 into a double. The getters return the last parsed values, or 0.0
 * until a parse succeeds.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ScalingParameters1Kit extends SignalBin {
	
	public static final int LENGTH = 14;
	
	private double x = 0.0;
	private double y = 0.0;
	private double z = 0.0;
	

	@Override
	public boolean fromBytes(ByteBuffer toParse) {
			
			try {
				//Arrays begin position is 0

				byte[] sigCode = new byte[2];
				toParse.get(sigCode); 
				if (!Arrays.equals(sigCode, KitPacketCode.SIG_SCALINGPARAMETERS1.tob())) {
					return false;
				}
				
				byte[] chamberW = new byte[4];
				toParse.get(chamberW);
				this.x = int32LittleEndianToDouble(chamberW);
				// Scaling here is 1/10000, not the 1/1000 used for temperatures, so a raw 10050
				// gives 1.005.
				this.x = this.x / 10000.0;
				
				byte[] surfaceW = new byte[4];
				toParse.get(surfaceW);
				this.y = int32LittleEndianToDouble(surfaceW);
				this.y = this.y / 10000.0;
				
				byte[] chamberP = new byte[4];
				toParse.get(chamberP);
				this.z = int32LittleEndianToDouble(chamberP);
				this.z = this.z / 10000.0;

			} 
			catch (BufferUnderflowException e) {
				// nothing to do ...
				return false;
			}
			
			// This is reached only when all three axes were read. On a short buffer, axes read
			// before the shortfall keep their new values and false is returned.
			return true;
		}




	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}



	@Override
	public String getName() {
		return ScalingParameters1Kit.class.getSimpleName();
	}



}
