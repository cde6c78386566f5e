/*
 * Represents a printer reached over an already opened SocketChannel. It exposes that channel
 * through PrinterTCP so the TCP write operations can use it. Connection state lives in a JavaFX
 * boolean property, seeded from the channel at construction and cleared on the JavaFX application
 * thread after disconnect closes the channel.
 */
package ch.dalsavex.central.comm.nio.client.tcp;

import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.FileType;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.commands.Command;
import ch.dalsavex.comm.signals.Signal;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedPrinterTCP_Kit implements ConnectedPrinter, PrinterTCP {

    private static final Logger log = LoggerFactory.getLogger(ConnectedPrinterTCP_Kit.class);

    private final SocketChannel socketChannel;
    /**
     * The writable wrapper stays private; callers only get its read-only view from
     * connectedProperty, so the state changes only inside this class.
     */
    private final ReadOnlyBooleanWrapper connectedProperty = new ReadOnlyBooleanWrapper();

    public ConnectedPrinterTCP_Kit(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
        // Read once from the channel here; after this the flag changes only through disconnect.
        this.connectedProperty.set(socketChannel.isConnected());
    }
    
    @Override
    public SocketChannel getSocketChannel() {
        return this.socketChannel;
    }

    /**
     * Closes the channel only while the flag reads connected, so a repeated call returns true
     * without touching the channel. It returns false only when close throws, and then the flag
     * stays true.
     */
    public boolean disconnect() {
        if (connectedProperty.get()) {
            try {
                socketChannel.close();
                // The flag is cleared later on the JavaFX application thread, so isConnected can
                // still return true right after this method returns. Property listeners are
                // notified on that thread.
                Platform.runLater(() -> connectedProperty.set(false));
            } catch (IOException ex) {
                log.warn("could not disconnect", ex);
                return false;
            }
        }
        return true;
    }

    public void unexpectedDisconnect() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isConnected() {
        return connectedProperty.get();
    }

    /**
     * Listeners attached to this view see the change made by disconnect on the JavaFX application
     * thread.
     */
    public ReadOnlyBooleanProperty connectedProperty() {
        return connectedProperty.getReadOnlyProperty();
    }

    @Override
    public String getUniqueID() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void sendCommand(Command command, Consumer<Signal> answerHandler, Consumer<TransmitionException> errorCallback) {
        
    }

    public void sendPrintJob(PrintJob toPrint, TransferControl transferControl, Consumer<TransmitionException> errorCallback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void sendFile(File toSend, FileType fileType, TransferControl transferControl, Consumer<TransmitionException> errorCallback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TransferControl createTransferControl() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PrintJob getActivePrintJob() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectProperty<? extends PrintJob> activePrintJobProperty() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrinterSpec getSpec() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectedPrinter setConnected(byte[] uniqueID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    

    
}
