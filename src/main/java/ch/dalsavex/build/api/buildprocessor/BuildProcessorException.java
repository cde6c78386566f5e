/*
 * Checked exception for build processing failures; the two-argument constructor keeps the
 * underlying cause.
 */
package ch.dalsavex.build.api.buildprocessor;

public class BuildProcessorException extends Exception {

    public BuildProcessorException(String message) {
        super(message);
    }

    public BuildProcessorException(String message, Exception cause) {
        super(message, cause);
    }
}
