/*
 * Runs the powder-preparation pane of a connected S1 printer. Button handlers send platform moves,
 * powder layers and stop commands to the connected printer. Each command has a success callback
 * and a shared exception handler, and rejected commands flash the button red. A printer-state
 * listener switches the pane's not-idle overlay and platform-height polling, and re-enters powder
 * mode when the printer returns to state 1. Bindings place the platform indicators and show
 * warning backgrounds when a planned print does not fit. The constructor sets up buttons first,
 * then listeners, then bindings; all of them share propertyModel, powderPane and one red-flash
 * animation.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.central.ddd.PlacingPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;
import ch.dalsavex.central.printers.sone.config.presets.S1PA12CB_Z100;
import ch.dalsavex.central.printers.sone.config.presets.S1TPE_Z100;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.commands.ApplyPowderLayerKit;
import ch.dalsavex.comm.sone.commands.MovePrintPlatformKit;
import ch.dalsavex.comm.sone.commands.MoveReservoirPlatformKit;
import ch.dalsavex.comm.sone.commands.StopPlatformMovementS1;
import ch.dalsavex.comm.sone.signals.OperationSuccessfulKit;

import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.ColorInput;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires a PowderPaneS1 to a ConnectedPrinterPropertyModelS1; all behaviour is installed in the
 * constructor, and afterwards only the door-open action can be changed.
 */
public class PowderPaneControllerS1 
{
	private static final Logger log = LoggerFactory.getLogger (PowderPaneControllerS1.class);
	private final PowderPaneS1 powderPane;
	private final ConnectedPrinterPropertyModelS1 propertyModel;
	/**
	 * Run when the printer reports state 10; null means no extra action is taken.
	 */
	private Runnable doorIsOpenAction;
	
	/**
	 * Shared failure path for every sendCommand in this class. Error code 63 is logged and
	 * dropped. Any other code pauses auto-connecting, shows an error dialog, then waits on a
	 * one-permit semaphore handed to that dialog; if the wait is interrupted, the handler returns
	 * normally.
	 */
	private final Consumer<TransmitionException> commandExceptionHandler = transmitionException ->
	{
		// A null exception has no error code to switch on, so it is reported as an assertion error
		// instead.
		if (null == transmitionException) 
		{
			ShowDialog.showAndLogAssertionError ("(PoPC) Command Transmition Exception (null)");
			return;
		}
		
		switch (transmitionException.getErrorCode ()) 
		{
			case 63:
				log.warn ("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
			break;
			
			default: 
			{
				final java.util.concurrent.Semaphore block = new java.util.concurrent.Semaphore (1);
				ch.dalsavex.central.connectioncontrol.ConnectionControl.pauseAutoConnecting ();

				ShowDialog.showAndLogError (transmitionException.getErrorCode (), transmitionException.getMessage (), transmitionException, true, block);

				// halt the execution until the error shown here is resolved
				// (checked by the user)
				try {
					block.acquire ();
				} catch (java.lang.InterruptedException ignored) { }
			}
		}
	};
	
	/**
	 * The estimated print height is a fraction of the full platform range. The controller keeps no
	 * reference to placingPane beyond the bindings built from it.
	 */
	public PowderPaneControllerS1 (final ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1, PowderPaneS1 powderPaneS1, ReadOnlyDoubleProperty estimatedPrintHeightRelativeProperty, PlacingPane placingPane)
	{
		this.propertyModel = connectedPrinterPropertyModelS1;
		this.powderPane = powderPaneS1;
		
		// Adds a fixed 2500 position units, expressed as a fraction of the powder platform range,
		// to the estimated print height. With a max of 100000 and an estimate of 0.3, this gives
		// 2500/100000 + 0.3 = 0.325. Because the binding divides by platformPositionMaxProperty,
		// it follows changes to the maximum.
		final NumberBinding printHeightRelative = Bindings.add (Bindings.divide (2500.0, propertyModel.getPowderPlatformProperties ().platformPositionMaxProperty ()), estimatedPrintHeightRelativeProperty);
		
		initNaviBtns ();
		// printHeightRelative must exist before this call, because the refill button computes its
		// target from it.
		initBayControlBtns (printHeightRelative);
		// Material label: the PA12 preset and the TPE preset each get their own name; any other
		// config, null included, clears the text.
		CurrentPrintJobS1.currentPrintConfigProperty().addListener ((observable, oldValue, newValue) -> 
		{
			if (newValue instanceof S1PA12CB_Z100)
			{
				powderPane.getMaterialLbl ().setText ("Dalsavex PA12");
			}
			else
			{
				if (newValue instanceof S1TPE_Z100)
				{
					powderPane.getMaterialLbl ().setText ("Dalsavex TPE");
				}
				else
				{
					powderPane.getMaterialLbl ().setText ("");
				}
			}
		});
		
		// Sets the current value first, because the listener below fires only on later changes.
		powderPane.setConnectUSBVisible (!propertyModel.connectedProperty ().get ());
		propertyModel.connectedProperty ().addListener ((obs, oldValue, newValue) -> powderPane.setConnectUSBVisible (!newValue));
		
		// Every state change starts from the default overlay text, shows the not-idle overlay and
		// stops height polling. State 4 is the case in this switch that hides the overlay and
		// resumes polling. States 5–10 only change the overlay text, and unknown states keep the
		// default text.
		propertyModel.generalPrinterStateProperty ().addListener ((ChangeListener<Number>) (obs, o, n) -> 
		{
			powderPane.getNotPowderPrepModeLbl ().setText (powderPane.getNotPowderPrepModeLblDefText ());
			powderPane.setNotIdleVisible (true);
			propertyModel.pollPlatformHeights (false);
			switch (n.intValue())
			{
				case 1:
				{
					// State 1 re-enters powder preparation mode only while the pane is open; with
					// the pane closed, nothing is sent.
					if (powderPane.isPaneOpened ())
					{
						final ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter ();

						// wait a bit before sending the printer into powder mode
						try {
							// Blocks the thread that delivered the state change for 100 ms before
							// the command goes out.
							Thread.sleep (100);
						} catch (InterruptedException e) {
							e.printStackTrace ();
						}
						if (null != cp) 
						{
							cp.sendCommand (
								cp.getSpec ().getCof ().createGoPowderPreparationModeKit (),
								(sig) -> {
									// The cast assumes the reply is an OperationSuccessful; any
									// other signal type throws ClassCastException inside the
									// callback.
									if (!((OperationSuccessful) sig).getSuccess ()) {
										log.info ("Open powder pane, encountered new state idle, couldn't send S1 into powder mode");
									} else {
										// Asks for the state again at once after a successful
										// switch, so the listener sees the new mode without
										// waiting for the next poll.
										propertyModel.quikRequestPrinterState();
									}
								}, 
								commandExceptionHandler
							);
						}
					}
				}
				break;
				
				case 7:
				case 8:
				case 9:
				{
					powderPane.getNotPowderPrepModeLbl ().setText ("S1 is printing");
				}
				break;
				
				case 5:
				case 6:
				{
					powderPane.getNotPowderPrepModeLbl ().setText ("S1 is heating up");
				}
				break;
				
				case 4:
				{
					propertyModel.pollPlatformHeights (true);
					powderPane.setNotIdleVisible (false);
				}
				break;
				
				case 10:
				{
					powderPane.getNotPowderPrepModeLbl ().setText ("Door is open");
					if (null != doorIsOpenAction)
					{
						// Runs synchronously on the listener's thread, after the label has been
						// set.
						doorIsOpenAction.run ();
					}
				}
				break;
				
				default:
				break;
			}
		});
		
		// Opening the pane requests powder preparation mode and then re-requests the printer state
		// whether or not the switch succeeded. If no print config is selected yet, one is inferred
		// from the printer's live parameters.
		powderPane.setOnPaneOpened (() ->
		{
			final ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter ();
			if (null != cp) 
			{
				cp.sendCommand (
					cp.getSpec ().getCof ().createGoPowderPreparationModeKit (),
					(sig) -> 
					{
						if (!((OperationSuccessful) sig).getSuccess ()) {
							log.info ("Opened powder prep, couldn't send S1 into powder mode");
						}
						propertyModel.quikRequestPrinterState();
					},
					commandExceptionHandler
				);
			}
			if (null == ch.dalsavex.central.printers.sone.gui.CurrentPrintJobS1.currentPrintConfigProperty ().get ()) 
			{
				ParametersControllerS1.inferCurrentPrintConfigFromLiveParams (propertyModel);
			}
		});
		
		// Closing the pane asks the printer to leave powder mode and stops height polling. Polling
		// stops even when no printer is connected.
		powderPane.setOnPaneClosed (() -> 
		{
			final ConnectedPrinterS1 cp = propertyModel.getConnectedPrinter ();
			if (null != cp) 
			{
				cp.sendCommand (
					cp.getSpec ().getCof ().createExitPowderPreparationModeKit (),
					(sig) -> 
					{
						if (!((OperationSuccessful) sig).getSuccess ()) {
							log.warn ("Closed powder prep, couldn't send S1 out of powder mode");
						}
					},
					commandExceptionHandler
				);
			}
			propertyModel.pollPlatformHeights (false);
		});
		
		// Runs last, so the buttons and listeners are already in place when the bindings are
		// created.
		initPlatformPositionIndication (printHeightRelative, placingPane);
	}
	
	public PowderPaneS1 getPowderPane ()
	{
		return powderPane;
	}
	
	/**
	 * The apply-powder button parses the layer height first. If the text is not a number, the
	 * field is reset to 0.15 and nothing is sent. The text is not parsed at all while no printer
	 * is connected.
	 */
	private void initNaviBtns ()
	{
		powderPane.getApplyPowder ().setOnAction (e -> 
		{
			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
			if (null != pc) 
			{
				final ApplyPowderLayerKit applyPowder = pc.getSpec ().getCof ().createComApplyPowderLayer ();
				try 
				{
					final double z = Double.parseDouble (powderPane.getApplyPowderHeightTxtF ().getText ());
					applyPowder.setLayerheight (z);
					
					pc.sendCommand (
						applyPowder,
						(sig) -> 
						{
							// cast to the most specific expected spype.
							// An unexpected type would be an error anyway (and cause exception)
							assert (sig instanceof OperationSuccessfulKit);
							
							// A false success value leaves the platforms unchanged, so the only
							// feedback is a red flash.
							if (!((OperationSuccessfulKit)sig).getSuccess ()) 
							{
								log.warn ("Printer reported unsucessful getApplyPowder btn action");
								flashButtonRed (powderPane.getApplyPowder ());
							}
							else 
							{
								log.info ("Printer reported successful getApplyPowder btn action");
							}
						},
						commandExceptionHandler
					);
				} 
				catch (final NumberFormatException ex) 
				{
					powderPane.getApplyPowderHeightTxtF ().setText ("0.15");
				}
			}
		});
	}
	
	/**
	 * The parameter receives printHeightRelative from the constructor, so it already includes the
	 * 2500-unit offset. Relative move buttons take their distance from the step field; a step that
	 * is not a number resets the field to 5 and sends nothing. Absolute buttons convert platform
	 * positions to command distances by dividing by 1000.
	 */
	private void initBayControlBtns (final NumberBinding estimatedPrintHeightRelativeProperty) 
	{
 		powderPane.getlDownBtn ().setOnAction (e -> 
 		{	
 			try 
 			{
 				final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 				if (null != pc) 
 				{
 					final MovePrintPlatformKit movePrintPlatform = pc.getSpec ().getCof ().createMovePrintPlatform ();
 					movePrintPlatform.setPositioning (MovePrintPlatformKit.MovementType.RELATIVE);
 					// The step is negated because this button moves the print platform down;
 					// typing -5 therefore moves it up by 5.
 					movePrintPlatform.setDistance (-Double.parseDouble (powderPane.getStepTxtf ().getText ()));
 					
 					pc.sendCommand (
 						movePrintPlatform,
 						(sig) -> 
 						{
 							// cast to the most specific expected spype.
 							// An unexpected type would be an error anyway (and cause exception)
 							assert (sig instanceof OperationSuccessfulKit);
 							
 							if (!((OperationSuccessfulKit)sig).getSuccess ()) 
 							{
 								log.warn ("Printer reported unsucessful getlDownBtn btn action");
 								flashButtonRed (powderPane.getlDownBtn ());
 							}
 							else 
 							{
 								log.debug ("Printer reported successful getlDownBtn btn action");
 								// The callback is not assumed to run on the FX thread, so the
 								// platform-moving notice is posted there before it touches the
 								// properties.
 								Platform.runLater (() -> propertyModel.getPrinterPlatformProperties ().notifyPlatformMoving ());
 							}
 						},
 						commandExceptionHandler
 					);
 				}
 			} 
 			catch (final NumberFormatException ex) 
 			{
 				powderPane.getStepTxtf ().setText ("5");
 			}
 		});
 		
 		powderPane.getlTopBtn ().setOnAction (e -> 
 		{	
			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
			if (null != pc) 
			{
				final MovePrintPlatformKit movePrintPlatform = pc.getSpec ().getCof ().createMovePrintPlatform ();
				movePrintPlatform.setPositioning (MovePrintPlatformKit.MovementType.ABSOLUT);
				// Absolute target at the print platform's maximum, converted by /1000 into the
				// command's distance units.
				movePrintPlatform.setDistance (propertyModel.getPrinterPlatformProperties ().getPlatformPositionMax () / 1000);
				
				pc.sendCommand (
					movePrintPlatform,
					(sig) -> 
					{
						// cast to the most specific expected spype.
						// An unexpected type would be an error anyway (and cause exception)
						assert (sig instanceof OperationSuccessfulKit);
						
						if (!((OperationSuccessfulKit)sig).getSuccess ()) 
						{
							log.warn ("Printer reported unsucessful getlDdownBtn btn action");
							flashButtonRed (powderPane.getlTopBtn ());
						}
						else 
						{
							log.debug ("Printer reported successful getlDdownBtn btn action");
							Platform.runLater (() -> propertyModel.getPrinterPlatformProperties ().notifyPlatformMoving ());
						}
					},
					commandExceptionHandler
				);
			}
 		});
 		
 		powderPane.getlUpBtn ().setOnAction (e -> 
 		{	
 			try 
 			{
 				final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 				if (null != pc) 
 				{
 					final MovePrintPlatformKit movePrintPlatform = pc.getSpec ().getCof ().createMovePrintPlatform ();
 					movePrintPlatform.setPositioning (MovePrintPlatformKit.MovementType.RELATIVE);
 					// The same step as the down button, but positive, which moves the print
 					// platform up.
 					movePrintPlatform.setDistance (Double.parseDouble (powderPane.getStepTxtf ().getText ()));
 					
 					pc.sendCommand (
 						movePrintPlatform,
 						(sig) -> 
 						{
 							// cast to the most specific expected spype.
 							// An unexpected type would be an error anyway (and cause exception)
 							assert (sig instanceof OperationSuccessfulKit);
 							
 							if (!((OperationSuccessfulKit)sig).getSuccess ()) 
 							{
 								log.warn ("Printer reported unsucessful getlUpBtn btn action");
 								flashButtonRed (powderPane.getlUpBtn ());
 							}
 							else 
 							{
 								log.debug ("Printer reported successful getlUpBtn btn action");
 								Platform.runLater (() -> propertyModel.getPrinterPlatformProperties ().notifyPlatformMoving ());
 							}
 						},
 						commandExceptionHandler
 					);
 				}
 			} 
 			catch (final NumberFormatException ex) 
 			{
 				powderPane.getStepTxtf ().setText ("5");
 			}
 		});
 		
 		powderPane.getrDownBtn ().setOnAction (e -> 
 		{	
 			try 
 			{
 				final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 				if (null != pc) 
 				{
 					final MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec ().getCof ().createMoveReservoirPlatform ();
 					moveReservoirPlatform.setPositioning (MoveReservoirPlatformKit.MovementType.RELATIVE);
 					// The reservoir (powder) platform uses its own command kit, and on success it
 					// notifies the powder platform properties rather than the printer ones.
 					moveReservoirPlatform.setDistance (-Double.parseDouble (powderPane.getStepTxtf ().getText ()));
 					
 					pc.sendCommand (
 						moveReservoirPlatform,
 						(sig) -> 
 						{
 							// cast to the most specific expected spype.
 							// An unexpected type would be an error anyway (and cause exception)
 							assert (sig instanceof OperationSuccessfulKit);
 							
 							if (!((OperationSuccessfulKit)sig).getSuccess ()) 
 							{
 								log.warn ("Printer reported unsucessful getrDownBtn btn action");
 								flashButtonRed (powderPane.getrDownBtn ());
 							}
 							else 
 							{
 								log.debug ("Printer reported successful getrDownBtn btn action");
 								Platform.runLater (() -> propertyModel.getPowderPlatformProperties ().notifyPlatformMoving ());
 							}
 						},
 						commandExceptionHandler
 					);
 				}
 			} 
 			catch (final NumberFormatException ex) 
 			{
 				powderPane.getStepTxtf ().setText ("5");
 			}
 		});
 		
 		powderPane.getrUpBtn ().setOnAction (e -> 
 		{	
 			try 
 			{
 				final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 				if (null != pc) 
 				{
 					final MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec ().getCof ().createMoveReservoirPlatform ();
 					moveReservoirPlatform.setPositioning (MoveReservoirPlatformKit.MovementType.RELATIVE);
 					moveReservoirPlatform.setDistance (Double.parseDouble (powderPane.getStepTxtf ().getText ()));
 					
 					pc.sendCommand (
 						moveReservoirPlatform,
 						(sig) -> 
 						{
 							// cast to the most specific expected spype.
 							// An unexpected type would be an error anyway (and cause exception)
 							assert (sig instanceof OperationSuccessfulKit);
 							
 							if (!((OperationSuccessfulKit)sig).getSuccess ()) 
 							{
 								log.warn ("Printer reported unsucessful getrUpBtn btn action");
 								flashButtonRed (powderPane.getrUpBtn ());
 							}
 							else 
 							{
 								log.debug ("Printer reported successful getrUpBtn btn action");
 								Platform.runLater (() -> propertyModel.getPowderPlatformProperties ().notifyPlatformMoving ());
 							}
 						},
 						commandExceptionHandler
 					);
 				}
 			} 
 			catch (final NumberFormatException ex) 
 			{
 				powderPane.getStepTxtf ().setText ("5");
 			}
 		});
 		
 		// Shared by both stop buttons. A StopPlatformMovementS1 is built directly, not through the
 		// printer's command factory. An unexpected reply type is logged and ignored instead of
 		// being cast.
 		final Consumer<ActionEvent> freezeAllMotorFunctions = (e) -> 
 		{
 			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter ();
 			if (pc == null) return;
 			
 			pc.sendCommand (
 				new StopPlatformMovementS1 (),
 				(signal) -> 
 				{
 					if (!(signal instanceof OperationSuccessfulKit)) {
 						log.warn ("wrong signal response {}. This should never happen", signal);
 						return;
 					}
 					
 					if (!((OperationSuccessfulKit)signal).getSuccess ()) {
 						log.warn ("Printer reported I'm afraid I cannot let you do that");
 					} else {
 						log.info ("Printer froze all motor functions");
 					}
 				},
 				commandExceptionHandler
 			);
 		};
 		
 		powderPane.getlStopBtn ().setOnAction (e -> {
 			// With platform positioning disabled, the stop request is refused locally with a red
 			// flash and never reaches the printer.
 			if (!propertyModel.getPlatformPositionEnabled ()) {
 				flashButtonRed (powderPane.getlStopBtn ());
 			} else {
 				freezeAllMotorFunctions.accept (e);
 			}
 		});
 		
 		powderPane.getrStopBtn ().setOnAction (e -> {
 			if (!propertyModel.getPlatformPositionEnabled ()) {
 				flashButtonRed (powderPane.getrStopBtn ());
 			} else {
 				freezeAllMotorFunctions.accept (e);
 			}
 		});
 		
 		// Moves the reservoir platform down to just above the height the current print needs.
 		// Example with max 100000, printHeightRelative 0.325 and platform at 90000: refill =
 		// 100000 - 32500 = 67500, and the move is (90000 - 67500)/1000 + 2.5 = 25 downward.
 		powderPane.getMovePowderBayToRefillForPrintPositionBtn ().setOnAction ((e) -> {
 			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 			if (pc == null) return;
 			
 			// base refill position on real platform position, not on the requested position
 			if (!propertyModel.getPlatformPositionEnabled ()) return;
 			// Reads the measured position, not the last requested target.
 			final double platformPosition = propertyModel.getPowderPlatformProperties ().getPlatformPosition ();
 			final int max = propertyModel.getPowderPlatformProperties ().getPlatformPositionMax ();
 			final double refillPositionAbsolute = max - estimatedPrintHeightRelativeProperty.doubleValue () * max;
 			final double relativeMovementDown = (platformPosition - refillPositionAbsolute) / 1000.0 + 2.5; // add final correction height
 			
			// Rejected with a red flash when the estimate without the 2500-unit offset is zero or
			// less (0.325 - 0.025 = 0.3 passes), or when the platform is no more than 10 units
			// above the refill position.
			if (estimatedPrintHeightRelativeProperty.doubleValue () - 2500.0 / max <= 0.0  || platformPosition <= (refillPositionAbsolute + 10.0))
			{
				flashButtonRed (powderPane.getMovePowderBayToRefillForPrintPositionBtn ());
				return;
			}
 			
 			final MoveReservoirPlatformKit movePrintPlatformKitCmd = new MoveReservoirPlatformKit ();
 			movePrintPlatformKitCmd.setPositioning (MoveReservoirPlatformKit.MovementType.RELATIVE);
 			// Relative move with a negated distance, so a positive result moves the reservoir
 			// platform downward.
 			movePrintPlatformKitCmd.setDistance (-1.0 * relativeMovementDown);
 			pc.sendCommand (
 				movePrintPlatformKitCmd,
 				(signal) -> 
 				{
 					if (!(signal instanceof OperationSuccessfulKit)) {
 						log.warn ("wrong signal response {}. This should never happen", signal);
 						return;
 					}
 					if (!((OperationSuccessfulKit)signal).getSuccess ()) 
 					{
 						log.warn ("Printer reported I'm afraid I cannot let you do that");
 						flashButtonRed (powderPane.getMovePowderBayToRefillForPrintPositionBtn ());
 					} 
 					else 
 					{
 						log.debug ("moving reservoir bay to refill position for current print");
 						Platform.runLater (() -> propertyModel.getPowderPlatformProperties ().notifyPlatformMoving ());
 					}
 				},
 				commandExceptionHandler
 			);
 		});
 		
 		powderPane.getrTopBtn ().setOnAction ((e) -> {
 			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 			if (pc == null) return;
 			
 			// Keeps 0.5 position units below the maximum; with a max of 100000, this sends an
 			// absolute target of 99999.5/1000 = 99.9995.
 			final double max = propertyModel.getPowderPlatformProperties ().getPlatformPositionMax () - 0.5; // substract security offset
 			final MoveReservoirPlatformKit movePrintPlatformKitCmd = new MoveReservoirPlatformKit ();
 			movePrintPlatformKitCmd.setPositioning (MoveReservoirPlatformKit.MovementType.ABSOLUT);
 			movePrintPlatformKitCmd.setDistance (max / 1000.0);
 			pc.sendCommand (
 				movePrintPlatformKitCmd,
 				(signal) -> 
 				{
 					if (!(signal instanceof OperationSuccessfulKit)) {
 						log.warn ("wrong signal response {}. This should never happen", signal);
 						return;
 					}
 					if (!((OperationSuccessfulKit)signal).getSuccess ()) 
 					{
 						log.warn ("Printer reported I'm afraid I cannot let you do that");
 						flashButtonRed (powderPane.getrTopBtn ());
 					} 
 					else 
 					{
 						log.debug ("moving reservoir platform to bottom (or max refill position)");
 						Platform.runLater (() -> propertyModel.getPowderPlatformProperties ().notifyPlatformMoving ());
 					}
 				},
 				commandExceptionHandler
 			);
 		});
 		
 		
 		// Sends the reservoir platform to absolute 0. A rejected move flashes the reservoir bottom
 		// button, which is the button that triggers this consumer.
 		final Consumer<ActionEvent> movePowderPlatformToBottom = (e) -> {
 			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
 			if (pc == null) return;
 			
 			final MoveReservoirPlatformKit movePrintPlatformKitCmd = new MoveReservoirPlatformKit ();
 			movePrintPlatformKitCmd.setPositioning (MoveReservoirPlatformKit.MovementType.ABSOLUT);
 			movePrintPlatformKitCmd.setDistance (0.0);
 			pc.sendCommand (
 				movePrintPlatformKitCmd,
 				(signal) -> 
 				{
 					if (!(signal instanceof OperationSuccessfulKit)) {
 						log.warn ("wrong signal response {}. This should never happen", signal);
 						return;
 					}
 					if (!((OperationSuccessfulKit)signal).getSuccess ()) 
 					{
 						log.warn ("Printer reported I'm afraid I cannot let you do that");
 						flashButtonRed (powderPane.getrBottomBtn ());
 					} 
 					else 
 					{
 						log.debug ("moving reservoir platform to bottom (or max refill position)");
 						Platform.runLater (() -> propertyModel.getPowderPlatformProperties ().notifyPlatformMoving ());
 					}
 				},
 				commandExceptionHandler
 			);
 		};
 		
 		// Delegates to movePowderPlatformToBottom. Unlike the refill button, this handler has no
 		// check for a connected printer or for enabled positioning; the consumer checks only for a
 		// connected printer.
 		powderPane.getrBottomBtn ().setOnAction ((e) -> {
 			final double platformPosition = propertyModel.getPowderPlatformProperties ().getPlatformPosition ();
 			final int max = propertyModel.getPowderPlatformProperties ().getPlatformPositionMax ();
 			final double refillPositionAbsolute = max - estimatedPrintHeightRelativeProperty.doubleValue () * max;
 			movePowderPlatformToBottom.accept (e);
 		});
 		
 
 		
 		// Print platform to its maximum minus the same 0.5-unit offset the reservoir top button
 		// uses, converted by /1000.
 		powderPane.getlTopBtn ().setOnAction (e -> 
 		{	
			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
			if (pc == null) return;
			
			final double max = propertyModel.getPrinterPlatformProperties ().getPlatformPositionMax () - 0.5; // substract security offset
			final MovePrintPlatformKit movePrintPlatformKitCmd = new MovePrintPlatformKit ();
			movePrintPlatformKitCmd.setPositioning (MovePrintPlatformKit.MovementType.ABSOLUT);
			movePrintPlatformKitCmd.setDistance (max / 1000.0);
			pc.sendCommand (
				movePrintPlatformKitCmd,
				(signal) -> 
				{
					if (!(signal instanceof OperationSuccessfulKit)) {
						log.warn ("wrong signal response {}. This should never happen", signal);
						return;
					}
					if (!((OperationSuccessfulKit)signal).getSuccess ()) 
					{
						log.warn ("Printer reported I'm afraid I cannot let you do that");
						flashButtonRed (powderPane.getlTopBtn ());
					} 
					else 
					{
						log.debug ("moving print platfrom to max position");
						Platform.runLater (() -> propertyModel.getPrinterPlatformProperties ().notifyPlatformMoving ());
					}
				},
				commandExceptionHandler
			);
 		});
 		
 		// Print platform to absolute 0; a rejected move flashes this button.
 		powderPane.getlBottomBtn ().setOnAction (click -> {
			final ConnectedPrinterS1 pc = propertyModel.getConnectedPrinter();
			if (pc == null) return;
			
			final MovePrintPlatformKit movePrintPlatformKitCmd = new MovePrintPlatformKit ();
			movePrintPlatformKitCmd.setPositioning (MovePrintPlatformKit.MovementType.ABSOLUT);
			movePrintPlatformKitCmd.setDistance (0.0);
			pc.sendCommand (
				movePrintPlatformKitCmd,
				(signal) -> 
				{
					if (!(signal instanceof OperationSuccessfulKit)) {
						log.warn ("wrong signal response {}. This should never happen", signal);
						return;
					}
					if (!((OperationSuccessfulKit)signal).getSuccess ()) 
					{
						log.warn ("Printer reported I'm afraid I cannot let you do that");
						flashButtonRed (powderPane.getlBottomBtn ());
					} 
					else 
					{
						log.debug ("moving print platfrom to max position");
						Platform.runLater (() -> propertyModel.getPrinterPlatformProperties ().notifyPlatformMoving ());
					}
				},
				commandExceptionHandler
			);
		});
 		
 		// bind visibility of position buttons
 		powderPane.getlTopBtn ().visibleProperty ().bind (propertyModel.platformPositionEnabledProperty ());
 		powderPane.getrTopBtn ().visibleProperty ().bind (propertyModel.platformPositionEnabledProperty ());
 		
 		powderPane.getrBottomBtn ().visibleProperty ().bind (propertyModel.platformPositionEnabledProperty ());
 		powderPane.getlBottomBtn ().visibleProperty ().bind (propertyModel.platformPositionEnabledProperty ());
 		
 		// Top, bottom and stop buttons for both bays are all hidden while platform positioning is
 		// disabled.
 		powderPane.getlStopBtn ().visibleProperty ().bind(propertyModel.platformPositionEnabledProperty ());
 		powderPane.getrStopBtn ().visibleProperty ().bind(propertyModel.platformPositionEnabledProperty ());
 	}
	
	/**
	 * Builds bindings only, so the indicators and warnings follow model and layout changes without
	 * further calls. The parameter receives printHeightRelative, including the 2500-unit offset.
	 */
	private void initPlatformPositionIndication (final NumberBinding estimatedPrintHeightRelativeProperty, final PlacingPane placingPane) 
	{		
		// animate the platform indication
		final DoubleBinding printerBayPlatformHeight = propertyModel.getPrinterPlatformProperties ().platformPositionRelativeProperty().multiply (powderPane.getRightBay ().heightProperty ().subtract (powderPane.getPowderBayHeightLabel ().heightProperty ()));
		// The y offset is the relative position times the free height (right bay height minus
		// label height), so the label stays inside the bay. Example: relative 0.5, bay 400, label
		// 20 gives 0.5 × 380 = 190. Both labels use the right bay's height.
		final DoubleBinding powderBayPlatformHeight = propertyModel.getPowderPlatformProperties ().platformPositionRelativeProperty().multiply (powderPane.getRightBay ().heightProperty ().subtract (powderPane.getPowderBayHeightLabel ().heightProperty ()));
		powderPane.getPowderBayHeightLabel ().layoutYProperty ().bind (powderBayPlatformHeight);
		powderPane.getPrintBayHeightLbl ().layoutYProperty ().bind (printerBayPlatformHeight);
		
		// bind platform position status indicators
		powderPane.getLeftBayPlatformInfoText ().textProperty ().bind (propertyModel.getPrinterPlatformProperties ().platformStatusStringProperty ());
		powderPane.getLeftBayPlatformInfoAdditionalText ().textProperty ().bind (propertyModel.getPrinterPlatformProperties ().platformStatusStringAdditionalProperty ());
		powderPane.getRightBayPlatformInfoText ().textProperty ().bind (propertyModel.getPowderPlatformProperties ().platformStatusStringProperty ());
		powderPane.getRightBayPlatformInfoAdditionalText ().textProperty ().bind (propertyModel.getPowderPlatformProperties ().platformStatusStringAdditionalProperty ());
		
		// set visible state and layout of warning hat for print platform
		final BooleanBinding printerPaneWarning = Bindings.createBooleanBinding(
			() -> estimatedPrintHeightRelativeProperty.doubleValue () > 1.0 - propertyModel.getPrinterPlatformProperties ().platformPositionRelativeProperty ().get(), 
			estimatedPrintHeightRelativeProperty, 
			propertyModel.getPrinterPlatformProperties ().platformPositionRelativeProperty ()
		).and (propertyModel.getPrinterPlatformProperties ().platformPositionKnownProperty ()).and (placingPane.getPlacingWorld3D ().hasPrint3DModels ());
		// The print-bay warning is true when the print height is greater than 1 minus the print
		// platform's relative position (0.325 > 1 - 0.7 = 0.3 warns). The position must also be
		// known, and the placing world must hold models. The binding drives both visible and
		// managed, so a hidden background takes no layout space.
		powderPane.getPrinterBayBackgroundPane ().visibleProperty ().bind (printerPaneWarning);
		powderPane.getPrinterBayBackgroundPane ().managedProperty ().bind (printerPaneWarning);
		powderPane.getWarningPrinterPanePositionHBox ().visibleProperty ().bind (printerPaneWarning);
		
		// Example: 0.325 of a 400-pixel right bay gives a 130-pixel minimum height for both
		// warning backgrounds.
		final NumberBinding estimatedPrintHeight = estimatedPrintHeightRelativeProperty.multiply (powderPane.getRightBay ().heightProperty ());
		powderPane.getPrinterBayBackgroundPane ().minHeightProperty ().bind (estimatedPrintHeight);

		// Unlike the print-bay test, this compares the print height with the powder platform's
		// relative position itself, not with 1 minus it: 0.325 > 0.3 warns.
		final BooleanBinding powderPaneWarning = Bindings.greaterThan(
			estimatedPrintHeightRelativeProperty,
			propertyModel.getPowderPlatformProperties().platformPositionRelativeProperty()
		).and (
			propertyModel.getPowderPlatformProperties ().platformPositionKnownProperty ()
		).and (
			placingPane.getPlacingWorld3D ().hasPrint3DModels ()
		);
		powderPane.getWarningPowderPanePositionHbox ().visibleProperty ().bind (powderPaneWarning);
		powderPane.getPowderBackGroundPane().visibleProperty ().bind (powderPaneWarning);
		powderPane.getPowderBackGroundPane().managedProperty ().bind (powderPaneWarning);
		powderPane.getPowderBackGroundPane().minHeightProperty ().bind (estimatedPrintHeight);
	}
	
	/**
	 * One timeline, blend and color input are shared by every button, so at most one button
	 * flashes at a time.
	 */
	private boolean flashingInitialized = false;
	private final Timeline flashingTimeline = new Timeline ();
	/**
	 * The size of the red input is set to each button's current size just before its flash.
	 */
	private final ColorInput flashingColorInput = new ColorInput (0, 0, 0, 0, Color.rgb (255, 0, 0));
	private final Blend flashingBlend = new Blend (BlendMode.OVERLAY, new ColorAdjust(), flashingColorInput);
	/**
	 * Written from the FX thread and from the timeline's finish handler.
	 */
	private volatile boolean flashingPlaying = false;
	
	/**
	 * Posts itself to the FX thread when called from elsewhere, which command callbacks rely on. A
	 * flash that is still running is cut short: its finish handler is run by hand, because stop()
	 * does not fire onFinished. That clears the earlier button's effect before this button is set
	 * up.
	 */
	private void flashButtonRed (final Button toFlash) 
	{
		if (!Platform.isFxApplicationThread ())
		{
			Platform.runLater (() -> flashButtonRed (toFlash));
			return;
		}
		if (!flashingInitialized)
		{
			// init the timeline once the first flas event arrives
			initFlashingRed ();
		}
		
		// if already playing, stop the current animation and directly go to
		// the end state
		if (flashingPlaying) 
		{
			// stop and set to end state by calling the on finished
			flashingTimeline.stop ();
			// Not null here: flashingPlaying is true only after the finish handler below has been
			// set.
			flashingTimeline.getOnFinished ().handle (null);
		}
		flashingPlaying = true;
		
		flashingColorInput.setHeight (toFlash.getHeight ());
		flashingColorInput.setWidth (toFlash.getWidth ());
		
		toFlash.setEffect (flashingBlend);
		flashingTimeline.setOnFinished ((ae) -> {
			toFlash.setEffect (null);
			// The timeline animates opacity down to 0, and the next play starts from the current
			// value, so opacity must be reset to 1 for the next flash to start fully red.
			flashingBlend.setOpacity (1);
			flashingPlaying = false;
		});
		flashingTimeline.play ();
	}
	
	/**
	 * One run of 800 ms, fading the blend opacity from its current value to 0. It is called once,
	 * on the first flash.
	 */
	private void initFlashingRed () 
	{
		flashingTimeline.setCycleCount (1);
		flashingTimeline.setAutoReverse (false);
		
		final KeyValue kv = new KeyValue (flashingBlend.opacityProperty (), 0);
		final KeyFrame kf = new KeyFrame (Duration.millis(800), kv);
		flashingTimeline.getKeyFrames ().add (kf);
		
		flashingInitialized = true;
	}
	
	/**
	 * Replaces any earlier action; null turns it off. The action runs on whatever thread delivers
	 * the state-10 change.
	 */
	public void setDoorIsOpenAction (final Runnable r) 
	{
		doorIsOpenAction = r;
	}

	/**
	 * Fires the refill button as if it had been clicked, so its guards, the command and any red
	 * flash all apply.
	 */
	private void fireMovePowderBayToRefillForPrintPositionBtn ()
	{
		powderPane.getMovePowderBayToRefillForPrintPositionBtn ().fire();
	}

	/**
	 * Passes the event to the given consumer; the raw Consumer type accepts any argument type
	 * without a compile-time check.
	 */
	private static void acceptMovePowderPlatformToBottom (final java.util.function.Consumer movePowderPlatformToBottom, final ActionEvent e)
	{
		movePowderPlatformToBottom.accept (e);
	}
}
