/*
 * Holds one handshake outcome: a kind from Type, a message, and optionally the exception behind a
 * failure and the connected printer. The type and message are fixed at construction, while the
 * exception can be attached afterwards through setException.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.TransmitionException;

public class HandShakeResult
{
    private int code = 0;
    public static enum Type
    {
        CONNECTION_SUCESS,
        CONNECTION_SUCESS_WITH_INFO,
        NO_PRINTERS_FOUND,
        PRINTER_NOT_READY_TO_FLASH,
        SOFTWARE_UPDATE_NEEDED_TO_SUPPORT_FIRMWARE,
        INFO,
        WARNING,
        ERROR,
        FLASHING_FAILURE,
        FLASHING_SUCCESS,
        ENCOUNTERED_DIFFERENT_MODEL;
    }
    private final Type type;
    private final String msg;
    private TransmitionException transmitionException = null;
    private ConnectedPrinter connectedPrinter;
    
    public HandShakeResult(Type type, String msg)
    {
        this.type = type;
        this.msg = msg;
    }
    
    /**
     * Only this constructor sets the printer. After the two-argument form, getConnectedPrinter
     * returns null.
     */
    public HandShakeResult(Type type, String msg,ConnectedPrinter connectedPrinter)
    {
        this.connectedPrinter = connectedPrinter;
        this.type = type;
        this.msg = msg;
    }

    public String getMsg()
    {
        return msg;
    }

    public Type getType()
    {
        return type;
    }

    public void setException(TransmitionException e)
    {
        this.transmitionException = e;
    }

    public TransmitionException getException()
    {
        return transmitionException;
    }

    public ConnectedPrinter getConnectedPrinter()
    {
        return connectedPrinter;
    }

}
