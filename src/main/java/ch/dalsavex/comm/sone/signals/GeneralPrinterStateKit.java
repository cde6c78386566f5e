/*
 * Decodes a general printer state signal: two code bytes matched against SIG_GENERALPRINTERSTATE,
 * one unsigned state byte, then two four-byte integers, warnings first and errors second, which
 * makes the 11 bytes of SIGNAL_LENGTH. The getters return whatever the last fromBytes call stored,
 * and zero before any parse.
 */
package ch.dalsavex.comm.sone.signals;

import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.comm.signals.GeneralPrinterState;
import ch.dalsavex.comm.sone.S1PacketCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralPrinterStateKit extends SignalBin implements GeneralPrinterState{
    private final static Logger log = LoggerFactory.getLogger(GeneralPrinterStateKit.class);
    
	private int state = 0;
	private int errors = 0;
	private int warnings = 0;

	public static final int STATE_WAITING_FOR_SD_CARD = 200;
    
    public static final int SIGNAL_LENGTH = 11;

    /**
     * Populate the signal object from packet bytes
     * @param toParse The packet bytes as buffer
     * @return true if the signal packet code checked out and objects present
     * in packet could be decoded.
     */
    public boolean fromBytes(ByteBuffer toParse) {
        try { 
            byte[] sigCode = new byte[2];
            toParse.get(sigCode);
            if (!Arrays.equals(sigCode, S1PacketCode.SIG_GENERALPRINTERSTATE.tob()))
                return false;

            byte statusByte = toParse.get();
            // The mask keeps the state in 0..255, so STATE_WAITING_FOR_SD_CARD (200) comes through
            // as 200 even though the raw byte is negative as a Java byte.
            int statusInt = statusByte & 0xFF;
            state = statusInt;
            
            byte[] warningsB = new byte[4];
            toParse.get(warningsB);
            warnings = int32LittleEndianToInt(warningsB);
            
            // Errors follow warnings on the wire; swapping these reads would swap the values
            // returned by errorCodeHash and warningCodeHash.
            byte[] errorsB = new byte[4];
            toParse.get(errorsB);
            errors = int32LittleEndianToInt(errorsB);
        
            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }

    
	public int getGeneralPrinterState() {
		return state;
	}

    @Override
    public String getName() {
        return GeneralPrinterStateKit.class.getSimpleName();
    }


	public int errorCodeHash() {
		return errors;
	}


	public int warningCodeHash() {
		return warnings;
	}
}
