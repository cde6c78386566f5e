/*
 * Drives the print-parameters pane. A toggle group picks PA12 quality, TPE flex or custom
 * settings, and the continue button hands the chosen BuildProcessorConfig to the placing
 * controller for processing. Choosing a material is checked against the printer's live target
 * temperatures, which updateLiveParams fetches synchronously into a static cache. The handler can
 * then send new targets and, once the printer confirms, set the static CurrentPrintJobKit config.
 * Custom values are validated field by field, fall back to the saved expert config and are written
 * back to XML. The printer model must be injected before paneOpened or a radio button handler
 * runs, and the navigation handlers arrive through setters.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.RegularHatching;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.printers.kit.ConnectedPrinterPropertyModelKit;
import ch.dalsavex.central.printers.kit.config.presets.KitExpertConfig;
import ch.dalsavex.central.printers.kit.config.presets.KitPA12CB_Z100;
import ch.dalsavex.central.printers.kit.config.presets.KitTPE_Z100;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.kit.commands.SetTargetTemperatures1Kit;
import ch.dalsavex.comm.kit.signals.LiveParameters1Kit;
import ch.dalsavex.comm.signals.OperationSuccessful;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParametersController {

    private final static double chamberWarmupTPE = 40.0;
    private final static double surfaceWarmupTPE = 90.0;
    private final static double chamberPrintTPE = 40.0;
    private final static double surfacePrintTPE = 96.0;

    /**
     * The PA12 surface print target (170) lies above the 130 threshold in areTempsPA12Level and
     * the TPE one (96) lies below it, so that one live value tells the two materials apart.
     */
    private final static double chamberWarmupPA12 = 140.0;
    private final static double surfaceWarmupPA12 = 150.0;
    private final static double chamberPrintPA12 = 140.0;
    private final static double surfacePrintPA12 = 170.0;

    private static final Logger log = LoggerFactory.getLogger(ParametersController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private RadioButton highQualityRBtn;

    @FXML
    private CheckBox showPreviewCkBx;

    @FXML
    private Button resetBtn;

    @FXML
    private TextField perimeterTxt;

    @FXML
    private Button backBtn;

    @FXML
    private Button continueBtn;

    @FXML
    private ScrollPane customParamScrollPane;

    @FXML
    private TextField layerHeightTxt;

    @FXML
    private RadioButton customRBtn;

    @FXML
    private TextField perimeterOffsetTxt;

    @FXML
    private TextField infillOffsetTxt;

    @FXML
    private TextField infillSpacingTxt;

    @FXML
    private HBox buildProcessorProgressBar;

    @FXML
    public RadioButton flexRBtn;

    private ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit;

    /**
     * Static presets shared by all instances. The instanceof checks in initRBfromLiveParams
     * recognise the current config by these classes.
     */
    private final static KitPA12CB_Z100 pa12conf = new KitPA12CB_Z100();
    private final static KitTPE_Z100 tpeconf = new KitTPE_Z100();
    /**
     * Static, so it holds the last live parameters answer for every instance. It keeps its old
     * value when a request is skipped or fails, and stays null until the first successful answer.
     */
    private static LiveParameters1Kit cachedLiveParams;

    private PlacingPaneControllerKit placingControllerKit;
    final ToggleGroup qualityRbGroup = new ToggleGroup();
    /**
     * The handlers start as no-ops, so back, continue and preview do nothing until the owner sets
     * them.
     */
    private EventHandler<ActionEvent> continueTabAction = (t) -> {
    };
    private EventHandler<ActionEvent> showPreviewAction = (t) -> {
    };
    private EventHandler<ActionEvent> backAction = (t) -> {
    };

    /**
     * Lets the XML load only on the first Custom selection, so text edited later survives
     * switching between options.
     */
    private boolean customParamsInitialized = false;

    @FXML
    void initialize() {
	assert highQualityRBtn != null : "fx:id=\"highQualityRBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert showPreviewCkBx != null : "fx:id=\"showPreviewCkBx\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert resetBtn != null : "fx:id=\"resetBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert perimeterTxt != null : "fx:id=\"perimeterTxt\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert backBtn != null : "fx:id=\"backBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert continueBtn != null : "fx:id=\"continueBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert customParamScrollPane != null : "fx:id=\"customParamScrollPane\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert layerHeightTxt != null : "fx:id=\"layerHeightTxt\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert customRBtn != null : "fx:id=\"customRBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert perimeterOffsetTxt != null : "fx:id=\"perimeterOffsetTxt\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert infillOffsetTxt != null : "fx:id=\"infillOffsetTxt\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert infillSpacingTxt != null : "fx:id=\"infillSpacingTxt\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
	assert buildProcessorProgressBar != null : "fx:id=\"buildProcessorProgressBar\" was not injected: check your FXML file 'ParametersFXML.fxml'.";

	// All three buttons share one group, so selecting one deselects the others, and the handlers
	// below rely on that when they reselect a button.
	highQualityRBtn.setToggleGroup(qualityRbGroup);
	customRBtn.setToggleGroup(qualityRbGroup);
	flexRBtn.setToggleGroup(qualityRbGroup);

	highQualityRBtn.setOnAction((ActionEvent e) -> {
	    customParamScrollPane.setVisible(false);
	    customParamScrollPane.setManaged(false);
	    	     	    
	     // A false result means the live surface print target is 130 or below, i.e. the Kit is set
	     // for TPE. The selection goes back to flex until the printer confirms the new targets.
	     if (!areTempsPA12Level(connectedPrinterPropertyModelKit)){
	    	 flexRBtn.setSelected(true);
	    	 log.warn( "Kit is in TPE mode but user selected PA12");
	    	 Alert alert = new Alert(AlertType.WARNING);
	    	 alert.setContentText("Make sure your Dalsavex Kit contains no Dalsavex TPE material. If you have printed with PA12 in the past you will have to remove all powder seals and order fresh ones to install.");
	    	 alert.showAndWait();
	    	 
	    	 // set temps for PA12
	    	 ConnectedPrinterKit cp = connectedPrinterPropertyModelKit.getConnectedPrinter();
	    	 SetTargetTemperatures1Kit targets = cp.getSpec().getCof().createComSetTargetTemperatures1Kit();
	     	 // The four values match the PA12 surface warmup, chamber warmup, surface print and
	     	 // chamber print constants in that order.
	     	 targets.setTargets(150.0, 140.0, 170.0, 140.0);
	     	 // The answer callback may run off the JavaFX thread, so the alert, the reselection
	     	 // and the config change go through Platform.runLater. On a failed answer or a
	     	 // transmission error, flex stays selected.
	     	 cp.sendCommand(targets, (answer) -> {
	     	 	if (answer instanceof OperationSuccessful) {
	     	 	    OperationSuccessful os = (OperationSuccessful) answer;
	     	 	    if (os.getSuccess()) {
	     	 	    	Platform.runLater(() -> {
	     	 	    		Alert alert2 = new Alert(AlertType.INFORMATION);
		     	 	        alert2.setContentText("Your Kit has been successfully initialized for Dalsavex PA12 printing");
		     	 	        alert2.showAndWait();
		     	 	        log.info("successfully switched to PA12");
		     	 	        highQualityRBtn.setSelected(true);
		     	 	        CurrentPrintJobKit.setCurrentPrintConfig(pa12conf);
	     	 	    	});
	     	 	        

	     	 	    } else {
	     	 		log.error("Couldn't set new targets");
	     	 	    }
	     	 	}
	     	 }, (transmissionException) -> {
	     	 	log.error("Could not send new live param targets, code {}", transmissionException.getErrorCode());

	     	 });
	     }   
	});

	customRBtn.setOnAction((ActionEvent e) -> {
	    if (!customParamsInitialized) {
		// The fields are filled from the saved expert config only once, so later switches back to
		// Custom keep what the user typed.
		fillCustomTextFields(KitExpertConfig.loadFromXML());
		customParamsInitialized = true;
	    }

	    customParamScrollPane.setVisible(true);
	    customParamScrollPane.setManaged(true);
	});

	resetBtn.setOnAction((ActionEvent e) -> {
	    // Refills the fields from a fresh PA12 preset rather than from the saved XML, and saves
	    // nothing until continue calls saveChanges.
	    fillCustomTextFields(new KitPA12CB_Z100());
	});

	flexRBtn.setOnAction((ActionEvent e) -> {
	    customParamScrollPane.setVisible(false);
	    customParamScrollPane.setManaged(false);
	    	     	    
	    // When the Kit is already at TPE level, nothing more happens and flex stays selected.
	    // Otherwise PA12 is reselected first, so declining either confirmation leaves the PA12
	    // selection in place.
	    if (areTempsPA12Level(connectedPrinterPropertyModelKit)){
	    	highQualityRBtn.setSelected(true);
	    	log.warn( "PA12 temp levels are present on Kit but user selects TPU printing");
	    	Alert alert = new Alert(AlertType.CONFIRMATION);
	    	alert.setContentText("Your Kit's parameters are currently configured for Dalsavex PA12 material. Are you sure you want to switch to Dalsavex TPE?");
	    	Optional<ButtonType> firstAsk = alert.showAndWait();
	    	if (firstAsk.isPresent() && firstAsk.get() == ButtonType.OK) {
	    		log.info("User answered OK first security question to switch from PA12 to TPE");
		    	Alert alert2 = new Alert(AlertType.CONFIRMATION);
		    	alert2.setContentText("If you press OK again the parameters on your Kit will be adjusted to Dalsavex TPE printing. You cannot go back to Dalsavex PA12 once press OK. Are you sure you want to continue with switching to Dalsavex TPE?");
		    	Optional<ButtonType> secondAsk = alert2.showAndWait();
		    	if (secondAsk.isPresent() && secondAsk.get() == ButtonType.OK) {
		    		log.info("User answered OK second security question to switch from PA12 to TPE");
		    		// set temps for Dalsavex TPE
		    		ConnectedPrinterKit cp = connectedPrinterPropertyModelKit.getConnectedPrinter();
		    		SetTargetTemperatures1Kit targets = cp.getSpec().getCof().createComSetTargetTemperatures1Kit();
		    		// The values equal the TPE surface warmup, chamber warmup, surface print and
		    		// chamber print constants in that order.
		    		targets.setTargets(90.0, 40.0, 96.0, 40.0);
		    		cp.sendCommand(targets, (answer) -> {
		    			if (answer instanceof OperationSuccessful) {
		    				OperationSuccessful os = (OperationSuccessful) answer;
		    				if (os.getSuccess()) {
		    					Platform.runLater(() -> {
		    						Alert alert3 = new Alert(AlertType.INFORMATION);
				    				alert3.setContentText("Your Kit has been successfully initialized for Dalsavex TPE printing");
				    				alert3.showAndWait();
				    				log.info("successfully switched to TPE");
				    				flexRBtn.setSelected(true);
							        CurrentPrintJobKit.setCurrentPrintConfig(tpeconf);
		    					});

		    				} else {
		    					log.error("Couldn't set new targets");
		    				}
		    			}
		    		}, (transmissionException) -> {
		    			log.error("Could not send new live param targets, code {}", transmissionException.getErrorCode());

		    		});

		    	}
	    		
	    	}
	    }
	});

	continueBtn.setOnAction((ActionEvent e) -> {
	    BuildProcessorConfig config = null;
	    // Exactly one button of the group is expected to be selected. Custom both validates and
	    // saves the fields, while the presets are used unchanged.
	    if (customRBtn.isSelected()) {
		config = saveChanges();
	    } else if (highQualityRBtn.isSelected()) {
		config = pa12conf;
	    } else if (flexRBtn.isSelected()) {
		config = tpeconf;
	    }

	    if (null != placingControllerKit && null != config) {
		// With no model placed, only the alert is shown and no processing starts.
		if (placingControllerKit.getPlacingPane().getPlacingWorld3D().getAllPrint3DModels().isEmpty()) {
		    Alert alert = new Alert(AlertType.INFORMATION);
		    alert.setContentText("Please add a 3D model under the tab \"1. Place\"");
		    alert.showAndWait();
		} else {
		    // The done callback is registered before processing starts, so it is in place when
		    // processing finishes and moves on to the next tab.
		    placingControllerKit.setOnProcessingPrintJobDone(() -> {
			if (null != continueTabAction) {
			    continueTabAction.handle(e);
			}
		    });
		    placingControllerKit.processPrintJob(config);
		}
	    } else {
		log.error("build processor config null");
	    }
	});

	backBtn.setOnAction((ActionEvent e) -> {
	    if (null != backAction) {
		backAction.handle(e);
	    }
	});

	showPreviewCkBx.setOnAction((ActionEvent e) -> {
	    if (null != showPreviewAction) {
		showPreviewAction.handle(e);
	    }
	});

	// The custom settings start hidden. setManaged(false) also removes their space from the
	// layout, not just their visibility.
	customParamScrollPane.setVisible(false);
	customParamScrollPane.setManaged(false);

	// A programmatic setSelected fires no ActionEvent, so this initial choice skips the
	// temperature check in the handler.
	highQualityRBtn.setSelected(true);

    }

    private void fillCustomTextFields(BuildProcessorConfig config) {
	// Each value is shown as a whole-number string, using the same units that saveChanges parses
	// back.
	layerHeightTxt.setText(Integer.toString(config.getLayerThickness()));
	// The field shows the number of boundary offsets, and perimeterOffsetTxt shows the offset a
	// KitExpertConfig keeps even for 0 boundaries, or else the first one. The infill strategy must
	// be a RegularHatching for the cast below.
	perimeterTxt.setText(Integer.toString(config.getBoundaryStrategy().getBoundaryOffsets().length));
	perimeterOffsetTxt.setText(Integer.toString(config instanceof KitExpertConfig ? ((KitExpertConfig) config).getBoundaryOffset()
		: config.getBoundaryStrategy().getBoundaryOffsets()[0]));
	infillOffsetTxt.setText(Integer.toString(config.getInfillStrategy().getInfillOffset()));
	RegularHatching rh = (RegularHatching) config.getInfillStrategy();
	infillSpacingTxt.setText(Integer.toString(rh.getHatchingSpacing()));
    }

    public CheckBox getShowPreviewCkBx() {
	return showPreviewCkBx;
    }

    public void setContinueTabAction(EventHandler<ActionEvent> e) {
	this.continueTabAction = e;
    }

    public void setShowPrevieCkBxAction(EventHandler<ActionEvent> e) {
	this.showPreviewAction = e;
    }

    public void setPlacingPaneController(PlacingPaneControllerKit placingPaneControllerKit) {
	this.placingControllerKit = placingPaneControllerKit;
    }

    public void setBackAction(EventHandler<ActionEvent> e) {
	this.backAction = e;
    }

    /**
     * Each field is parsed and range-checked on its own. An empty, non-numeric or out-of-range
     * entry is replaced by the value from the saved expert config, and that value is written back
     * into the field so the user sees what was used. The accepted values then build a new config,
     * which is saved.
     */
    public KitExpertConfig saveChanges() {
	KitExpertConfig keconfig = KitExpertConfig.loadFromXML();
	Integer nrBoundaries = null;
	Integer boundaryOffset = null;
	Integer hatchingSpacing = null;
	Integer layerThickness = null;
	Integer infillOffset = null;
	boolean layerHeightOK = false;
	try {
	    layerThickness = Integer.parseInt(layerHeightTxt.getText());
	    // Accepts 11 to 500. For example, "10" fails and "500" passes, while "abc" throws, leaving
	    // the flag false so the saved value is used.
	    layerHeightOK = (layerThickness > 10 && layerThickness < 501) ? true : false;
	} catch (NumberFormatException e) {
	}

	if (!layerHeightOK) {
	    layerThickness = keconfig.getLayerThickness();
	    layerHeightTxt.setText(layerThickness.toString());
	}

	boolean nrBoundariesOK = false;
	try {
	    nrBoundaries = Integer.parseInt(perimeterTxt.getText());
	    // Zero is allowed here (no boundaries), which is why the boundary offset is read
	    // separately and not from the offsets array.
	    nrBoundariesOK = (nrBoundaries >= 0 && nrBoundaries < 11) ? true : false;
	} catch (NumberFormatException e) {
	}

	if (!nrBoundariesOK) {
	    nrBoundaries = keconfig.getBoundaryStrategy().getBoundaryOffsets().length;
	    perimeterTxt.setText(nrBoundaries.toString());
	}

	boolean boundaryOffsetOK = false;
	try {
	    boundaryOffset = Integer.parseInt(perimeterOffsetTxt.getText());
	    boundaryOffsetOK = (boundaryOffset > 0 && boundaryOffset < 1001) ? true : false;
	} catch (NumberFormatException e) {
	}
	if (!boundaryOffsetOK) {
	    // The fallback takes the saved offset, which is kept even for 0 boundaries.
	    boundaryOffset = keconfig.getBoundaryOffset();
	    perimeterOffsetTxt.setText(boundaryOffset.toString());
	}

	boolean infillPerimeterOffsetOK = false;
	try {
	    infillOffset = Integer.parseInt(infillOffsetTxt.getText());
	    infillPerimeterOffsetOK = (infillOffset > 0 && infillOffset < 1001) ? true : false;
	} catch (NumberFormatException e) {
	}
	if (!infillPerimeterOffsetOK) {
	    infillOffset = keconfig.getInfillStrategy().getInfillOffset();
	    infillOffsetTxt.setText(infillOffset.toString());
	}

	boolean infillSpacingOK = false;
	try {
	    hatchingSpacing = Integer.parseInt(infillSpacingTxt.getText());
	    // Accepts 1 to 5000. Both offsets above accept 1 to 1000.
	    infillSpacingOK = (hatchingSpacing > 0 && hatchingSpacing < 5001) ? true : false;
	} catch (NumberFormatException e) {
	}

	if (!infillSpacingOK) {
	    hatchingSpacing = keconfig.getInfillStrategy().getHatchingSpacing();
	    infillSpacingTxt.setText(hatchingSpacing.toString());
	}

	KitExpertConfig custom = new KitExpertConfig(layerThickness, nrBoundaries, boundaryOffset, infillOffset, hatchingSpacing);
	// kept for the next start
	custom.saveToXML();
	return custom;
    }

    /**
     * Does nothing but log when the model reports no connection. In that case the radio selection
     * and the current config stay as they were.
     */
    public void paneOpened() {
	if (!connectedPrinterPropertyModelKit.connectedProperty().get()) {
	    log.error("Printer is not connected according to property model");
	    return;
	}
	// connect to live params
	initRBfromLiveParams();
    }

    /**
     * Sets the current config from the live temperatures first, then makes the radio selection
     * match it.
     */
    private void initRBfromLiveParams() {
	inferCurrentPrintConfigFromLiveParams(connectedPrinterPropertyModelKit);

	if (customRBtn.isSelected()) {
	    // While Custom is selected, the radio selection is left as it is.
	} else if (CurrentPrintJobKit.currentPrintConfigProperty().get() instanceof KitPA12CB_Z100) {
	    highQualityRBtn.setSelected(true);
	} else if (CurrentPrintJobKit.currentPrintConfigProperty().get() instanceof KitTPE_Z100) {
	    flexRBtn.setSelected(true);
	}

    }

    /**
     * Public and static, so other code can set CurrentPrintJobKit's config from the printer
     * without this pane. It blocks on the live parameters request just like the radio handlers do.
     */
    public static void inferCurrentPrintConfigFromLiveParams(
	    ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit) {
	if (areTempsPA12Level(connectedPrinterPropertyModelKit)) {
	    CurrentPrintJobKit.setCurrentPrintConfig(pa12conf);
	} else {
	    CurrentPrintJobKit.setCurrentPrintConfig(tpeconf);
	}
    }

    /**
     * Refreshes the cache first, then compares the surface print target with 130. For example, 170
     * gives true (PA12) and 96 gives false (TPE).
     */
    private static boolean areTempsPA12Level(ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit){
    	updateLiveParams(connectedPrinterPropertyModelKit);
    	if (null == cachedLiveParams) {
    	    log.error("live params are null");
    	}
    	// without live params PA12 is assumed
    	return null != cachedLiveParams ? cachedLiveParams.getSurfacePrintTarget() > 130.0 : true;	
    }
    
    /**
     * Blocks the calling thread until the printer answers or the transmission fails. The main pane
     * is disabled in the meantime, and both callbacks re-enable it. When the printer is not
     * connected, nothing is sent and the cache keeps its previous value.
     */
    private static void updateLiveParams(ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit) {
	if (!connectedPrinterPropertyModelKit.connectedProperty().get()) {
	    log.error("printer is not connected");
	    return;
	}

	MainPane mainPane = MainPane.getDefault();
	// Disabled before the request is sent so no input reaches the window while it waits. The
	// callbacks re-enable it through runLater because they may run off the JavaFX thread.
	mainPane.disable(true);

	final ConnectedPrinterKit cp = connectedPrinterPropertyModelKit.getConnectedPrinter();
	// taken here and released by the answer callbacks, so the acquire below waits for the answer
	Semaphore block = new Semaphore(1);
	block.tryAcquire();
	cp.sendCommand(cp.getSpec().getCof().createComRequestLiveParameters1(), (answer) -> {
	    if (answer instanceof LiveParameters1Kit) {
		cachedLiveParams = (LiveParameters1Kit) answer;
		log.info("live params: chamber warmup {}, chamber print {}, surface warmup {}, surface print{}",
			cachedLiveParams.getChamberWarmupTarget(), cachedLiveParams.getChamberPrintTarget(),
			cachedLiveParams.getSurfaceWarmupTarget(), cachedLiveParams.getSurfacePrintTarget());

	    } else {
		log.error("Got wrong signal on requesting live parameters");
	    }
	    Platform.runLater(() -> MainPane.getDefault().disable(false));
	    block.release();
	}, (transmissionException) ->

	{
	    log.error("Couldn't get live parameters, transmission error {}", transmissionException.getErrorCode());
	    Platform.runLater(() -> MainPane.getDefault().disable(false));
	    block.release();
	});

	try {
	    // Returns once either callback has released the permit. If interrupted, it goes on with
	    // whatever is in the cache.
	    block.acquire();
	} catch (InterruptedException e) {
	    log.warn("interrupted waiting on live params");
	}

    }

    public void setConnectedPrinterPropertyModelKit(
	    ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit) {
	this.connectedPrinterPropertyModelKit = connectedPrinterPropertyModelKit;
    }

}
