package ch.dalsavex.central.framework;

import java.util.concurrent.Semaphore;

/**
 * Interface decoupling GUI startups and stops and exception handling from application
 *
 */
public interface GUIHandler {

    boolean startGUI();

    boolean stopGUI();

    /**
     * Show an error message with an exception attached
     *
     * @param errorCode Errorcode
     * @param message   Errormessage
     * @param exception Exception that caused the error, maybe null
     * @param fatal     Weather or not the error is fatal or not.
     *                  Fatal implies that the application should be shut down.
     *                  If the fatal flag is set to true, the GUI is should use a block until the callee is finished.
     */
    void showAndLogError(int errorCode, String message, Exception exception, boolean fatal);

    /**
     * Only log the error but do not open a second window for the GUI.
     * Used in places where the user does not see GUI windows
     *
     * @param message
     */
    void showAndLogInfo(String message);

    /**
     * Show a confirm dialog
     *
     * @param question What the question dialog should inquire
     * @param ifYes    Run method if user confirms
     * @param ifNo     Run method if user declines
     * @param lock     A Semaphore that will be released after the if{Yes|No}.run method is finished
     */
    void showAndLogConfirmation(String question, Runnable ifYes, Runnable ifNo, Semaphore lock);
}
