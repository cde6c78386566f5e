/*
 * Parses an error-list frame made of a two-byte signal code, a one-byte count, and that many
 * four-byte int32 error codes. fromBytes sets the array, a comma-joined text form and the
 * hasErrors flag, and the accessors return them as stored. Each parse replaces the previous
 * result.
 */
package ch.dalsavex.comm.kit.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.kit.KitPacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorFrame extends SignalBin {

	public static final int SIGNAL_LENGTH = 512;
	private static final Logger log = LoggerFactory.getLogger(ErrorFrame.class);
	
	private int[] errors;
	private String errorsStr;
	private boolean hasErrors = false;

	@Override
	public boolean fromBytes(ByteBuffer toParse) {
		try {
			//Arrays begin position is 0

			byte[] sigCode = new byte[2];
			toParse.get(sigCode); 
			if (!Arrays.equals(sigCode, KitPacketCode.SIG_ERRORFRAME.tob())) {
				return false;
			}

			byte nrErrorsB = toParse.get(); 
			// Masking reads the count as unsigned, so a byte of 0xFF means 255 entries, not -1,
			// and only a zero byte takes the empty branch.
			int nrErrors = nrErrorsB & 0xff;
			// With a zero count, errors and errorsStr are cleared.
			if(nrErrors<=0){
				hasErrors = false;
				errors = null;
				errorsStr = null;
			}else{
				hasErrors = true;
				errors = new int[nrErrors];
				StringBuilder sb = new StringBuilder(12*nrErrors);
				for (int i = 0; i < nrErrors; i++) {
					byte[] warningB = new byte[4];
					toParse.get(warningB);
					errors[i] = int32LittleEndianToInt(warningB);
					// Entries are joined with ", ", so codes 5 and 17 give "5, 17" with no
					// trailing separator.
					sb.append(errors[i]);
					if(i < nrErrors-1){
						sb.append(", ");
					}
				}
				// This runs only after every entry is read. On a short buffer, false is returned
				// with errors partly filled, hasErrors already true, and the earlier errorsStr
				// kept.
				errorsStr = sb.toString();
			}			
			
		} catch (BufferUnderflowException e) {
			// nothing to do ...
			return false;
		}

		return true;
	}


	@Override
	public String getName() {
		return ErrorFrame.class.getSimpleName();
	}

	public boolean hasErrors() {
		return hasErrors;
	}


	public int[] errors() {
		return errors;
	}

	public String errorsString(){
		return errorsStr;
	}
		
	
}
