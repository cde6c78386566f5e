package ch.dalsavex.comm;

import ch.dalsavex.comm.commands.AbortPrint;
import ch.dalsavex.comm.commands.Go;
import ch.dalsavex.comm.commands.GosContourFollow;
import ch.dalsavex.comm.commands.GosInfillFollow;
import ch.dalsavex.comm.commands.Jump;
import ch.dalsavex.comm.commands.MakeLayer;
import ch.dalsavex.comm.commands.RequestGeneralPrinterState;
import ch.dalsavex.comm.commands.RequestPowderSurfaceTemp;
import ch.dalsavex.comm.commands.RequestPrintStatus;
import ch.dalsavex.comm.commands.SetLaserContourSpeed;
import ch.dalsavex.comm.commands.SetLaserGeneralSpeed;
import ch.dalsavex.comm.commands.WarmUpMode;
import ch.dalsavex.comm.signals.GeneralPrinterState;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.signals.PrintStatus;
import ch.dalsavex.comm.signals.SingleTemperature;

import com.badlogic.gdx.math.Vector2;

/**
 * Builds the command and signal objects for a printer model. Each PrinterSpec hands out its own
 * factory through getCof, so commands should come from the factory of the printer they are sent
 * to.
 */
public interface CommObjectFactory {

	/**
	 * Builds a Go to the given position. Go keeps its target as separate x and y floats, which can
	 * be changed later with setX, setY or setXY.
	 */
	public Go createGo(Vector2 newPosition);

	/**
	 * Builds a Jump to the given position. Jump has the same coordinate accessors and the same
	 * expected signal as Go, but it is a separate type.
	 */
	public Jump createJump(Vector2 newPosition);

	/**
	 * Tells the printer to abort the print. Should stop all lasers and move to home position ASAP.
	 *
	 * @return the command
	 */
	public AbortPrint createComAbortPrint();

	/**
	 * Normally if the Printer receives a valid high level Command it responds with this Signal if the
	 * Command was successfully carried out.
	 * 
	 * @return successful signal object
	 */
	public OperationSuccessful createSigOperationSuccessful();

	/**
	 * Command to switch the warmup mode.
	 * 
	 * @return warmup mode
	 */
	public WarmUpMode createComWarmUpMode();

	/**
	 * Signal with a temperature
	 * 
	 * @return emtpty single temperature signal
	 */
	public SingleTemperature createSigSingleTemperature();

	/**
	 * Request the actual surface temperature as {@link #createSigSingleTemperature()}
	 * 
	 * @return temprequest command
	 */
	public RequestPowderSurfaceTemp createComRequestPowderSurfaceTemp();

	/**
	 * Request the actual print-job state as {@link #createSigPrintStatus()}
	 * 
	 * @return print status request data structure
	 */
	public RequestPrintStatus createComRequestPrintStatus();

	/**
	 * Signal which carries status information about the actual print-job
	 * 
	 * @return for now a empty print status signal
	 */
	public PrintStatus createSigPrintStatus();

	/**
	 * Request the actual State of the printer API as {@link #createSigGeneralPrinterState()}
	 * 
	 * @return the request
	 */
	public RequestGeneralPrinterState createComRequestGeneralPrinterState();

	/**
	 * Signal which carries the general state of the printer
	 * 
	 * @return general printer state signal
	 */
	public GeneralPrinterState createSigGeneralPrinterState();

	/**
	 * Starts the process of laser scanning, powder deposition and building surface movement
	 * 
	 * @param largestDimension
	 *            the largest length of the layer in all dimensions
	 * @param layerNumber
	 *            the number of the current layer to print
	 * @param powderNeedFactor
	 *            the factor of how much more powder this layer need in opposition to other layers
	 * @return 'make layer' object
	 */
	public MakeLayer createComMakeLayer(float largestDimension, int layerNumber, float powderNeedFactor);

	/**
	 * Activate contour laser following
	 * <em>Can only be send while in a makeLayer/AddLayerActions action</em>
	 * 
	 * @return the command
	 */
	public GosContourFollow createComGosContourFollow();

	/**
	 * Activate infill laser following
	 * <em>Can only be send while in a makeLayer/AddLayerActions action</em>
	 * 
	 * @return the command
	 */
	public GosInfillFollow createComGosInfillFollow();

	/**
	 * Sets the speed of the infill laser movement during the printjob
	 * 
	 * @return The SetLaserGeneralSpeed command
	 */
	public SetLaserGeneralSpeed createComSetLaserGeneralSpeed();

	/**
	 * Sets the speed of the contour laser movement during the printjob
	 * 
	 * @return The SetLaserContourSpeed command
	 */
	public SetLaserContourSpeed createComSetLaserCountourSpeed();
}
