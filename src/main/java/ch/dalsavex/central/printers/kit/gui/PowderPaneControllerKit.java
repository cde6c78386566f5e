/*
 * Connects a powder-preparation pane to the printer held by a property model. Listeners on the
 * connection and general-state properties keep the pane's notices current. Opening the pane sends
 * the printer into powder-preparation mode and closing it sends it back out. Each button parses a
 * step or layer height from a text field and sends a relative platform move or a powder-layer
 * command. Every command shares one exception handler, which shows a dialog and waits for it. A
 * failed command flashes its button red through one shared timeline and effect, so only one button
 * flashes at a time.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.printers.kit.ConnectedPrinterPropertyModelKit;
import ch.dalsavex.comm.TransmitionException;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.kit.commands.ApplyPowderLayerKit;
import ch.dalsavex.comm.kit.commands.MovePrintPlatformKit;
import ch.dalsavex.comm.kit.commands.MoveReservoirPlatformKit;
import ch.dalsavex.comm.kit.signals.OperationSuccessfulKit;
import ch.dalsavex.comm.signals.OperationSuccessful;

import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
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

public class PowderPaneControllerKit
{
	private static final Logger log = LoggerFactory.getLogger(PowderPaneControllerKit.class);
	
	/**
	 * Pane and model are supplied once by the constructor; every listener and button handler reads
	 * the printer from the model at click time, so it is never cached here.
	 */
	private final PowderPaneKit powderPane;
	private final ConnectedPrinterPropertyModelKit propertyModel;
	
	/**
	 * Shared by every command sent from this controller; it handles transmission failures only,
	 * while a reply reporting failure is handled in each command's own callback.
	 */
	private final Consumer<TransmitionException> commandExceptionHandler = (transmitionException) -> {
		
		// A null exception is reported as an assertion error and returns early, so auto-connecting
		// is not paused in that case.
		if (null == transmitionException) {
			ShowDialog.showAndLogAssertionError("(PoPC) Command Transmition Exception (null)");
			return;
		}
		
		switch (transmitionException.getErrorCode()) {
		// Error code 63 is only logged: no dialog is shown and auto-connecting keeps running.
		case 63 :
			log.warn("Encountered Error 63, ingoring it (assuming USB cable has been plugged)");
			return;
		default :
			// The token goes to the dialog along with the exception, and acquiring it afterwards
			// is how this handler waits; an interrupt ends the wait silently.
			final Semaphore pauseToken = new Semaphore(1);
			// Auto-connecting is paused before the dialog appears, so the error is shown without a
			// reconnect attempt running alongside it.
			ConnectionControl.pauseAutoConnecting();
			ShowDialog.showAndLogError(transmitionException.getErrorCode(), transmitionException.getMessage(), transmitionException, true, pauseToken);
			
			// Block until popup dialog has been closed
			try {
				pauseToken.acquire();
			}
			catch (InterruptedException e) {}
		}
	};
	
	
	/**
	 * Buttons are wired first, then the model listeners and then the pane open/close callbacks;
	 * the constructor sends no command itself.
	 */
	public PowderPaneControllerKit(ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit,
			PowderPaneKit powderPaneKit) {
		this.propertyModel = connectedPrinterPropertyModelKit;
		this.powderPane = powderPaneKit;
		
		initNaviBtns();
		initBayControlBtns();
		
		// The initial visibility is set from the current value because the listener added next
		// only fires on later changes.
		powderPane.setConnectUSBVisible(!propertyModel.connectedProperty().get());
		propertyModel.connectedProperty().addListener((obs,oldValue,newValue)->powderPane.setConnectUSBVisible(!newValue));

		// Each state change first restores the default label text and shows the not-idle notice,
		// and only state 4 hides it again. States without a case, such as 2 or 3, keep the default
		// text visible. For example, new state 8 falls through to the printing text with the
		// notice still shown.
		propertyModel.generalPrinterStateProperty().addListener((ChangeListener<? super Number>)(obs,oldState,newState)->{
			powderPane.getNotPowderPrepModeLbl().setText(powderPane.getNotPowderPrepModeLblDefText());
			powderPane.setNotIdleVisible(true);
			switch (newState.intValue()) {
				// Idle matters here only while the pane is open: the printer is asked to enter
				// powder-preparation mode again.
				case 1 /*idle*/ : {
					if (powderPane.isPaneOpened()) {
						// When pane is opened we send the Kit into powder preparation mode after an idle state message
						ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
						// With no connected printer nothing is sent and the label keeps its
						// default text.
						if (null != cp) {
							cp.sendCommand(cp.getSpec().getCof().createGoPowderPreparationModeKit(), sig->{
								if (!((OperationSuccessful) sig).getSuccess()) {
									log.info("Open powder pane, encounterd new state idle, couldn't send Kit into powder mode");
								}
								else {
									// Only on success is the state re-requested, so the listener
									// runs again with the state the printer reports after the mode
									// change.
									propertyModel.quikRequestPrinterState();
								}
							} , commandExceptionHandler);
						}
					}
				} break; 
				
				// States 6 and 5 fall through to one heating label.
				case 6 : /*ramp up*/
				case 5 : {
					powderPane.getNotPowderPrepModeLbl().setText("Dalsavex Kit is heating up");
				} break; 
				// States 9, 8 and 7 fall through to one printing label.
				case 9 : /*build process*/
				case 8 : /*build process*/
				case 7 : {
					powderPane.getNotPowderPrepModeLbl().setText("Dalsavex Kit is printing");
				} break; 
				
				case 10 : {
					powderPane.getNotPowderPrepModeLbl().setText("Dalsavex Kit door is open");
				} break;
				// The only case that hides the notice; every other state leaves it visible.
				case 4 : {
					powderPane.setNotIdleVisible(false);
				} break; 
			}
		});
		
		// Opening the pane sends the command whatever the current state is, and unlike the idle
		// branch it re-requests the state even when the printer reports failure.
		powderPane.setOnPaneOpened(()->{
			ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
			if (null != cp) {
				cp.sendCommand(cp.getSpec().getCof().createGoPowderPreparationModeKit(), sig->{
					if (!((OperationSuccessful) sig).getSuccess()) {
						log.info("Opened powder prep, couldn't send Kit into powder mode");
					}
					propertyModel.quikRequestPrinterState();
				} , commandExceptionHandler);
			}
		});
		
		// Closing sends the exit command; a failure is only logged and no state is re-requested.
		powderPane.setOnPaneClosed(()->{
			ConnectedPrinterKit cp = propertyModel.getConnectedPrinter();
			if (null != cp) {
				cp.sendCommand(cp.getSpec().getCof().createExitPowderPreparationModeKit(), (sig)->{
					if (!((OperationSuccessful) sig).getSuccess()) {
						log.warn("Closed powder prep, couldn't send Kit out of powder mode");
					}
				} , commandExceptionHandler);
			}
		});
	}
	
	public PowderPaneKit getPowderPane() {
		return powderPane;
	}
	
	/**
	 * The apply-powder button sends one powder layer whose height comes from the pane's text
	 * field.
	 */
	private void initNaviBtns() {
		powderPane.getApplyPowder().setOnAction((event)->{
			ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
			if (null != pc) {
				ApplyPowderLayerKit applyPowder = pc.getSpec().getCof().createComApplyPowderLayer();
				
				try {
			    	// Parsing happens only when a printer is connected, so with no printer an
			    	// invalid height is left unchanged. Double.parseDouble trims surrounding
			    	// whitespace, so " 0.2 " gives 0.2.
			    	double z = Double.parseDouble(powderPane.getApplyPowderHeightTxtF().getText());
			    	applyPowder.setLayerheight(z);
			    		pc.sendCommand
			    		( applyPowder
			    		, (sig)->{
			    			// The assert is evaluated only when assertions are enabled; the cast
			    			// on the next line is what requires the reply type at run time.
			    			assert(sig instanceof OperationSuccessfulKit);
			    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
			    				log.warn("Printer reported unsucessful getApplyPowder btn action");
			    				// A failure reported by the printer flashes the same button that
			    				// sent the command.
			    				flashButtonRed(powderPane.getApplyPowder());
			    			}
			    			else {
			    				log.info("Printer reported successful getApplyPowder btn action");
			    			}
			    		}
			    		, commandExceptionHandler
			    		);
			    	}
			    	catch(NumberFormatException ex) {
			    		// Unparseable input resets the field to 0.15 and sends nothing.
			    		powderPane.getApplyPowderHeightTxtF().setText("0.15");
			    }
			}
		});
	}
	
	/**
	 * Eight buttons drive two platforms: the l buttons send print-platform moves and the r buttons
	 * send reservoir-platform moves. Single-letter names use the small-step field, doubled-letter
	 * names the large-step field. Down buttons negate the parsed value and up buttons keep it, and
	 * every move is relative.
	 */
	private void initBayControlBtns() {
		powderPane.getlDownBtn().setOnAction((event)->{
		    try {
		    	ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MovePrintPlatformKit movePrintPlatform = pc.getSpec().getCof().createMovePrintPlatform();
		    		movePrintPlatform.setPositioning(MovePrintPlatformKit.MovementType.RELATIVE);
		    		// The parsed text is negated, so a small step of "0.1" becomes a relative
		    		// distance of -0.1, while "-0.2" becomes +0.2 and moves the platform the other
		    		// way.
		    		movePrintPlatform.setDistance(-Double.parseDouble(powderPane.getSmallStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( movePrintPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getlDownBtn btn action");
		    				flashButtonRed(powderPane.getlDownBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getlDownBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
		    }
		    catch(NumberFormatException ex) {
		    	// Invalid small-step text is reset to 0.1 and no move is sent.
		    	powderPane.getSmallStpTxtF().setText("0.1");
		    }
		});
		
		powderPane.getlDdownBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MovePrintPlatformKit movePrintPlatform = pc.getSpec().getCof().createMovePrintPlatform();
		    		movePrintPlatform.setPositioning(MovePrintPlatformKit.MovementType.RELATIVE);
		    		// Large step: with "5" in the field the print platform moves by -5.
		    		movePrintPlatform.setDistance(-Double.parseDouble(powderPane.getLargeStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( movePrintPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getlDdownBtn btn action");
		    				flashButtonRed(powderPane.getlDdownBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getlDdownBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		// Invalid large-step text is reset to 5 and no move is sent.
	    		powderPane.getLargeStpTxtF().setText("5");
	    	}
		});
		
		powderPane.getlUpBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MovePrintPlatformKit movePrintPlatform = pc.getSpec().getCof().createMovePrintPlatform();
		    		movePrintPlatform.setPositioning(MovePrintPlatformKit.MovementType.RELATIVE);
		    		// Up buttons pass the parsed value unchanged, so "0.1" moves by +0.1.
		    		movePrintPlatform.setDistance(Double.parseDouble(powderPane.getSmallStpTxtF().getText()));
		    		pc.sendCommand
		    		( movePrintPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getlUpBtn btn action");
		    				flashButtonRed(powderPane.getlUpBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getlUpBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		powderPane.getSmallStpTxtF().setText("0.1");
	    	}
		});
		
		powderPane.getlUupBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MovePrintPlatformKit movePrintPlatform = pc.getSpec().getCof().createMovePrintPlatform();
		    		movePrintPlatform.setPositioning(MovePrintPlatformKit.MovementType.RELATIVE);
		    		movePrintPlatform.setDistance(Double.parseDouble(powderPane.getLargeStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( movePrintPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getlUupBtn btn action");
		    				flashButtonRed(powderPane.getlUupBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getlUupBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		powderPane.getLargeStpTxtF().setText("5");
	    	}
		});
		
		powderPane.getrDownBtn().setOnAction((event)->{
			try {
			    ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		// Same pattern as the print-platform buttons, but through the
		    		// reservoir-platform command.
		    		MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec().getCof().createMoveReservoirPlatform();
		    		moveReservoirPlatform.setPositioning(MoveReservoirPlatformKit.MovementType.RELATIVE);
		    		moveReservoirPlatform.setDistance(-Double.parseDouble(powderPane.getSmallStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( moveReservoirPlatform
		    		, (sig)->
		    		{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getrDownBtn btn action");
		    				flashButtonRed(powderPane.getrDownBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getrDownBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
		    }
		    catch(NumberFormatException ex) {
		    	powderPane.getSmallStpTxtF().setText("0.1");
		    }
		;});
		
		powderPane.getrDdownBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec().getCof().createMoveReservoirPlatform();
		    		moveReservoirPlatform.setPositioning(MoveReservoirPlatformKit.MovementType.RELATIVE);
		    		// Large downward reservoir step: with "5" in the field the distance is -5.
		    		moveReservoirPlatform.setDistance(-Double.parseDouble(powderPane.getLargeStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( moveReservoirPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getrDdownBtn btn action");
		    				flashButtonRed(powderPane.getrDdownBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getrDdownBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		powderPane.getLargeStpTxtF().setText("5");
	    	}
		});
		
		powderPane.getrUpBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec().getCof().createMoveReservoirPlatform();
		    		moveReservoirPlatform.setPositioning(MoveReservoirPlatformKit.MovementType.RELATIVE);
		    		moveReservoirPlatform.setDistance(Double.parseDouble(powderPane.getSmallStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( moveReservoirPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getrUpBtn btn action");
		    				flashButtonRed(powderPane.getrUpBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getrUpBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		powderPane.getSmallStpTxtF().setText("0.1");
	    	}
		});
		
		powderPane.getrUupBtn().setOnAction((event)->{
			try {
				ConnectedPrinterKit pc = propertyModel.getConnectedPrinter();
		    	if (null != pc) {
		    		MoveReservoirPlatformKit moveReservoirPlatform = pc.getSpec().getCof().createMoveReservoirPlatform();
		    		moveReservoirPlatform.setPositioning(MoveReservoirPlatformKit.MovementType.RELATIVE);
		    		// Large upward reservoir step: with "5" in the field the distance is +5.
		    		moveReservoirPlatform.setDistance(Double.parseDouble(powderPane.getLargeStpTxtF().getText()));
		    		
		    		pc.sendCommand
		    		( moveReservoirPlatform
		    		, (sig)->{
		    			assert(sig instanceof OperationSuccessfulKit);
		    			if (!((OperationSuccessfulKit) sig).getSuccess()) {
		    				log.warn("Printer reported unsucessful getrUupBtn btn action");
		    				flashButtonRed(powderPane.getrUupBtn());
		    			}
		    			else {
		    				log.info("Printer reported successful getrUupBtn btn action");
		    			}
		    		}
		    		, commandExceptionHandler
		    		);
		    	}
	    	}
	    	catch(NumberFormatException ex) {
	    		powderPane.getLargeStpTxtF().setText("5");
	    	}
		});
	}
	
	/**
	 * The flashing fields are shared by all buttons and set up lazily on the first flash.
	 */
	private boolean flashingInitialized = false;
	private final Timeline flashingTimeline = new Timeline();
	/**
	 * A red rectangle whose size is set to the flashed button on each call, so the tint covers
	 * that button.
	 */
	private final ColorInput flashingColorInput= new ColorInput(0,0,0,0, Color.rgb(255, 0, 0));
	/**
	 * Overlays the red input on the unchanged button image; the timeline fades this blend's
	 * opacity, which fades the tint.
	 */
	private final Blend flashingBlend = new Blend(BlendMode.OVERLAY,new ColorAdjust(),flashingColorInput);
	private volatile boolean flashingPlaying = false;
	/**
	 * If another flash is running, it is stopped and its finish handler is run by hand, since
	 * stopping a timeline does not fire onFinished. This clears the earlier button's effect and
	 * restores opacity before the new flash starts.
	 */
	private void flashButtonRed(Button toFlash) {
		if (!flashingInitialized) initFlashingRed();
		if (flashingPlaying) {
			flashingTimeline.stop();
			flashingTimeline.getOnFinished().handle(null);
		}
		flashingPlaying = true;
		// Size is read when the flash starts, so a button resized during the 800 ms keeps the old
		// rectangle size.
		flashingColorInput.setHeight(toFlash.getHeight());
		flashingColorInput.setWidth(toFlash.getWidth());
		toFlash.setEffect(flashingBlend);
		
		// The finish handler is replaced on each call so it clears the effect of the button being
		// flashed now.
		flashingTimeline.setOnFinished((event)->{
			toFlash.setEffect(null);
			// Opacity must go back to 1 because the only key frame animates to 0 starting from the
			// current value; without this reset a later flash would start at 0 and show no tint.
			flashingBlend.setOpacity(1f);
			flashingPlaying = false;
		});
		
		flashingTimeline.play();
	}
	/**
	 * Builds the timeline once; the flag stops further calls from adding a second key frame.
	 */
	private void initFlashingRed() {
		
		flashingTimeline.setCycleCount(1);
		flashingTimeline.setAutoReverse(false);
		KeyValue kv = new KeyValue(flashingBlend.opacityProperty(), 0);
		// With the default linear interpolation, opacity falls from 1 to 0 over 800 ms, so it is
		// about 0.5 at 400 ms.
		KeyFrame kf = new KeyFrame(Duration.millis(800), kv);
		flashingTimeline.getKeyFrames().add(kf);
		
		flashingInitialized = true;
	}
}
