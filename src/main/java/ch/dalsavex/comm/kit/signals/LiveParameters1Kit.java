/*
 * Decodes a 22-byte live parameter signal: after the two-byte code come five int32 fields in this
 * order: chamber warmup, surface warmup, chamber print, surface print and laser speed. Each is
 * divided by 1000, reversing the times-1000 scaling the TargetChamber and TargetPowderSurface
 * commands apply when sending. Getters return the last parsed values, or 0.0 before any successful
 * parse.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LiveParameters1Kit extends SignalBin {
	
	public static final int LENGTH = 22;
	
	private double chamberWarmup = 0.0;
	private double surfaceWarmup = 0.0;
	private double chamberPrint = 0.0;
	private double surfacePrint = 0.0;
	private double laserSpeed= 0.0;

	@Override
	public boolean fromBytes(ByteBuffer toParse) {
			
			try {
				//Arrays begin position is 0

				byte[] sigCode = new byte[2];
				toParse.get(sigCode); 
				if (!Arrays.equals(sigCode, KitPacketCode.SIG_LIVEPARAMETERS1.tob())) {
					return false;
				}
				
				byte[] chamberW = new byte[4];
				toParse.get(chamberW);
				this.chamberWarmup = int32LittleEndianToDouble(chamberW);
				// Converts milli-units to whole units, so a raw 185500 becomes 185.5 °C.
				this.chamberWarmup = this.chamberWarmup / 1000.0;
				
				byte[] surfaceW = new byte[4];
				toParse.get(surfaceW);
				this.surfaceWarmup = int32LittleEndianToDouble(surfaceW);
				this.surfaceWarmup = this.surfaceWarmup / 1000.0;
				
				byte[] chamberP = new byte[4];
				toParse.get(chamberP);
				this.chamberPrint = int32LittleEndianToDouble(chamberP);
				this.chamberPrint = this.chamberPrint / 1000.0;

				byte[] surfaceP = new byte[4];
				toParse.get(surfaceP);
				this.surfacePrint = int32LittleEndianToDouble(surfaceP);
				this.surfacePrint = this.surfacePrint / 1000.0;

				byte[] laserspeedB  = new byte[4];
				toParse.get(laserspeedB );
				this.laserSpeed = int32LittleEndianToDouble(laserspeedB);
				// Laser speed uses the same divide-by-1000 scaling as the four temperatures.
				this.laserSpeed = this.laserSpeed / 1000.0;
				
			} 
			catch (BufferUnderflowException e) {
				// nothing to do ...
				return false;
			}
			
			// This is reached only when all five fields were read. On a short buffer, fields read
			// before the shortfall stay updated, so a mix of old and new values remains while
			// false is returned.
			return true;
		}



	public double getChamberWarmupTarget() {
		return this.chamberWarmup;
	}

	public double getSurfaceWarmupTarget() {
		return this.surfaceWarmup;
	}

	public double getChamberPrintTarget() {
		return this.chamberPrint;
	}

	public double getSurfacePrintTarget() {
		return this.surfacePrint;
	}

	public double getLaserspeed() {
		return this.laserSpeed;
	}

	@Override
	public String getName() {
		return LiveParameters1Kit.class.getSimpleName();
	}



}
