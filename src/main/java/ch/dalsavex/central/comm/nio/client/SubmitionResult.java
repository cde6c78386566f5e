/*
 * Status returned when a transfer is submitted. Each constant pairs a numeric code from 1 to 5
 * with a readable description.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.TransmitionException;

public enum SubmitionResult
{
    SUCCESS(1, "submition success"),
    NOT_INITIALIZED(2, "failure, transmition service not initialized"),
    FILE_TRANSFER_RUNNING(3, "dismissed, file transfer was running"),
    SERVICE_HALTED(4, "dismissed, transmition service is halted"),
    ERROR(5, "Error occured");
    private final String name;
    private final int code;
    private TransmitionException usbvException;

    private SubmitionResult(int code, String name)
    {
        this.name = name;
        this.code = code;
    }

    /**
     * Returns the description rather than the constant name, so SUCCESS prints as "submition
     * success".
     */
    @Override
    public String toString()
    {
        return this.name;
    }

    public int getCode()
    {
        return this.code;
    }
    
    public void setException(TransmitionException ex) 
    {
        this.usbvException = ex;
    }
    
    public TransmitionException getException() 
    {
        return this.usbvException;
    }
}
