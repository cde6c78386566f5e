package ch.dalsavex.comm;

/**
 * Failure while talking to a printer; the error code is shown to the user.
 */
public class TransmitionException extends RuntimeException {

    private final int errorCode;

    public TransmitionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public TransmitionException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
