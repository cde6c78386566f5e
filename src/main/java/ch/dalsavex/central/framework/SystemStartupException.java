package ch.dalsavex.central.framework;

/**
 * Thrown when the program cannot start; the error code is shown to the user.
 */
public class SystemStartupException extends Exception {

    private final int errorCode;

    public SystemStartupException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SystemStartupException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
