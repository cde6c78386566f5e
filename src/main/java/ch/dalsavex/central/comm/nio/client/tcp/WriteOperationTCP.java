/*
 * Sends a byte buffer in full over the SocketChannel of a PrinterTCP target, turning a wrong
 * target type or any IOException into TransmitionException.
 */
package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.central.comm.nio.client.WriteOperation;
import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.TransmitionException;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteOperationTCP implements WriteOperation {
    
    private final static Logger log = LoggerFactory.getLogger(WriteOperationTCP.class);

    @Override
    public void sendNow(ByteBuffer toSend, Printer target) throws TransmitionException {
        if (!(target instanceof PrinterTCP)) {
            throw new TransmitionException(0, "got wrong printer instance, expected PrinterTCP");
        }
        PrinterTCP printerTCP = (PrinterTCP) target;
        try {
            // Expects the buffer still in fill mode: after putting 5 bytes, flip sets limit 5 and
            // position 0, and exactly those 5 bytes go out.
            toSend.flip();
            // write may take only part of the remaining bytes, so it repeats until none remain.
            while(toSend.hasRemaining()){
                printerTCP.getSocketChannel().write(toSend);
            }
        } catch (IOException ex) {
            throw new TransmitionException(0, "ioex while nio tco sending", ex);
        }
    }
    
}
