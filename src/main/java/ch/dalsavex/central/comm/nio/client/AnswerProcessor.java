package ch.dalsavex.central.comm.nio.client;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Processor for the bytes in the answers of writeRead commands.
 */
public interface AnswerProcessor 
{
    /**
     * actualLength holds the number of bytes that really arrived, which can differ from the length
     * asked for.
     */
    public void process(ByteBuffer answer, IntBuffer actualLength);
}
