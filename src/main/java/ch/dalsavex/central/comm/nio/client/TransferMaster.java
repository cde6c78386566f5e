package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.central.comm.nio.client.tcp.TCP_Controller;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.TransmitionException;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Transmit bytes to Printers. Printers are found and initialised by calling
 * findAndInitDevicesLater.
 */
public interface TransferMaster
{
    public static TransferMaster tcp()
    {
        return TCP_Controller.instance();
    }

    void init();

    /**
     * The returned value only says whether the request was accepted. Handshake outcomes arrive
     * later through resultCallback.
     */
    SubmitionResult findAndInitDevicesLater(PrinterSpec printerSpec, Consumer<Set<HandShakeResult>> resultCallback);

    /**
     * Sends and receives given bytes. No protocol interpretation done here.
     * <p>
     * The answer callback has to deal with receiving too much or too few bytes.
     * @param toSend bytes to be sent
     * @param expectedAnswerLength length of the answer expected
     * @param targetDevice target printer
     * @param answerCallback what to do with the answer
     * @param errorCallback possible exceptions
     * @return
     * 		SUCCESS <p>
     * 		SERVICE_HALTED, dismissed (thrown by service)<p>
     * 		FILE_TRANSFER_RUNNING, dismissed (thrown by service)<p>
     */
    SubmitionResult sendAndReceiveBytesLater(
            ByteBuffer toSend, 
            int expectedAnswerLength, 
            ConnectedPrinter targetDevice, 
            AnswerProcessor answerCallback, 
            Consumer<TransmitionException> errorCallback);

}
