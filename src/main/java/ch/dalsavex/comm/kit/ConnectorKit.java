/*
 * Turns the USB controller's handshake and flashing results for the Kit/S1 into ConnectorResult
 * sets and hands them to the consumer given to setOnFinish. A caller first registers that
 * consumer, then calls run, which submits a device search with usbv_Callback as its completion
 * handler. The callback later maps each handshake result to a message, printer or exception and
 * passes the whole set on. All three steps take the single permit of a static semaphore, so
 * setting the consumer, starting a search and handling results never overlap, even across
 * instances. A static count of denied flashing attempts is likewise shared by every instance.
 */
package ch.dalsavex.comm.kit;

import ch.dalsavex.central.comm.nio.host.usb.USBV_Controller;
import ch.dalsavex.central.comm.nio.host.usb.USBV_Exception;
import ch.dalsavex.comm.connecting.Connector;
import ch.dalsavex.comm.connecting.ConnectorException;
import ch.dalsavex.comm.connecting.ConnectorResult;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to initialize and such the 3D printer, by flashing it with the right
 * S1 firmware in case that is necessary.
 */
public class ConnectorKit implements Connector {

    private static final Logger log = LoggerFactory.getLogger(ConnectorKit.class);

    /**
     * One permit shared by all instances: whichever of setOnFinish, run or the callback holds it
     * excludes the other two and any other ConnectorKit.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    /**
     * Counts PRINTER_NOT_READY_TO_FLASH results over the life of the class rather than per search;
     * it is only ever incremented here and decides when the restart hint is shown.
     */
    private static int nrFlashingDenied = 0;

    /**
     * Written in setOnFinish while holding the permit and read by run and the callback.
     */
    private Consumer<Set<ConnectorResult>> resultProcessor;

    /**
     * The callback for USBV
     */
    Consumer<Set<USBV_Controller.HandShakeResult>> usbv_Callback = (Set<USBV_Controller.HandShakeResult> hsResults) -> {
        try {
            // Waits for the permit, so results are not delivered while setOnFinish is swapping the
            // consumer or run is submitting a search.
            semaphore.acquire();
            try {
                if (null == resultProcessor) {
                    log.warn("Result processor null (ConnectorKit USBV callback)");
                }
                // A null result set is passed on as null, so the consumer receives null here
                // rather than an empty set.
                if (hsResults == null) {
                    log.warn("Handshake result null (ConnectorKit USBV callback)");
                    resultProcessor.accept(null);
                    return;
                }
                // Results are collected into one set and delivered in a single call after the
                // loop. NO_PRINTERS_FOUND, or a type with no case here, adds nothing, so a search
                // that found no printer yields an empty set.
                Set<ConnectorResult> connectorResults = new HashSet<>();
                for (USBV_Controller.HandShakeResult hsResult : hsResults) {
                    switch (hsResult.getType()) {
                        case CONNECTION_SUCESS:
                            log.info("Connection success");
                            connectorResults.add(new ConnectorResult(hsResult.getConnectedPrinter()));
                            break;

                        // Carries both the controller's message and the printer, whereas the plain
                        // success case passes only the printer.
                        case CONNECTION_SUCESS_WITH_INFO:
                            connectorResults.add(
                                    new ConnectorResult(
                                            hsResult.getMsg(),
                                            hsResult.getConnectedPrinter()));
                            break;

                        case WARNING: {
                            // The logged code defaults to 0 when the result has no exception; only
                            // the message reaches the consumer.
                            int warningCode = 0;
                            if (hsResult.getException() != null) {
                                warningCode = hsResult.getException().getErrorCode();
                            }
                            log.warn("Warning {}: {}", warningCode,
                                    hsResult.getMsg());
                            connectorResults.add(new ConnectorResult(hsResult.getMsg()));
                            break;
                        }
                        case INFO: {
                            connectorResults.add(new ConnectorResult(hsResult.getMsg()));
                            break;
                        }

                        case FLASHING_SUCCESS: {
                            String msg = "Your Dalsavex Kit's firmware has been successfully updated";
                            connectorResults.add(new ConnectorResult(msg));
                            break;
                        }
                        case FLASHING_FAILURE: {
                            ConnectorException connectorException;
                            int codeFlashingFailure = 0;
                            String msg = "Dalsavex Kit/S1 firmware flashing failure. Please try again and contact support";
                            // With an exception present, its code is appended to the user message:
                            // for code 7 the message ends "contact support with error code 7.".
                            // Without one, the code stays 0, the message ends at "support", and
                            // the ConnectorException gets a null cause.
                            USBV_Exception exFlashFailure = hsResult.getException();
                            if (exFlashFailure != null) {
                                codeFlashingFailure = exFlashFailure.getErrorCode();
                                msg += " with error code " + codeFlashingFailure + ".";
                            }
                            log.error("Flashing Failure, Code {}: {}", codeFlashingFailure, msg);
                            connectorException = new ConnectorException(codeFlashingFailure, "Connector encountered flashing failure", exFlashFailure);
                            connectorResults.add(new ConnectorResult(msg, connectorException));
                            break;
                        }

                        case NO_PRINTERS_FOUND:
                            log.trace("No Kit found");
                            break;
                        case PRINTER_NOT_READY_TO_FLASH:
                            // Every third denial counted since the class was loaded adds the
                            // restart hint: at counts 1 and 2 nothing is added, at 3 the hint is
                            // added, and again at 6.
                            ConnectorKit.nrFlashingDenied++;
                            log.warn("Kit denied flashing attempt");

                            if (ConnectorKit.nrFlashingDenied % 3 == 0) {
                                String msg2 = "Restart your Dalsavex Kit/S1 to make it ready for a firmware update";
                                connectorResults.add(new ConnectorResult(msg2));
                            }
                            break;
                        // A different model falls through to the same software update message as
                        // unsupported firmware.
                        case ENCOUNTERED_DIFFERENT_MODEL:
                        case SOFTWARE_UPDATE_NEEDED_TO_SUPPORT_FIRMWARE: {
                            log.warn("Code {}: sofware update is needed to support S1", 34);
                            String msg5 = "A software update is needed in order to connect to your printer";
                            connectorResults.add(new ConnectorResult(msg5));
                            break;
                        }
                        case ERROR:
                            // The exception of an ERROR result, where it has one, supplies both the
                            // code and the cause of the ConnectorException.
                            USBV_Exception ex = hsResult.getException();
                            ConnectorException connectorExceptionError = new ConnectorException(
                                    null == ex ? 0 : ex.getErrorCode(),
                                    "Connector encountered error",
                                    ex);
                            connectorResults.add(new ConnectorResult("USB Connecting Error", connectorExceptionError));

                            break;
                    }

                }

                resultProcessor.accept(connectorResults);

            } finally {

                // Released in finally so that an exception thrown by the consumer does not leave
                // the permit taken and block later calls.
                semaphore.release();
            }
        } catch (InterruptedException ex) {
            log.warn("Got interuppted (ConnectorKit USBV callback)");
            // On interruption the permit was never obtained, so the consumer is called without it
            // and receives null.
            resultProcessor.accept(null);
        }
    };

    /**
     * Specify who to call once the connector is finished. The resultProcessor
     * is notified with the results of the USB handshaking and flashing events.
     *
     * @param resultProcessor the callback once the connecter is finished
     */
    public void setOnFinish(Consumer<Set<ConnectorResult>> resultProcessor) {
        // If interrupted while waiting, the previous consumer is kept and the method returns
        // normally.
        try {
            semaphore.acquire();
            this.resultProcessor = resultProcessor;
            semaphore.release();
        } catch (InterruptedException iex) {

        }
    }

    /**
     * Runs the connecter, call this once the setOnFinish method has been called
     */
    public void run() {
        try {
            // Holds the permit for the whole submission, so a callback arriving on another thread
            // meanwhile waits until the search has been submitted.
            semaphore.acquire();
            try {
                // Without a consumer nothing is submitted, so a search only starts after
                // setOnFinish has supplied one.
                if (null == resultProcessor) {
                    log.warn("Not running, result processor null");
                    return;
                }
                // a search refused while another one runs reports no printer, so that the
                // connector counts as finished
                if (USBV_Controller.findAndInitDevicesLater(usbv_Callback) != USBV_Controller.SubmitionResult.SUCCESS) {
                    resultProcessor.accept(new HashSet<>());
                }
            } finally {
                // The finally block also runs on the early return above, releasing the permit
                // there too.
                ConnectorKit.semaphore.release();
            }
        } catch (InterruptedException ex) {
            // An interrupt while waiting for the permit skips the search and informs no consumer.
            log.warn("Run got interrupted");
        }
    }

}
