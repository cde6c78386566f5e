/*
 * Serializes all USB traffic to printers onto one named executor thread. Static submit methods
 * check the initialized, halted and file-transfer state under the class lock, queue a task and
 * return a SubmitionResult at once; results arrive later through callbacks. Command exchanges run
 * in Submittal as one bulk write followed by one bulk read, and the answer is screened before it
 * reaches an AnswerProcessor. File transfers run in FileOutSubmittal, which negotiates a protocol
 * with the device and hands the data to it; they are tracked in a shared list that blocks other
 * submissions until they complete. init must succeed before any submission is accepted, and exit
 * cancels running transfers and queues the libusb shutdown behind pending work.
 */
package ch.dalsavex.central.comm.nio.host.usb;

import ch.dalsavex.comm.ConnectedPrinter;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.usb4java.Context;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

public final class USBV_Controller {

	/**
	 * Read by each command exchange on the executor thread. When false, answers whose length
	 * differs from bytesToRead still reach the AnswerProcessor together with the actual count.
	 */
	public static volatile boolean ENFORCE_ANSWER_SIZE_CHECK = false;

	private final static Logger log = LoggerFactory.getLogger(USBV_Controller.class);

	final public static String USBV_EXECUTOR_PREFIX = "USBV";
	/**
	 * One thread runs every USB task in submission order, so libusb calls on the shared context
	 * never overlap. The fixed thread name lets tasks check that they run on this thread.
	 */
	private final static ExecutorService EXECUTOR_USBV = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(USBV_EXECUTOR_PREFIX).build());
	
	/**
	 * While this list holds a transfer that has not completed, every submit method returns
	 * FILE_TRANSFER_RUNNING. Entries leave only in FileOutSubmittal's finally block.
	 */
	private final static List<USBV_TransferControl> activeFileTransfers = Collections.synchronizedList(new ArrayList<>());

	/**
	 * A transfer counts as running until it completes, not until its entry leaves the list: the
	 * completion callback, which may send the next command, can run before that.
	 */
	private static boolean fileTransferRunning() {
		// Streaming a synchronized list iterates it, and that iteration must hold the list's lock
		// against concurrent add and remove.
		synchronized (activeFileTransfers) {
			return activeFileTransfers.stream().anyMatch(transfer -> !transfer.isCompleted());
		}
	}

	final static Context libUSBContext = new Context();
	/**
	 * Timeout in milliseconds for every bulk transfer here; it is also passed to the file
	 * protocol.
	 */
	private final static long TIMEOUT = 2000;

	/**
	 * Set only after LibUsb.init succeeds and cleared by exit; each submit method refuses work
	 * while it is false.
	 */
	private volatile static boolean initialized = false;

	/**
	 * True from the moment a handshake is queued until its conclusion runnable runs. It is
	 * volatile because that runnable clears it on the executor thread, while submitters read it
	 * under the class lock.
	 */
	private volatile static boolean halted = false;

	private final static PrinterSpecFactoryUSBV specFactory = new PrinterSpecFactoryUSBV(); 

	/**
	 * Static-only holder; construction is refused even through reflection.
	 */
	private USBV_Controller(){
		throw new AssertionError();
	}

	public static enum SubmitionResult{

		SUCCESS(1, "submition success"), NOT_INITIALIZED(2, "failure, USB not initialized"), FILE_TRANSFER_RUNNING(3, "dismissed, file transfer was running"), USB_HALTED(4, "dismissed, USB is halted"), ERROR(5, "Error occured");

		private final String name;
		private final int code;

		/**
		 * Stored on the enum constant itself, so every holder of that constant sees the last
		 * exception set on it, whichever caller set it.
		 */
		private USBV_Exception usbvException;

		private SubmitionResult(int code, String name){
			this.name = name;
			this.code = code;
		}

		@Override
		public String toString() {
			return name;
		}

		public int getCode() {
			return code;
		}

		public void setException(USBV_Exception ex) {
			usbvException = ex;
		}
		
		public USBV_Exception getException() {
			return usbvException;
		}

	}

	/**
	 * Queues one command exchange: toSend is written, then up to bytesToRead bytes are read and
	 * passed to answerCallback, while failures go to errorCallback on the executor thread.
	 * Refusals are checked in the order not initialized, halted, file transfer running.
	 */
	public static synchronized SubmitionResult sendAndReceiveBytesLater(ByteBuffer toSend, int bytesToRead, ConnectedPrinterUSBV targetDevice, AnswerProcessor answerCallback, Consumer<USBV_Exception> errorCallback){

		if(!initialized){
			return SubmitionResult.NOT_INITIALIZED;
		}

		if(halted){
			return SubmitionResult.USB_HALTED;
		}

		if(fileTransferRunning()){
			return SubmitionResult.FILE_TRANSFER_RUNNING;
		}

		EXECUTOR_USBV.submit(new Submittal(toSend, bytesToRead, targetDevice, answerCallback, errorCallback));

		return SubmitionResult.SUCCESS;
	}

	public static synchronized SubmitionResult sendFileLater(USBV_FTP.IOFile file, ConnectedPrinterUSBV targetDevice, USBV_TransferControl transferControl, Consumer<USBV_Exception> errorCallback){

		if(!initialized){
			return SubmitionResult.NOT_INITIALIZED;
		}

		// Unlike the other submit methods, a running transfer is reported before a halt.
		if(fileTransferRunning()){
			return SubmitionResult.FILE_TRANSFER_RUNNING;
		}

		if(halted){
			return SubmitionResult.USB_HALTED;
		}

		// Added before queuing, so any submit after this returns FILE_TRANSFER_RUNNING even before
		// the task starts.
		activeFileTransfers.add(transferControl);

		EXECUTOR_USBV.submit(new FileOutSubmittal(file, targetDevice, transferControl, errorCallback));

		return SubmitionResult.SUCCESS;
	}


	/**
	 * Idempotent. On a nonzero libusb result it throws and leaves initialized false, so a later
	 * call tries again; hot-plug capability is only logged.
	 */
	public static synchronized void init() throws LibUsbException{

		if(!initialized){

			int res = LibUsb.init(libUSBContext);

			if(res != 0){
				throw new LibUsbException("Init failure", res);
			}

			if(LibUsb.hasCapability(LibUsb.CAP_HAS_HOTPLUG)){
				log.info("Hot plugging supported");
			}else{
				log.info("Hot plugging not supported");
			}

			initialized = true;
		}
	}

	/**
	 * Cancels every tracked transfer, then queues LibUsb.exit behind the tasks already queued and
	 * stops the executor from accepting new ones. Queued tasks still run before the context is
	 * released, and the method returns true in every case.
	 */
	public static synchronized boolean exit(){

		if(initialized){
			
			synchronized (activeFileTransfers) {
				for(USBV_TransferControl ftc : activeFileTransfers){
					ftc.cancelTransfer();
				}
			}

			EXECUTOR_USBV.submit( ()-> {
				LibUsb.exit(libUSBContext);		
			});
			EXECUTOR_USBV.shutdown();		
			initialized = false;
		}

		return true;
	}

	/**
	 * Uses fresh default options, with recovery bootloader flashing off.
	 */
	public static synchronized SubmitionResult findAndInitDevicesLater(Consumer<Set<HandShakeResult>> resultCallback){

		return findAndInitDevicesLater(resultCallback, HandShakeOptions.getDefault());
	}

	public static synchronized SubmitionResult findAndInitDevicesLater(Consumer<Set<HandShakeResult>> resultCallback, HandShakeOptions handShakeOptions){

		if(!initialized){
			return SubmitionResult.NOT_INITIALIZED;
		}

		if(halted){
			return SubmitionResult.USB_HALTED;
		}

		if(fileTransferRunning()){
			return SubmitionResult.FILE_TRANSFER_RUNNING;
		}

		// Set before queuing, so command and file submissions return USB_HALTED until the
		// handshake runs onFindDevicesConlcusion.
		halted = true;

		USBV_HandShake handshake = new USBV_HandShake(resultCallback, onFindDevicesConlcusion, specFactory, handShakeOptions);

		EXECUTOR_USBV.submit(handshake);

		return SubmitionResult.SUCCESS;

	}

	private static final Runnable onFindDevicesConlcusion = ()->{ halted = false; };

	/**
	 * Releases the interface, reattaches the kernel driver when kernelDriverWasAttached reports
	 * one, and closes the handle, all on the executor thread. resultCallback is called only on
	 * failure: at once with NOT_INITIALIZED, or later with ERROR; a successful close reports
	 * nothing. No halted or file-transfer check is made.
	 */
	public static synchronized void disconnectPrinterLater(ConnectedPrinterUSBV printer, BiConsumer<SubmitionResult, USBV_Exception> resultCallback){

		if(!initialized){
			resultCallback.accept(SubmitionResult.NOT_INITIALIZED, null);
			return;
		}

		EXECUTOR_USBV.submit( ()->{

			// The interface is released before the handle is closed, and the kernel driver is
			// reattached before the close.
			int release = LibUsb.releaseInterface(printer.getDeviceHandle(), printer.getSpec().getInterfaceNr());

			// The handle is closed on this failure path too, as on every other path through the
			// task.
			if(release != 0){
				log.error("Code {}, unable to release USB interface", 9);
				LibUsb.close(printer.getDeviceHandle());
				resultCallback.accept(SubmitionResult.ERROR, new USBV_Exception(9, "Unable to release USB interface"));
				return;
			}

			if( printer.kernelDriverWasAttached() ){
				int res = LibUsb.attachKernelDriver(printer.getDeviceHandle(), printer.getSpec().getInterfaceNr());
				if(0 != res){
					log.warn("Could not reattach kernel driver");
					LibUsb.close(printer.getDeviceHandle());
					resultCallback.accept(SubmitionResult.ERROR, new USBV_Exception(0, "Could not reattach kernel driver"));
					return;
				}
			}

			LibUsb.close(printer.getDeviceHandle());

		});
	}

	/**
	 * One command exchange, run on the executor thread. It returns false on any guard or failure,
	 * and true only after the answer was processed.
	 */
	private static class Submittal implements Callable<Boolean> {

		/**
		 * Touched only on the single executor thread. While the printer stays disconnected, calls
		 * 1 to 4 warn and call 5 warns with the silencing note. After that each call increments
		 * the counter twice, so counter values 5 through 453 give 225 debug lines; the next call
		 * warns and resets the counter to 5, and the cycle repeats.
		 */
		private static int disconnectWarningCounter = 0;

		private final ByteBuffer toSend;
		private final ConnectedPrinterUSBV targetDevice;
		private final AnswerProcessor answerProcessor;
		private final Consumer<USBV_Exception> errorCallback;
		private final int bytesToRead;

		public Submittal(ByteBuffer toSend, int bytesToRead, ConnectedPrinterUSBV targetDevice, AnswerProcessor ap, Consumer<USBV_Exception> errorCallback){
			this.toSend = toSend;
			this.targetDevice = targetDevice;
			this.answerProcessor = ap;
			this.errorCallback = errorCallback;
			this.bytesToRead = bytesToRead;
		}

		@Override
		public Boolean call() {

			if(!Thread.currentThread().getName().startsWith(USBV_EXECUTOR_PREFIX)){
				log.warn("Not running usb submittal on correct thread");
				return false;
			}

			if(!targetDevice.isConnected()){


				if(disconnectWarningCounter++ < 5){
					if(disconnectWarningCounter < 5){
						log.warn("Trying to send bytes, but printer already disconnected");
					}else{
						log.warn("Trying to send bytes, but printer already disconnected (silencing warning)");
					}
				}else if(disconnectWarningCounter++ < 455){
					log.debug("Trying to send bytes, but printer already disconnected");
				}else{
					log.warn("Trying to send bytes, but printer already disconnected (ongoing disconnection)");
					disconnectWarningCounter = 5;
				}			
				return false;
			}else if(disconnectWarningCounter > 0){
				disconnectWarningCounter = 0;
				log.info("Printer was disconnected, but connection resumed");
			}

			if(targetDevice == null){
				log.warn("Target devices null, not sending bytes");
				return false;
			}

			if(toSend == null){
				log.warn("Argument bytes to send null, not sending");
				return false;
			}

			if(answerProcessor == null){
				log.warn("Protocol violation (AnswerProcessor null), no answer from devices requested after sending bytes, not sending bytes");
				return false;
			}

			
			int res = LibUsb.bulkTransfer(targetDevice.getDeviceHandle(), targetDevice.getSpec().getCommandBulkOutEndPoint(), toSend, IntBuffer.allocate(1), TIMEOUT);
			
			if(0 != res){

				int errorCode = 63;
				String errorMsg = "Bulk error while trying to send command";

				USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

				log.error("Error Code {} ({}), libusb res {}", errorCode, errorMsg, res);
				// Each failure from here on disconnects the printer, then reports through
				// errorCallback, or only logs when that callback is null.
				targetDevice.disconnect();

				if(null == errorCallback){
					log.error("Error callback null", ex);
				}else{
					errorCallback.accept(ex);
				}

				return false;
			}


			// Capacity bytesToRead caps the answer; the signal IN endpoint may deliver fewer
			// bytes, and their count lands in actualBytesTransfered.
			ByteBuffer bufferIn = ByteBuffer.allocateDirect(bytesToRead);
			IntBuffer actualBytesTransfered = IntBuffer.allocate(1);

			res = LibUsb.bulkTransfer(targetDevice.getDeviceHandle(), targetDevice.getSpec().getSignalBulkInEndPoint(), bufferIn, actualBytesTransfered, TIMEOUT);

			if(0 != res){

				int errorCode = 64;
				String errorMsg = "Bulk error while trying to read signal after sending command";

				USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

				log.error("Error Code {} ({}), libusb res {}", errorCode, errorMsg, res);
				targetDevice.disconnect();

				if(null == errorCallback){
					log.error("Error callback null", ex);
				}else{
					errorCallback.accept(ex);
				}

				return false;
			}

			int iactualBytesTransfered = actualBytesTransfered.get();
			// Example: with bytesToRead 8 and 6 bytes received, this fails with error 78 only when
			// the enforce flag is set; otherwise the 6 bytes go on with count 6.
			if((iactualBytesTransfered != bytesToRead) & ENFORCE_ANSWER_SIZE_CHECK){

				int errorCode = 78;
				String errorMsg = "Protocol error, actual bytes received differ from expected";

				USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

				log.error("Error Code {} ({})", errorCode, errorMsg);
				targetDevice.disconnect();

				if(null == errorCallback){
					log.error("Error callback null", ex);
				}else{
					errorCallback.accept(ex);
				}

				return false;
			}

			// get() advanced the count buffer; rewinding lets the AnswerProcessor read the count
			// from index 0.
			actualBytesTransfered.rewind();

			// Answers are screened in order: first a command-not-recognized signal (74), then two
			// leading zero bytes (75). Either one disconnects the printer.
			if( USBV_HandShake.HandShakePacketCode.checkForCommandNotRecognized(bufferIn)){

				int errorCode = 74;
				String errorMsg = "Received command not recognized - try restarting devices";

				USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

				log.error("Error Code {} ({})", errorCode, errorMsg);
				targetDevice.disconnect();

				if(null == errorCallback){
					log.error("Error callback null", ex);
				}else{
					errorCallback.accept(ex);
				}

				return false;
			}

			if( checkZeroTagBuffer( bufferIn )){

				int errorCode = 75;
				String errorMsg = "Device seems to have disconnected, received 0's";

				USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

				log.error("Error Code {} ({})", errorCode, errorMsg);
				targetDevice.disconnect();

				if(null == errorCallback){
					log.error("Error callback null", ex);
				}else{
					errorCallback.accept(ex);
				}

				return false;
			}

			answerProcessor.process(bufferIn, actualBytesTransfered);

			return true;
		}

	}

	/**
	 * True when the next two bytes read from bufferIn are both zero, which is taken as a
	 * disconnected device; on true the buffer is left advanced. Otherwise it is rewound to
	 * position 0, so the AnswerProcessor reads from the start. Example: bytes 00 05 are both read,
	 * the second is nonzero, so the buffer is rewound and false returned.
	 */
	private static boolean checkZeroTagBuffer( ByteBuffer bufferIn ) {

		if( 0 == bufferIn.get() ){

			if( 0 == bufferIn.get() ){
				return true;
			}
		}

		bufferIn.rewind();
		return false;
	}

	/**
	 * Settings passed into the handshake; recovery bootloader flashing is off by default.
	 */
	public static class HandShakeOptions{

		boolean flashRecoveryBootloader = false;  // default

		public static HandShakeOptions getDefault(){
			return new HandShakeOptions();
		}

		/**
		 * Whether the handshake should flash the recovery bootloader of the devices.
		 */
		public boolean isFlashRecoveryBootloader() {
			return flashRecoveryBootloader;
		}

		public void setFlashRecoveryBootloader(boolean flashRecoveryBootloader) {
			this.flashRecoveryBootloader = flashRecoveryBootloader;
		}

		public boolean equals(Object o) {

			if (o == this) return true;
			if (!(o instanceof USBV_Controller.HandShakeOptions)) return false;
			HandShakeOptions other = (HandShakeOptions) o;
			// canEqual lets a subclass that overrides it refuse equality with this base type,
			// which keeps equals symmetric.
			if (!other.canEqual((Object) this)) return false;
			if (this.isFlashRecoveryBootloader() != other.isFlashRecoveryBootloader()) return false;
			return true;
		}
		protected boolean canEqual(Object other) {
			return other instanceof USBV_Controller.HandShakeOptions;
		}
		/**
		 * Only the flag contributes, matching equals: 1*59+79 = 138 when set and 1*59+97 = 156
		 * when clear.
		 */
		public int hashCode() {

			int PRIME = 59;
			int result = 1;
			result = result * PRIME + (isFlashRecoveryBootloader() ? 79 : 97);
			return result;
		}
		public String toString() {
			return "USBV_Controller.HandShakeOptions(flashRecoveryBootloader=" + this.isFlashRecoveryBootloader() + ")";
		}

	}

	/**
	 * One outcome reported by the handshake to its result callback. connectedPrinter stays null
	 * with the two-argument constructor, and the exception stays null unless set.
	 */
	public static class HandShakeResult{

		private final String msg;
		private final Type type;

		public static enum Type{
			CONNECTION_SUCESS, CONNECTION_SUCESS_WITH_INFO,
			NO_PRINTERS_FOUND, PRINTER_NOT_READY_TO_FLASH, SOFTWARE_UPDATE_NEEDED_TO_SUPPORT_FIRMWARE,
			INFO, WARNING, ERROR, FLASHING_FAILURE, FLASHING_SUCCESS,
			ENCOUNTERED_DIFFERENT_MODEL;
		}

		private USBV_Exception usbvException = null;
		private ConnectedPrinterUSBV connectedPrinter;

		public HandShakeResult( Type type, String msg ){
			this.type = type;
			this.msg = msg;
		}

		public HandShakeResult( Type type, String msg, ConnectedPrinterUSBV connectedPrinter ){
			this.connectedPrinter = connectedPrinter;
			this.type = type;
			this.msg = msg;
		}

		public String getMsg() {
			return msg;
		}

		public Type getType() {
			return type;
		}

		public void setException(USBV_Exception e) {
			this.usbvException = e;
		}

		public USBV_Exception getException(){
			return usbvException;
		}

		public ConnectedPrinterUSBV getConnectedPrinter() {
			return connectedPrinter;
		}

	}

	/**
	 * One file transfer on the executor thread: request a transfer, read a 4-byte reply, check the
	 * ready flag and protocol code, then delegate to the chosen protocol. The finally block
	 * removes the transfer control from the tracked list on every path, including thrown
	 * exceptions.
	 */
	private static class FileOutSubmittal implements Runnable{

		private final ConnectedPrinterUSBV targetDevice;
		private final USBV_FTP.IOFile ioFile;
		private final USBV_TransferControl transferControl;
		private final Consumer<USBV_Exception> errorCallback;

		public FileOutSubmittal(USBV_FTP.IOFile file, ConnectedPrinterUSBV targetDevice, USBV_TransferControl usbvTransferControl, Consumer<USBV_Exception> errorCallback){
			this.ioFile = file;
			this.targetDevice = targetDevice;
			this.transferControl = usbvTransferControl;
			this.errorCallback = errorCallback;
		}

		@Override
		public void run() {

			try{

				if(!Thread.currentThread().getName().startsWith(USBV_EXECUTOR_PREFIX)){
					log.warn("Not running usb submittal on correct thread");
					// On these guard paths the error callback receives null instead of an
					// exception.
					errorCallback.accept(null);
					return;
				}

				// A disconnected printer, or a cancel before start, ends the transfer as
				// HOST_ABORTED through the transfer control rather than through the error
				// callback.
				if(!targetDevice.isConnected()){
					log.warn("Trying to send file, but printer already disconnected");
					ConnectedPrinter.TransferControl.TransferResult result = ConnectedPrinter.TransferControl.TransferResult.HOST_ABORTED;
					transferControl.transferCompleted(result);
					return;
				}

				if(targetDevice == null){
					log.warn("Target devices null, not sending bytes");
					errorCallback.accept(null);
					return;
				}

				if(ioFile == null){
					log.warn("File to send null, not sending");
					errorCallback.accept(null);
					return;
				}

				if(transferControl == null){
					log.warn("Transfer control null, not sending file");
					errorCallback.accept(null);
					return;
				}

				if(transferControl.isCanceled()){
					log.warn("File transfer has been canceled before start");
					transferControl.transferCompleted(ConnectedPrinter.TransferControl.TransferResult.HOST_ABORTED);
					return;
				}

				ByteBuffer init = ByteBuffer.allocateDirect(2).put(USBV_FTP.FTP_GLOBAL_CODE.FTP_COM_REQUEST_FILE_TRANSFER.tob());

				int res = LibUsb.bulkTransfer(targetDevice.getDeviceHandle(), targetDevice.getSpec().getCommandBulkOutEndPoint(), init, IntBuffer.allocate(1), TIMEOUT);

				// From here on, failures report through errorCallback without calling
				// transferCompleted and without disconnecting. The finally block still removes the
				// entry, so fileTransferRunning turns false.
				if(0 != res){

					int errorCode = 65;
					String errorMsg = "Bulk error, could not send request file transfer command";

					USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

					log.error("Error Code {} ({}), libusb res {}", errorCode, errorMsg, res);

					if(null == errorCallback){
						log.error("Error callback null", ex);
					}else{
						errorCallback.accept(ex);
					}
					return;
				}

				ByteBuffer initResponse = ByteBuffer.allocateDirect(4);

				res = LibUsb.bulkTransfer(targetDevice.getDeviceHandle(), targetDevice.getSpec().getSignalBulkInEndPoint(), initResponse, IntBuffer.allocate(1), TIMEOUT);


				if(0 != res){

					int errorCode = 66;
					String errorMsg = "Bulk Error, could not receive answer on init file transfer command";

					USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

					log.error("Error Code {} ({}), libusb res {}", errorCode, errorMsg, res);

					if(null == errorCallback){
						log.error("Error callback null", ex);
					}else{
						errorCallback.accept(ex);
					}
					return;		
				}

				// The next two get() calls read the ready flag, where 1 means ready, and then the
				// protocol code the device asks for.
				if( !USBV_FTP.FTP_GLOBAL_CODE.FTP_SIG_REQUEST_FILE_TRANSFER_ANSWER.unpackAndCheck(initResponse)){

					int errorCode = 67;
					String errorMsg = "Protocol error, got wrong signal to init file transfer response";

					USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

					log.error("Error Code {} ({})", errorCode, errorMsg);

					if(null == errorCallback){
						log.error("Error callback null", ex);
					}else{
						errorCallback.accept(ex);
					}
					return;					
				}

				// A device that is not ready is no error: the transfer completes as
				// PRINTER_NOT_READY and only a warning is logged.
				if(initResponse.get() != 1){ //device not ready

					int warningCode = 68;
					String errorMsg = "Device not ready for file transfer";

					log.warn("Warning Code {} ({})", warningCode, errorMsg);

					transferControl.transferCompleted(ConnectedPrinter.TransferControl.TransferResult.PRINTER_NOT_READY);
					return;
				}

				byte protocol = initResponse.get();

				USBV_FTP.FTP_FileOut ftp = USBV_FTP.provideOutProtocol(protocol);

				// Null means no out protocol matches the code the device requested.
				if(null == ftp){

					int errorCode = 69;
					String errorMsg = "Requested file transfer protocol not found";

					USBV_Exception ex = new USBV_Exception(errorCode, errorMsg);

					log.error("Error Code {} ({}, devices requested protocol {})", errorCode, errorMsg, protocol);

					if(null == errorCallback){
						log.error("Error callback null", ex);
					}else{
						errorCallback.accept(ex);
					}
					return;

				}

				try{

					// transferOut carries the data with the same timeout, and its result completes
					// the transfer. A thrown USBV_Exception goes to errorCallback instead, and the
					// transfer is then not marked completed.
					ConnectedPrinter.TransferControl.TransferResult result = ftp.transferOut(targetDevice, ioFile, transferControl, TIMEOUT);
					log.info("File transfer result '{}'", result);
					transferControl.transferCompleted(result);

				}catch(USBV_Exception ex){

					log.warn("Custom ftp threw exception");

					if(null == errorCallback){
						log.error("Error callback null, logging exception", ex);
					}else{
						errorCallback.accept(ex);
					}
				}
				
			}finally{
				activeFileTransfers.remove(transferControl);
			}


		}

	}

	/**
	 * Receives the answer buffer and a count buffer whose element 0 holds the bytes actually read.
	 * It is called on the executor thread only after all answer checks pass.
	 */
	public static interface AnswerProcessor{

		public void process(ByteBuffer answerBytes, IntBuffer bufferSize);
		
	}

}
