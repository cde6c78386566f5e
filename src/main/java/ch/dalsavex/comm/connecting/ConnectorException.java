package ch.dalsavex.comm.connecting;

/**
 * Failure of a {@link Connector} while connecting a printer.
 */
public class ConnectorException extends Exception {

    private final int errorCode;

    public ConnectorException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
