/*
 * Parses a warning-list frame laid out like the error frame: two code bytes, an unsigned count
 * byte, then that many int32 warning codes. fromBytes sets the array, a comma-joined string and
 * the hasWarnings flag, and each new parse replaces them.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarningFrame extends SignalBin {

	public static final int SIGNAL_LENGTH = 512;
	
	private static final Logger log = LoggerFactory.getLogger(WarningFrame.class);
	
	private int[] warnings;
	private String warningsStr;
	private boolean hasWarnings = false; 

	@Override 
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_WARNINGFRAME.tob())) {
				return false;
			}

			byte nrWarningsB = toParse.get(); 
			// The mask makes the count byte unsigned, so up to 255 entries can be read, and a byte
			// of 0x80 means 128, not -128.
			int nrWarnings = nrWarningsB & 0xff;
			// With a zero count, warnings and warningsStr are cleared.
			if(nrWarnings<=0){
				hasWarnings = false;
				warnings = null;
				warningsStr = null;
			}else{
				hasWarnings = true;
				warnings = new int[nrWarnings];
				StringBuilder sb = new StringBuilder(12*nrWarnings);
				for (int i = 0; i < nrWarnings; i++) {
					byte[] warningB = new byte[4];
					toParse.get(warningB);
					warnings[i] = int32LittleEndianToInt(warningB);
					sb.append(warnings[i]);
					if(i < nrWarnings-1){
						sb.append(", ");
					}
				}
				// This runs only after every entry is read. On a short buffer, false is returned
				// with warnings partly filled, hasWarnings already true, and the earlier
				// warningsStr kept.
				warningsStr = sb.toString();
			}			
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}


	@Override
	public String getName() {
		return WarningFrame.class.getSimpleName();
	}

	public boolean hasWarnings() {
		return hasWarnings;
	}


	public int[] warnings() {
		return warnings;
	}

	public String warningsString(){
		return warningsStr;
	}
	
}
