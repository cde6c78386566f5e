/*
 * Represents one printer attached over USB, identified by a lowercase hex string of its chip ID
 * and holding its usb4java device handle. Commands and files are handed to USBV_Controller, which
 * delivers results later through callbacks. Replies to commands go through the inner answer
 * processor, which parses the raw bytes into the command's expected signal. A volatile connected
 * flag gates sendCommand and sendPrintJob, while a JavaFX property mirrors it and is only written
 * on the FX thread. Print jobs are first written to a temp file on the central executor and then
 * passed to sendFile; subclasses supply the spec and track the active print job.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.central.comm.nio.CommandBin;
import ch.dalsavex.central.comm.nio.SignalBin;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.FileType;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.signals.Signal;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.DeviceHandle;

public abstract class ConnectedPrinterUSBV implements ConnectedPrinter {
    private static final Logger log = LoggerFactory.getLogger(ConnectedPrinterUSBV.class);

    /**
     * Shared by all instances, so each printer object gets its own number starting at 1; in this
     * class it only appears in log messages.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Starts true to match the connected flag set in the constructor; only the FX thread changes
     * it afterwards.
     */
    private final ReadOnlyBooleanWrapper connectedProperty = new ReadOnlyBooleanWrapper(true);
    
    /**
     * Volatile so that a disconnect on one thread is seen by senders on other threads; in this
     * class it only ever goes from true to false.
     */
    private volatile boolean connected;
    private final String uniqueID;
    private final int instanceNr = instanceCounter.addAndGet(1);
    private final boolean kernelDriverWasAttached;
    private final DeviceHandle handle;
    
    
    
    /**
     * Each chip ID byte becomes two lowercase hex digits, so the bytes 0x0A and 0xFF give the ID
     * "0aff".
     */
    public ConnectedPrinterUSBV(byte[] chipID, DeviceHandle handle, boolean kernelDriverWasAttached) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chipID.length; i++) {
            sb.append(String.format("%02x", chipID[i]));
        }
        this.uniqueID = sb.toString();
        this.handle = handle;
        this.kernelDriverWasAttached = kernelDriverWasAttached;
        this.connected = true;
    }
    
    @Override
    public abstract PrinterSpecUSBV getSpec();
    
    /**
     * sendPrintJob reads a false result as an unsupported PrintJob implementation, and passes null
     * to clear the active job after any failure.
     */
    protected abstract boolean setActivePrintJobOnFXThread(PrintJob toPrint);

    /**
     * Only the first call while connected does any work and returns true; every later call returns
     * false. The flag is cleared before the controller disconnect is queued, so new sends are
     * refused from this point.
     */
    public boolean disconnect() {
        boolean success = false;
        if (connected) {
            connected = false;
            USBV_Controller.disconnectPrinterLater(this, (result, ex) -> log.error("couldn't disconnect a printer", ex));
            success = true;
            // JavaFX properties must be changed on the FX thread, so the update is made directly
            // when already there and otherwise posted with runLater, which means listeners may see
            // it slightly later.
            if (Platform.isFxApplicationThread()) {
                connectedProperty.set(false);
            } else {
                Platform.runLater(() -> {
                    connectedProperty.set(false);
                });
            }
        }
        
        return success;
    }
    
    /**
     * Makes the same state change as disconnect but does not ask the controller to release the
     * device, for use when the device has already gone away.
     */
    public void unexpectedDisconnect() {
        if (connected) {
            connected = false;
            
            if (Platform.isFxApplicationThread()) {
                connectedProperty.set(false);
            } else {
                Platform.runLater(() -> {
                    connectedProperty.set(false);
                });
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public ReadOnlyBooleanProperty connectedProperty() {
        return this.connectedProperty.getReadOnlyProperty();
    }
    
    @Override
    public String getUniqueID() {
        return this.uniqueID;
    }

    /**
     * While disconnected the command is dropped with a warning and neither callback runs. Only
     * CommandBin commands can be sent; any other Command is logged and dropped.
     */
    public void sendCommand(Command command,
                            Consumer<Signal> answerCallback,
                            Consumer<TransmitionException> transmitionErrorCallback)
    {
        if (! this.connected) {
            log.warn("CP#{} tryied sending command, was not connected", this.instanceNr);
            return;
        }
        
        if (command instanceof CommandBin) {
            CommandBin commandBin = (CommandBin) command;
            USBV_Controller.SubmitionResult submittionResult = USBV_Controller.sendAndReceiveBytesLater(
                    commandBin.toBytes(),
                    commandBin.getExpectedSignalLength(),
                    this,
                    new USBVCustomAnswerProcessorCom2Sig(commandBin, answerCallback, transmitionErrorCallback),
                    (usbEx) -> {
                        // A USB exception is turned into a TransmitionException that keeps its
                        // error code; if the controller passes null, code 0 is reported instead.
                        if (null != usbEx) {

                            final TransmitionException ex = new TransmitionException(usbEx.getErrorCode(), usbEx.getMessage(), usbEx);
                            if (transmitionErrorCallback != null) {
                                transmitionErrorCallback.accept(ex);
                            } else {
                                log.error("No command transmition error calback provided, but got USBV eception (Code {}, {})", usbEx.getErrorCode(), usbEx.getMessage());
                            }
                        } else if (transmitionErrorCallback != null) {
                            transmitionErrorCallback.accept(
                                    new TransmitionException(0, "Unknown transmition error, usbv called errorCallback but provided null exception")
                            );
                        } else {
                            log.error("Unknown command transmition error (usbv called errorCallback but provided null exception), also no transmition error callback provided");
                        }
                    }
            );
            
            
            
            // A refused submission is only logged, so the caller gets neither an answer nor an
            // error callback; any other result is ignored here.
            switch (submittionResult) {
                case FILE_TRANSFER_RUNNING:
                case NOT_INITIALIZED:
                case USB_HALTED:
                    log.warn("CP#{} denied sending command ({}) '{}'", this.instanceNr, command.getName(), submittionResult);
                    break;

            }
        } else {
            log.error("Wrong instance of command (not instance of CommandBin");
        }
        
    }

    @Override
    public USBV_TransferControl createTransferControl()
    {
        return new USBV_TransferControl();
    }

    /**
     * Checks run in this order: connection, PrintJob type through setActivePrintJobOnFXThread,
     * then TransferControl type. Each failure clears the active job, and type errors are reported
     * to errorCallback through runLater with codes 71 and 72.
     */
    public void sendPrintJob(PrintJob toPrint,
                             TransferControl printJobTransferControl,
                             Consumer<TransmitionException> errorCallback)
    {
       if ( ((null == toPrint) | (null == printJobTransferControl) | (null == errorCallback) ) ) {
           log.error("sendPrintJob argument error");
           throw new AssertionError();
       }
       
       if (!this.connected) {
            log.warn("CP#{} tryied sending print job, was not connected", this.instanceNr);
            this.setActivePrintJobOnFXThread(null);
            return;
        }
       
       // This call both sets the active job and acts as the implementation check, which is why
       // each failure path below resets it to null.
       if (!this.setActivePrintJobOnFXThread(toPrint)) {
           final int errorCode = 71;
            log.error("CP#{} got wrong PrintJob implementation to send", this.instanceNr);
            TransmitionException tex = new TransmitionException(errorCode, "Got wrong PrintJob implementation to send");
            Platform.runLater(() -> {
                errorCallback.accept(tex);
            });
            this.setActivePrintJobOnFXThread(null);
            return;
       }
       
       if (!(printJobTransferControl instanceof USBV_TransferControl)) {
           final int errorCode = 72;
            log.error("CP#{} got wrong TransferControl implementation", this.instanceNr);
            TransmitionException tex = new TransmitionException(errorCode, "Got wrong TransferControl implementation");
            Platform.runLater(() -> {
                errorCallback.accept(tex);
            });
            this.setActivePrintJobOnFXThread(null);
            return;
       }
       
       this.setActivePrintJobOnFXThread(toPrint);
       
       CentralExecutor executor = CentralExecutor.getDefaultExecutor();
       // Writing the job to a temp file runs on the central executor, away from the caller's
       // thread; the file then goes to sendFile, and any failure ends up in the catch handler
       // below.
       Promise<?> sendPromise = executor.<File>produceAsync(() -> {
           File out;
           try {
               out = File.createTempFile("pjob", "bin");
           } catch (IOException e) {
               // This is not a TransmitionException, so the handler below logs it, clears the
               // active job and reports it to errorCallback as code 0.
               throw new RuntimeException("Unable to create output file", e);
           }

           // On a write failure the partial temp file is deleted and the active job cleared before
           // code 70 is thrown, so the handler below only has to forward it.
           try {
               log.debug("Writing print job file");
               toPrint.writeOut(out);
               return out;
           } catch (IOException e) {
               final String msg = "IOException while trying write out print job to file in preparation to usbv submition";
               final int errorCode = 70;
               out.delete();
               this.setActivePrintJobOnFXThread(null);
               throw new TransmitionException(errorCode, msg, e);
           }
       }).thenAccept((file) -> {
           this.sendFile(file, FileType.PRINT_FILE, printJobTransferControl, errorCallback);
       }).thenCatchFX((throwable) -> {
           // A TransmitionException has already cleared the active job where it was thrown, so it
           // is passed on unchanged; any other failure is logged, the job cleared here, and
           // reported as code 0.
           if (throwable instanceof TransmitionException) {
               errorCallback.accept((TransmitionException) throwable);
           } else {
               log.error("Print file send failed", throwable);
               this.setActivePrintJobOnFXThread(null);
               errorCallback.accept(new TransmitionException(0, "Print file send failed"));
           }
       });
       
       executor.submit(sendPromise, "Sending print job");
    }
    
    public void sendFile(File toSend,
                          FileType fileType,
                          TransferControl transferControl,
                          Consumer<TransmitionException> errorCallback) {
        // The cast requires a USBV_TransferControl; sendPrintJob checks this first, but direct
        // callers must ensure it. No connection check is made here.
        USBV_TransferControl transferControlUSBV = (USBV_TransferControl) transferControl;
        USBV_FTP.IOFile iofile = new USBV_FTP.IOFile(toSend, fileType);
        
        
        log.debug("Submitting file to devices");
        // When the controller reports a transfer error, it is forwarded to errorCallback and the
        // active print job is cleared afterwards.
        USBV_Controller.SubmitionResult submitionResult = USBV_Controller.sendFileLater(iofile, this, transferControlUSBV , (usbEx) -> {
            if (null != usbEx) {
                final TransmitionException ex = new TransmitionException(usbEx.getErrorCode(), usbEx.getMessage(), usbEx);
                errorCallback.accept(ex);
            }  else {
                errorCallback.accept(
                        new TransmitionException(0, "Unknown transmission error, usbv called errorCallback but provided null exception")
                );
            }
            this.setActivePrintJobOnFXThread(null);
           
        });
        
        

        
        // A refused submission completes the transfer control at once: a running transfer or a
        // halted USB gives HOST_ABORTED, an uninitialized controller gives FAILURE. errorCallback
        // is not called and the active job is not cleared on these paths.
        switch (submitionResult) {
            case FILE_TRANSFER_RUNNING:
                log.warn("CP#{} got denied sending print job '{}'", this.instanceNr,submitionResult);
                transferControlUSBV.transferCompleted(TransferControl.TransferResult.HOST_ABORTED);
                break;
            case NOT_INITIALIZED:
                log.warn("CP#{} got denied sending print job '{}'", this.instanceNr, submitionResult);
                transferControlUSBV.transferCompleted(TransferControl.TransferResult.FAILURE);
                break;
            case USB_HALTED:
                log.warn("CP#{} got denied sending print job '{}'", this.instanceNr, submitionResult);
                transferControlUSBV.transferCompleted(TransferControl.TransferResult.HOST_ABORTED);
                break;

        }

       
    }

    
    /**
     * @return the kernelDriverWasAttached
     */
    public boolean kernelDriverWasAttached() {
        return kernelDriverWasAttached;
    }

    /**
     * @return the handle
     */
    public DeviceHandle getDeviceHandle() {
        return handle;
    }

    /**
     * Turns the raw reply to one command into that command's expected signal and links the signal
     * back to the command before handing it to answerCallback. answerCallback is required, while
     * the error callback may be null and is then skipped.
     */
    private class USBVCustomAnswerProcessorCom2Sig implements USBV_Controller.AnswerProcessor {
        private final CommandBin initialCommand;
        private final Consumer<Signal> answerCallback;
        private final Consumer<TransmitionException> transmitionErrorCallback;
        
        public USBVCustomAnswerProcessorCom2Sig(CommandBin initialCommand,
                                                Consumer<Signal> answerCallback,
                                                Consumer<TransmitionException> transmitionErrorCallback)
        {
            if ( (null == initialCommand) | (null == answerCallback)) {
                throw new AssertionError();
            }
            
            this.initialCommand = initialCommand;
            this.answerCallback = answerCallback;
            this.transmitionErrorCallback = transmitionErrorCallback;
        }
        
        @Override
        public void process(ByteBuffer answerBuffer, IntBuffer size) {
            // The cast assumes every CommandBin produces a SignalBin as its expected signal.
            SignalBin sig = (SignalBin) this.initialCommand.expectedSignal();
            if (null == sig) { 
                log.error("Command '{}' instantiated null signal", this.initialCommand.getName());
                if (null != this.transmitionErrorCallback) {
                    this.transmitionErrorCallback.accept(new TransmitionException(76, "Command instantianted null expected signal"));
                }
                return;
            }
            
            // Parsing is left to the signal itself; a false result is reported as protocol error
            // 77, and answerCallback is not called.
            if (!sig.fromBytes(answerBuffer)) {
                System.out.println("the real plroblem is: " + sig.getClass().getSimpleName());
                log.error("Could not parse Signal '{}' in answer to command '{}'", sig.getName(), this.initialCommand.getName());
                if (null != this.transmitionErrorCallback) {
                    this.transmitionErrorCallback.accept(new TransmitionException(77, "Protocol error, signal could not parse itself"));
                }
            } else {
               sig.setCommandThatRequestedThisSignal(this.initialCommand);
               this.answerCallback.accept(sig);
            }
        }
        
    }

}
