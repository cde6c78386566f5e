/*
 * Searches for S1/Kit printers over USB and reports the outcome as a set of ConnectorResults to
 * the consumer given to setOnFinish. run passes usbv_Callback to
 * USBV_Controller.findAndInitDevicesLater. The callback receives the handshake results and
 * translates them one by one into user-facing results. A static one-permit semaphore serialises
 * setOnFinish, run and the callback across all instances, so the consumer is not replaced while
 * results are being delivered. setOnFinish must come before run; otherwise run logs a warning and
 * does nothing.
 */
package ch.dalsavex.comm.sone;

import ch.dalsavex.central.comm.nio.host.usb.USBV_Controller;
import ch.dalsavex.central.comm.nio.host.usb.USBV_Controller.HandShakeResult;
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

public class ConnectorS1 implements Connector {
    private static final Logger log = LoggerFactory.getLogger(ConnectorS1.class);
    
    /**
     * Static, so every ConnectorS1 shares this single permit. Each holder releases it either in a
     * finally block or right after its assignment.
     */
    private static final Semaphore semaphore = new Semaphore(1);
    private Consumer<Set<ConnectorResult>> resultProcessor;

    /**
     * Waits for the shared permit before storing the consumer. If the thread is interrupted while
     * waiting, the new consumer is not stored.
     */
    public void setOnFinish(Consumer<Set<ConnectorResult>> resultProcessor) {
        try {
            semaphore.acquire();
            this.resultProcessor = resultProcessor;
            semaphore.release();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Holds the permit while the search is submitted, so a callback delivered in the meantime
     * waits until the finally block below releases it.
     */
    public void run() {
        try {
            semaphore.acquire();
            try {
                if(null==resultProcessor) {
                    log.warn("Not running, result processor null");
                    return;
                }
                // a search refused while another one runs reports no printer, so that the
                // connector counts as finished
                if (USBV_Controller.findAndInitDevicesLater(usbv_Callback) != USBV_Controller.SubmitionResult.SUCCESS) {
                    resultProcessor.accept(new HashSet<>());
                }
            } finally {
                semaphore.release();
            }
        } catch (InterruptedException ex) {
            log.warn("Run got interrupted");
        }

    }

    /**
     * Static counter of refused flashing attempts. It is shared by all instances and searches and
     * is never reset, so the restart hint appears on every third refusal in the process.
     */
    private static int nrFlashingDenied = 0;
    /**
     * Turns each HandShakeResult into at most one ConnectorResult and delivers the whole set in a
     * single accept call. NO_PRINTERS_FOUND, ERROR and any type without a case here add nothing.
     */
    Consumer<Set<HandShakeResult>> usbv_Callback = (Set<HandShakeResult> hsResults) -> {
        try {
            semaphore.acquire();
            try {
                if (null == resultProcessor) {
                    log.warn("Result processor null (ConnectorKit USBV callback)");
                }
                // A null result set is passed on as null rather than as an empty set, so the
                // consumer has to tell the two apart.
                if (hsResults == null) {
                    log.warn("Handshake result null (ConnectorKit USBV callback)");
                    resultProcessor.accept(null);
                    return;
                }
                Set<ConnectorResult> connectorResults = new HashSet<>();
                for (HandShakeResult hsResult : hsResults) {
                    int errorCode;
                    String msg;
                    USBV_Exception ex;


                    switch (hsResult.getType()) {
                        case CONNECTION_SUCESS:
                            log.info("Connection success");
                            connectorResults.add(new ConnectorResult(hsResult.getConnectedPrinter()));
                            break;

                        // Carries the controller's message together with the connected printer.
                        case CONNECTION_SUCESS_WITH_INFO:
                            connectorResults.add(new ConnectorResult(
                                    hsResult.getMsg(),
                                    hsResult.getConnectedPrinter()
                            ));
                            break;

                        // Both cases produce the same software-update message and add no printer.
                        case ENCOUNTERED_DIFFERENT_MODEL:
                        case SOFTWARE_UPDATE_NEEDED_TO_SUPPORT_FIRMWARE:
                            log.warn("Code {}: sofware update is needed to support S1", 34);
                            connectorResults.add(new ConnectorResult(
                                    "A software update is needed in order to connect to your printer"
                            ));
                            break;

                        // When the handshake carries no exception, errorCode stays 0 and the
                        // message gets no code suffix. With error code 5 the message ends in
                        // "contact support with error code 5.".
                        case FLASHING_FAILURE:
                            errorCode = 0;
                            msg = "Dalsavex Kit/S1 firmware flashing failure. "
                                    + "Please try again and contact support";
                            USBV_Exception exFlashFailure = hsResult.getException();
                            if (exFlashFailure != null) {
                                errorCode = exFlashFailure.getErrorCode();
                                msg += " with error code " + errorCode + ".";
                            }
                            log.error("Flashing Failure, Code {}: {}", errorCode, msg);
                            ConnectorException connectorException = new ConnectorException(
                                    errorCode, "Connector encountered flashing failure",
                                    exFlashFailure);
                            connectorResults.add(new ConnectorResult(msg,
                                    connectorException));
                            
                            break;


                        // Reported as a message only; this result carries no printer.
                        case FLASHING_SUCCESS:
                            connectorResults.add(new ConnectorResult(
                                    "Your Dalsavex Kit's firmware has been successfully updated"
                            ));
                            break;

                        case INFO:
                            connectorResults.add(new ConnectorResult(hsResult.getMsg()));
                            break;

                        // Adds nothing, so a search in which every result has this type delivers
                        // an empty set.
                        case NO_PRINTERS_FOUND:
                            log.trace("No Kit found");
                            break;

                        // With the counter at 1 or 2 nothing is reported. The 3rd, 6th, 9th and
                        // later multiples of three add the restart hint.
                        case PRINTER_NOT_READY_TO_FLASH:
                            nrFlashingDenied++;
                            log.warn("Kit denied flashing attempt");
                            if (nrFlashingDenied % 3 == 0) {
                                connectorResults.add(new ConnectorResult(
                                        "Restart your Dalsavex Kit/S1 to make it ready for a firmware update"
                                ));
                            }
                            break;

                        // Errors reach only the log; no result is added to the set for them.
                        case ERROR:
                            ex = hsResult.getException();
                            new ConnectorException(
                                    null == ex ? 0 : ex.getErrorCode(),
                                    "Connector encountered error", ex);
                            log.error("Encountered connection errro but ingoring it!!");
                            break;

                        // The error code, 0 when there is no exception, goes only to the log; the
                        // consumer receives the message alone.
                        case WARNING:
                            errorCode = 0;
                            if (hsResult.getException() != null) {
                                errorCode = hsResult.getException().getErrorCode();
                            }
                            log.warn("Warning {}: {}", errorCode, hsResult.getMsg());
                            connectorResults.add(new ConnectorResult(hsResult.getMsg()));
                      
                            break;

                    }

                }
                // Called once per callback with all results together, even when the set is empty.
                resultProcessor.accept(connectorResults);
            } finally {
                semaphore.release();
            }
        } catch (InterruptedException ex) {
            log.warn("Got interuppted (ConnectorKit USBV callback)");
            // If interrupted while waiting for the permit, the consumer receives null, as it does
            // for a null handshake set.
            resultProcessor.accept(null);
        }
    };

}
