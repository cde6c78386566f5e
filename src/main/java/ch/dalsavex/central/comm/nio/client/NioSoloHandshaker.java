/*
 * Runs the connection handshake for a set of printers. It gathers printers from discovery and
 * manual additions, then walks them one at a time through a state loop that connects, identifies,
 * checks the firmware and confirms the connection. Subclasses supply the transport-specific
 * discovery, low-level connect and disconnect, and firmware step. Every command and answer goes
 * through the parent client's synchronous writeRead. Results for all printers are collected into
 * one set and handed to the result callback after the loop. A failed connect, identification,
 * firmware check or confirmation ends the whole run, so printers later in the iteration are not
 * tried.
 */
package ch.dalsavex.central.comm.nio.client;

import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.Printer;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.TransmitionException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NioSoloHandshaker implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(NioSoloHandshaker.class);
    private final PrinterSpec printerSpec;
    private final NioSoloClient parentClient;
    
    private final Consumer<Set<HandShakeResult>> resultCallback;
    private final Runnable onFindDevicesConlcusion;
    
    /**
     * This is a HashSet, so a printer added both manually and by discovery is handled once, as
     * judged by Printer's equals and hashCode.
     */
    private final HashSet<Printer> devicesToConnect = new HashSet<>();
    /**
     * When true, run() adds discovered printers to the manual ones. When false, only manually
     * added printers are handshaken.
     */
    private boolean enableDiscovery = true;
    
    protected NioSoloHandshaker(PrinterSpec printerSpec, NioSoloClient parentClient, Consumer<Set<HandShakeResult>> resultCallback, Runnable onFindDevicesConlcusion)
    {
        this.printerSpec = printerSpec;
        this.parentClient = parentClient;
        this.resultCallback = resultCallback;
        this.onFindDevicesConlcusion = onFindDevicesConlcusion;
    }
    
    /**
     * Printers added here take part the next time run() executes, alongside any discovered ones.
     */
    public void manuallyAddDevice(Printer toHighlevelConnect)
    {
        devicesToConnect.add(toHighlevelConnect);
    }
    
    public void enableDeviceDiscovery(boolean enable)
    {
        enableDiscovery = enable;
    }
    
    protected abstract Set<Printer> discoverDevices(PrinterSpec printerSpec);

    /**
     * If this throws, run() records an ERROR result and ends the run without calling
     * lowlevelDisconnect for that printer.
     */
    protected abstract void lowlevelConnect(Printer toLowlevelConnect) throws
            TransmitionException;

    protected abstract void lowlevelDisconnect(Printer toLowlevelDisconnect) throws
            TransmitionException;

    /**
     * allow the current implementation to check the firmware and update if necessary
     * @param printer the target
     * @param modelNumber model number
     * @param versionComm communication protocol version
     * @param firmware1 firmware for model kit
     * @throws ch.dalsavex.comm.TransmitionException if the check or update failed
     */
    protected abstract void checkAndUpdateFirmware(Printer printer,
            int modelNumber,
            int versionComm,
            int firmware1) throws
            TransmitionException;

    /**
     * Each state branch sets the next state and ends with continue, so the switch is evaluated
     * again until some branch clears handshakeRunning.
     */
    @Override
    public void run()
    {
        log.debug("Running Hand Shaker");
        
        if(enableDiscovery)
        {
            log.debug("Searching for printers");
            devicesToConnect.addAll(discoverDevices(this.printerSpec));
        }
        
        // This returns without calling resultCallback, so callers get no empty result set when
        // there was nothing to connect.
        if(devicesToConnect.isEmpty())
        {
            log.debug("No printers to connect to");
            return;
        }
        
        Iterator<Printer> printersIterator = devicesToConnect.iterator();
        
        HashSet<HandShakeResult> results = new HashSet<>();
        
        Printer currentPrinter = null;
        ConnectedPrinter currentConnectedPrinter = null;
        HandShakeResult result = null;
        TransmitionException trex;
        String id;
        
        // A value of -1 marks fields not yet reported. They are reset for each printer so that
        // error logs show -1 rather than an earlier printer's values.
        int reportedVersionComm = -1;
        int reportedModelNumber = -1;
        int reportedFirmwareNumber = -1;
        File firmware = null;
        
        boolean softwareOutdated = false;
        
        HS_State state = HS_State.NEXT_DEVICE;
        boolean handshakeRunning = true;
        while(handshakeRunning)
        {
            switch(state)
            {
                case NEXT_DEVICE:
                    
                    // When the iterator is exhausted the loop ends normally, and the collected
                    // results are delivered after it.
                    if( ! printersIterator.hasNext())
                    {
                        handshakeRunning=false;
                        
                        continue;
                    }
                    
                    // Clears per-printer state so that nothing from the previous printer carries
                    // into this one's results or logs.
                    result = null;
                    firmware = null;
                    currentConnectedPrinter = null;
                    
                    reportedVersionComm = -1;
                    reportedModelNumber = -1;
                    reportedFirmwareNumber = -1;
                    
                    currentPrinter = printersIterator.next();                
                    
                    try
                    {
                        this.lowlevelConnect(currentPrinter);
                    } 
                    catch (TransmitionException e)
                    {
                        // A connect failure stops the whole run, not just this printer. ABORT is
                        // skipped here, so no disconnect is attempted.
                        log.info("low level connect error");
                        result = new HandShakeResult(HandShakeResult.Type.ERROR, e.getMessage());
                        result.setException(e);

                        results.add(result);

                        handshakeRunning=false;

                        continue;
                    }
                    
                    state = HS_State.IDENTIFYING;
                    continue;
                    
                case IDENTIFYING:
                    // The state is preset to ABORT, so a path that does not set another state ends
                    // in disconnect and stop.
                    state = HS_State.ABORT;
                    
                    // The command packet is only the 2-byte code: COM_IDENTIFY 5003 is 0x138B,
                    // sent as 8B 13.
                    final int COM_IDENTIFY_length = 2; // number of bytes in the command packet
                    ByteBuffer requestPrinterIDBuffer = ByteBuffer.allocateDirect(COM_IDENTIFY_length).put(
                            HandShakePacketCode.COM_IDENTIFY.tob());
                    
                    final int idAnswerLength = 30; // 2 byte header + 3 x 4 byte + 16 byte chip id
                    
                    ByteBuffer bufferIDIn = ByteBuffer.allocateDirect(idAnswerLength);
                    IntBuffer actualIDAnswerLength = IntBuffer.allocate(1);
                    
                    // Runs on this thread and returns only after the operation has returned. The
                    // answer is then read from bufferIDIn, starting with the header.
                    parentClient.writeRead(currentPrinter, requestPrinterIDBuffer, idAnswerLength, bufferIDIn, actualIDAnswerLength);
                    
                    // unpackAndCheck consumes the two header bytes whether or not they match, so
                    // the reads below start at the first payload field, buffer offset 2.
                    if(!HandShakePacketCode.SIG_IDENTIFY.unpackAndCheck(bufferIDIn))
                    {
                        trex = new TransmitionException(31, "Protocol error, did receive wrong signal on identification command");

                        result = new HandShakeResult(HandShakeResult.Type.ERROR, "Printer Identification Error");
                        result.setException(trex);

                        results.add(result);

                        state = HS_State.ABORT;

                        continue;
                    }
                    
                    // little endian 32 bit values; lower bytes masked to avoid sign extension
                    reportedVersionComm = (bufferIDIn.get() & 0xff) | (bufferIDIn.get() & 0xff) << 8
                            | (bufferIDIn.get() & 0xff) << 16 | bufferIDIn.get() << 24;
                    // Offsets 6 to 9 use the same layout; for example, bytes 07 00 00 00 give
                    // model 7. The top byte needs no mask because shifting it by 24 pushes the
                    // sign-extended bits out of the int.
                    reportedModelNumber = (bufferIDIn.get() & 0xff) | (bufferIDIn.get() & 0xff) << 8
                            | (bufferIDIn.get() & 0xff) << 16 | bufferIDIn.get() << 24;
                    // Offsets 10 to 13 hold the firmware number. The remaining 16 bytes, offsets
                    // 14 to 29, are the chip ID.
                    reportedFirmwareNumber = (bufferIDIn.get() & 0xff) | (bufferIDIn.get() & 0xff) << 8
                            | (bufferIDIn.get() & 0xff) << 16 | bufferIDIn.get() << 24;
                    
                    // reverse the byte order of each of the four 32 bit words of the chip id
                    int h;
                    byte[] chipIDLittleEndian = new byte[16];
                    bufferIDIn.get(chipIDLittleEndian);
                    byte[] chipIDBigEndian = new byte[16];
                    // Each of the four 4-byte words is reversed on its own while the word order is
                    // kept, so bytes 78 56 34 12 in a word become 12 34 56 78.
                    for(int j = 0; j<4; j++)
                    {
                        h = j*4;
                        chipIDBigEndian[h] = chipIDLittleEndian[h+3];
                        chipIDBigEndian[h+1] = chipIDLittleEndian[h+2];
                        chipIDBigEndian[h+2] = chipIDLittleEndian[h+1];
                        chipIDBigEndian[h+3] = chipIDLittleEndian[h];
                    }

                    try
                    {
                        // The firmware check runs before setConnected, so a failure here produces
                        // an ERROR result that carries no connected printer.
                        checkAndUpdateFirmware(currentPrinter, reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);
                    }
                    catch (TransmitionException ex)
                    {
                        
                        log.error("CODE {}, {}, model {}, comm {}, firm {}", ex.getErrorCode(), ex.getMessage(), reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);
                        
                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                ex.getMessage()
                        );
                        
                        result.setException(ex);
                        
                        results.add(result);
                        
                        state = HS_State.ABORT;
                        
                        continue;
                    }
                    
                    // setConnected receives the byte-swapped chip ID and returns the
                    // ConnectedPrinter that the success result will carry.
                    currentConnectedPrinter= currentPrinter.setConnected(chipIDBigEndian);
                    
                    id = currentConnectedPrinter.getUniqueID();
                    
                    // A null unique ID is treated as error 33 and the run is aborted.
                    if(null == id)
                    {
                        trex = new TransmitionException(33, "Could not process unique printer Id");
                        
                        log.error("CODE {}, {}, model {}, comm {}, firm {}", trex.getErrorCode(), trex.getMessage(), reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);

                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                trex.getMessage()
                        );

                        result.setException(trex);

                        results.add(result);

                        state = HS_State.ABORT;

                        continue;
                    }

                    log.info("printer model {}, comm {}, firm {}, id 0x{}", new Object[] {
                        reportedModelNumber,
                        reportedVersionComm,
                        reportedFirmwareNumber,
                        currentConnectedPrinter.getUniqueID()
                    });

                    state = HS_State.SEND_CONNECTION_SUCCESS_AND_NEXT;
                    continue;

                case SEND_CONNECTION_SUCCESS_AND_NEXT:
                    
                    state = HS_State.ABORT; // set default action to abort, success executed later
                    
                    // COM_CONNECTION_ESTABLISHED 5001 is 0x1389, sent as 89 13.
                    final int COM_CON_ESTABLISHED_length = 2; // number of bytes in the command packet
                    ByteBuffer outEstablishedBuffer = ByteBuffer.allocateDirect(COM_CON_ESTABLISHED_length).put(
                            HandShakePacketCode.COM_CONNECTION_ESTABLISHED.tob());

                    final int establishedAnswerLength = 512; // large enough for result
                    ByteBuffer bufferEstablishedIn = ByteBuffer.allocateDirect(establishedAnswerLength);
                    IntBuffer actualEstablishedAnswerLength = IntBuffer.allocate(1);

                    parentClient.writeRead(currentPrinter, outEstablishedBuffer, establishedAnswerLength, bufferEstablishedIn, actualEstablishedAnswerLength);

                    // On a match the header has been consumed, so the next get reads the status
                    // byte that follows it.
                    if(!HandShakePacketCode.SIG_OPERATION_SUCCESSFUL.unpackAndCheck(bufferEstablishedIn))
                    {
                        trex = new TransmitionException(61, "Protocol error, did receive wrong signal on estalbished connection command");
                        
                        log.error("CODE {}, {}, model {}, comm {}, firm {}", trex.getErrorCode(), trex.getMessage(), reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);

                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                trex.getMessage()
                        );

                        result.setException(trex);

                        results.add(result);

                        state = HS_State.ABORT;

                        continue;
                    }

                    // Only a value of exactly 1 counts as success. Any other byte value produces
                    // error 62 and aborts.
                    int success = bufferEstablishedIn.get();

                    if(1 != success)
                    {
                        trex = new TransmitionException(62, "Device responend unsuccessful on connection establishing");
                        
                        log.error("CODE {}, {}, model {}, comm {}, firm {}", trex.getErrorCode(), trex.getMessage(), reportedModelNumber, reportedVersionComm, reportedFirmwareNumber);

                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                trex.getMessage()
                        );

                        result.setException(trex);

                        results.add(result);

                        state = HS_State.ABORT;

                        continue;
                    }

                    // This chooses between the two success types. Both carry the connected
                    // printer.
                    if(softwareOutdated)
                    {
                        results.add(new HandShakeResult(
                                HandShakeResult.Type.CONNECTION_SUCESS_WITH_INFO,
                                "Printer indiciates a software update is available",
                                currentConnectedPrinter
                        ));
                    }
                    else
                    {
                        results.add(new HandShakeResult(
                                HandShakeResult.Type.CONNECTION_SUCESS,
                                "Success",
                                currentConnectedPrinter
                        ));
                    }
                    
                    // The success path moves to the next printer without calling
                    // lowlevelDisconnect, so the connection stays as lowlevelConnect left it.
                    state = HS_State.NEXT_DEVICE;
                    continue;

                // Disconnects and continues with the next printer. A disconnect failure is
                // recorded but does not stop the run.
                case CLOSE_AND_NEXT:
                    
                    try
                    {
                        this.lowlevelDisconnect(currentPrinter);
                    }
                    catch (TransmitionException e)
                    {
                        log.info("low level disconnect error");
                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                e.getMessage()
                        );
                        result.setException(e);
                        results.add(result);
                    }
                    
                    state = HS_State.NEXT_DEVICE;
                    continue;


                // The branch that switched here has already added its failure result. If the
                // disconnect also fails, a second ERROR result is added, and the loop then stops.
                case ABORT:
                    
                    try
                    {
                        this.lowlevelDisconnect(currentPrinter);
                    }
                    catch (TransmitionException e)
                    {
                        log.info("low level disconnect error");
                        result = new HandShakeResult(
                                HandShakeResult.Type.ERROR,
                                e.getMessage()
                        );
                        result.setException(e);
                        results.add(result);
                    }
                    
                    handshakeRunning=false;
                    continue;
                    
            }
        }
        
        // The set mixes successes and errors and can hold more than one result for the same
        // printer.
        resultCallback.accept(results);
    }
    
    private enum HS_State 
    {
        NEXT_DEVICE,
        IDENTIFYING,
        FIRMWAREUPDATE,
        NUKE_AND_FLASH,
        SEND_CONNECTION_SUCCESS_AND_NEXT,
        CLOSE_AND_NEXT,
        ABORT;
    }
    
    /**
     * Numeric handshake packet codes, each stored as a 2-byte little-endian header. run() sends
     * COM_ codes and expects SIG_ codes in answers.
     */
    protected enum HandShakePacketCode
    {

        COM_CONNECTION_ESTABLISHED(5001),
        COM_IDENTIFY(5003),
        COM_LOAD_BOOTLOADER(5004),
        COM_FIRMWARE_FLASHING_REQUEST(5006),
        SIG_COMMAND_NOT_RECOGNISED(5000),
        SIG_IDENTIFY(5002),
        SIG_OPERATION_SUCCESSFUL(5005),
        SIG_FIRMWARE_FLASHING_RESPONSE(5007);

        private final int n;
        private final byte[] b = new byte[2];

        /**
         * Only the low 16 bits are kept: 5002 is 0x138A, which gives b = {0x8A, 0x13}.
         */
        private HandShakePacketCode(int number)
        {
            this.n = number;
            this.b[0] = (byte)(0xff & number);
            this.b[1] = (byte)(0xff & (number >> 8));

        }

        /**
         * Returns the constant's own array, so callers must not modify it or the header changes
         * for every later use.
         */
        public byte[] tob()
        {
            return this.b;
        }

        public int getNumber()
        {
            return this.n;
        }

        /**
         * This overloads equals for a byte array rather than overriding Object.equals, and
         * compares contents with the 2-byte header.
         */
        public boolean equals(byte[] bs)
        {
            return Arrays.equals(this.b, bs);
        }

        /**
         * Throws when h is not exactly 2 bytes long, and returns null when the two bytes match no
         * constant.
         */
        public static HandShakePacketCode parseBytes(byte[] h)
        {
            if(h.length == 2)
            {
                for(HandShakePacketCode u: values())
                {
                    if(Arrays.equals(u.tob(), h))
                    {
                        return u;
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException("Expected 2 bytes, received " + h.length + " bytes.");
            }
            return null;
        }
        
        /**
         * Reads two bytes from the current position and advances it by 2 whether or not they
         * match. ByteBuffer.get throws BufferUnderflowException if fewer than 2 bytes remain.
         */
        public boolean unpackAndCheck(ByteBuffer target)
        {
            byte[] header = new byte[2];
            target.get(header);
            return Arrays.equals(header, this.b);
        }
        
        /**
         * Unlike unpackAndCheck, this rewinds afterwards so the packet can be read again from
         * position 0. rewind goes to 0, not to the position held before the call.
         */
        public static boolean checkForCommandNotRecognized(ByteBuffer target)
        {
            byte[] header = new byte[2];
            target.get(header);
            target.rewind();
            return Arrays.equals(header, HandShakePacketCode.SIG_COMMAND_NOT_RECOGNISED.b);
        }
    }
}
