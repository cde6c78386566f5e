package ch.dalsavex.central.gui.windowapi.error;

/**
 * An instance of ErrorDescription provides a programmatically defined, human
 * language description of an error. The instance is obtained by and GUI widget
 * from a service provider interface (SPI) to provide map error codes to a
 * description.
 * <p>
 * Consumers of this interface should not be coded against a singular
 * implementation since the interface is defined in the main GUI and actual
 * descriptions are loaded from plugins.
 *
 * @see ErrorDescriptionsLoader
 *
 */
public interface ErrorDescription {

    /**
     * Returns the error code this instance describes.
     *
     * @return the error code
     */
    int getErrorCode();

    /**
     * Returns a short description of the error.
     *
     * @return short description
     */
    String getTitle();

    /**
     * Returns an extensive description of the error.
     * <p>
     * This description aims to explain the error as detailed as possible.
     *
     * @return extensive description
     */
    String getDescription();

    /**
     * Returns an extensive description on what to do in order to solve the
     * error.
     * <p>
     * This description aims to give the user instructions on how to solve the
     * problem.
     *
     * @return extensive solution
     */
    String getInstructions();
}
