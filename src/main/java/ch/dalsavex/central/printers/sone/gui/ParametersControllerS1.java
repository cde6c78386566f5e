/*
 * Drives the printer's print-parameters pane. The user picks the PA12 preset, the TPE preset or,
 * when configuration allows it, a custom research configuration, and Continue hands the chosen
 * BuildProcessorConfig to the placing controller for processing. Picking a preset first reads the
 * printer's live temperature targets through a blocking request whose answer is cached in a static
 * field, and it may send new targets after warning dialogs; replies come back in callbacks that
 * return to the FX thread through Platform.runLater. The custom form is built in code during
 * initialize, filled by populateGuiConfig from a serialized file or the PA12 preset, and read back
 * and saved by saveConfig.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.config.BoundaryStrategy;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.config.InfillStrategy;
import ch.dalsavex.build.api.config.RegularHatching;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;
import ch.dalsavex.central.printers.sone.config.custom.BoundaryCustomS1;
import ch.dalsavex.central.printers.sone.config.custom.Hatch2x90S1;
import ch.dalsavex.central.printers.sone.config.custom.Hatch4x90S1;
import ch.dalsavex.central.printers.sone.config.custom.HatchCustomS1;
import ch.dalsavex.central.printers.sone.config.custom.S1ResearchConfig;
import ch.dalsavex.central.printers.sone.config.presets.S1PA12CB_Z100;
import ch.dalsavex.central.printers.sone.config.presets.S1TPE_Z100;
import ch.dalsavex.comm.signals.OperationSuccessful;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.commands.SetTargetTemperatures1Kit;
import ch.dalsavex.comm.sone.signals.LiveParameters1Kit;
import ch.dalsavex.tools.file.OsFileTools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParametersControllerS1 {

	/**
	 * Targets sent when switching to TPE. The surface print target of 96 is below the 130
	 * threshold in areTempsPA12Level, so after this switch the printer reads as TPE level.
	 */
	private static final double chamberWarmupTPE = 40, surfaceWarmupTPE = 90, chamberPrintTPE = 40,
			surfacePrintTPE = 96;
	/**
	 * Targets sent when switching back to PA12. The surface print target of 170 is above 130, so
	 * after this switch the printer reads as PA12 level.
	 */
	private static final double chamberWarmupPA12 = 140, surfaceWarmupPA12 = 150, chamberPrintPA12 = 140,
			surfacePrintPA12 = 170;

	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private RadioButton highQualityRBtn;

	@FXML
	private RadioButton flexRBtn;

	@FXML
	private CheckBox showPreviewCkBx;

	@FXML
	private Button backBtn;

	@FXML
	private Button continueBtn;

	@FXML
	private ScrollPane customParamScrollPane;

	@FXML
	private RadioButton customRBtn;

	@FXML
	private HBox buildProcessorProgressBar;

	@FXML
	private VBox customparamBox;

	@FXML
	private GridPane qualitySliderGrid;

	/**
	 * Controls of the custom-parameter form. They are created in code inside initialize rather
	 * than injected, so they are null until initialize has run.
	 */
	private TextField layerThicknessTF;
	private TextField maxNumEmptyLayers;
	private TextField boundaryOffsetsTF;
	private RadioButton hatch4x90Rb;
	private RadioButton hatch2x90Rb;
	private RadioButton hatchCustomRb;
	private TextField hatchingOffsetTF;
	private TextField hatchingSpacingTF;
	private TextField hatchingAnglesTF;
	private VBox hatchingCustomBox;
	private CheckBox enableScalingCbx;
	private TextField sxTF;
	private TextField syTF;
	private TextField szTF;
	private VBox scalingHB;
	private RadioButton allInfillFirst;
	private RadioButton allBoundariesFirst;
	private RadioButton crossSectionsFused;
	private RadioButton crossSectionsIndividually;
	private Button resetConfigBtn;
	/**
	 * Multi-pass instruction as JSON text for an int[][]. saveConfig parses it with Gson and
	 * populateGuiConfig writes it back with Gson.
	 */
	private TextFieldLimited hatchingMultipassTF;
	private CheckBox hatchingMultipassAlternateCbx;
	private CheckBox hatchingDrawOffsetCbx;
	private CheckBox boundaryDrawOriginalCbx;
	private RadioButton boundaryOuterMostFirstRb;
	private RadioButton boundaryInnerMostFirstRb;
	private CheckBox hatchingAlternate;
	private TextField minimumVectorLengthTF;
	private CheckBox enforceMinimumVectorLengthCbx;

	/**
	 * Shared by all instances and static callers. Only a LiveParameters1Kit answer overwrites it,
	 * so after a failed or wrong-typed reply the previous value stays; it is null until the first
	 * successful request.
	 */
	private static LiveParameters1Kit cachedLiveParams;

	/**
	 * The single preset instances handed both to CurrentPrintJobS1 and to processPrintJob.
	 * initRBfromLiveParams recognizes them by type, not by identity.
	 */
	private static final S1PA12CB_Z100 pa12conf = new S1PA12CB_Z100();
	private static final S1TPE_Z100 tpeconf = new S1TPE_Z100();
	private ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1;

	/**
	 * PA12 preset used as the custom form's fallback when no saved file can be read, and as the
	 * values restored by Reset.
	 */
	private final BuildProcessorConfig initConfig = new S1PA12CB_Z100();

	/**
	 * Appended directly to OsFileTools.getConfigPath64(); no separator is added here, for both
	 * reading and writing.
	 */
	private static final String FILENAME = "s1resarch16.ser";

	private static final Gson gson = new Gson();
	private static final Logger log = LoggerFactory.getLogger(ParametersControllerS1.class);

	private PlacingPaneControllerS1 placingControllerS1;

	/**
	 * Groups the three quality choices so that only one is selected at a time.
	 */
	final ToggleGroup qualityRbGroup = new ToggleGroup();

	/**
	 * Default no-op handlers let the buttons work before a setter is called. The setters accept
	 * null, which is why each use is null-checked.
	 */
	private EventHandler<ActionEvent> continueTabAction = e -> {
	};
	private EventHandler<ActionEvent> showPreviewAction = e -> {
	};
	private EventHandler<ActionEvent> backAction = e -> {
	};

	private boolean customParamsInitialized = false;

	@FXML
	void initialize() {
		// These checks run only when the JVM has assertions enabled; otherwise a missing injection
		// surfaces later as a NullPointerException.
		assert highQualityRBtn != null
				: "fx:id=\"highQualityRBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert showPreviewCkBx != null
				: "fx:id=\"showPreviewCkBx\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert backBtn != null : "fx:id=\"backBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert continueBtn != null
				: "fx:id=\"continueBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert customParamScrollPane != null
				: "fx:id=\"customParamScrollPane\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert customRBtn != null
				: "fx:id=\"customRBtn\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert buildProcessorProgressBar != null
				: "fx:id=\"buildProcessorProgressBar\" was not injected: check your FXML file 'ParametersFXML.fxml'.";
		assert customparamBox != null
				: "fx:id=\"customparamBox\" was not injected: check your FXML file 'ParametersFXML.fxml'.";

		// Grouping radio buttons of the PrintParametersQuality-options together,
		// such
		// that only one is selected at a time
		highQualityRBtn.setToggleGroup(qualityRbGroup);
		customRBtn.setToggleGroup(qualityRbGroup);
		flexRBtn.setToggleGroup(qualityRbGroup);

		MainPane.getDefault();

		// Builds the custom form. Its text fields stay empty until loadConfig or Reset fills them.
		layerThicknessTF = new TextFieldLimited();
		maxNumEmptyLayers = new TextFieldLimited();
		boundaryOffsetsTF = new TextFieldLimited();
		boundaryDrawOriginalCbx = new CheckBox("Draw original STL boundary");
		boundaryOuterMostFirstRb = new RadioButton("Draw outermost boundary offset first    ");
		boundaryInnerMostFirstRb = new RadioButton("Draw innermost boundary offset first    ");
		ToggleGroup boundaryDrawingGroup = new ToggleGroup();
		boundaryOuterMostFirstRb.setToggleGroup(boundaryDrawingGroup);
		boundaryInnerMostFirstRb.setToggleGroup(boundaryDrawingGroup);

		hatch4x90Rb = new RadioButton("Hatch4x90    ");
		hatch2x90Rb = new RadioButton("Hatch2x90    ");
		hatchCustomRb = new RadioButton("Custom Hatching    ");

		hatchingOffsetTF = new TextFieldLimited();
		hatchingDrawOffsetCbx = new CheckBox("Draw hatching boundary offset");

		hatchingSpacingTF = new TextFieldLimited();
		hatchingAlternate = new CheckBox("Alternate hatching lines direction");
		hatchingAnglesTF = new TextFieldLimited();
		hatchingMultipassAlternateCbx = new CheckBox("Alternate multi pass scanning direction");
		hatchingMultipassTF = new TextFieldLimited();

		// Holds only the fields that HatchCustomS1 needs. It is shown just while custom hatching
		// is selected, here and in populateGuiConfig.
		hatchingCustomBox = new VBox(hatchingAlternate, new HBox(hatchingAnglesTF, new Label("Hatching Angles [rad]")),
				new HBox(hatchingMultipassTF, new Label("Multi pass configuration")), hatchingMultipassAlternateCbx);

		enableScalingCbx = new CheckBox("Enable scaling");
		sxTF = new TextFieldLimited();
		syTF = new TextFieldLimited();
		szTF = new TextFieldLimited();
		scalingHB = new VBox(new HBox(sxTF, new Label(" x ")), new HBox(syTF, new Label(" y ")),
				new HBox(szTF, new Label(" z ")));
		// Setting managed to false as well keeps the hidden box from taking layout space, until
		// the scaling checkbox turns both back on.
		scalingHB.setVisible(false);
		scalingHB.setManaged(false);

		allInfillFirst = new RadioButton("Hatching first then Boundaries");
		allBoundariesFirst = new RadioButton("Boundaries first then Hatching");
		crossSectionsFused = new RadioButton("Cross Sections Fused");
		crossSectionsIndividually = new RadioButton("Cross Sections Individually");
		resetConfigBtn = new Button("Reset");

		// Each of the two fixed hatch patterns hides the custom hatching fields, and the custom
		// choice shows them. The offset and spacing fields stay visible in all three cases.
		hatch4x90Rb.setOnAction((ev) -> {
			hatchingCustomBox.setVisible(false);
			hatchingCustomBox.setManaged(false);
		});

		hatch2x90Rb.setOnAction((ev) -> {
			hatchingCustomBox.setVisible(false);
			hatchingCustomBox.setManaged(false);
		});

		hatchCustomRb.setOnAction((ev) -> {
			hatchingCustomBox.setVisible(true);
			hatchingCustomBox.setManaged(true);
		});

		enableScalingCbx.setOnAction((e) -> {
			scalingHB.setVisible(enableScalingCbx.isSelected());
			scalingHB.setManaged(enableScalingCbx.isSelected());
		});

		// No hatching option is selected by default. If none is selected, saveConfig falls into
		// its last branch and builds custom hatching.
		final ToggleGroup hatchingGroup = new ToggleGroup();
		hatch2x90Rb.setToggleGroup(hatchingGroup);
		hatch4x90Rb.setToggleGroup(hatchingGroup);
		hatchCustomRb.setToggleGroup(hatchingGroup);
		hatchingCustomBox.setVisible(false);
		hatchingCustomBox.setManaged(false);

		final ToggleGroup drawingGroup = new ToggleGroup();
		allInfillFirst.setToggleGroup(drawingGroup);
		allBoundariesFirst.setToggleGroup(drawingGroup);
		// Defaults for the drawing-order groups. populateGuiConfig replaces them from the loaded
		// config.
		allBoundariesFirst.setSelected(true);

		final ToggleGroup crossSectionDrawingGroup = new ToggleGroup();
		crossSectionsFused.setToggleGroup(crossSectionDrawingGroup);
		crossSectionsIndividually.setToggleGroup(crossSectionDrawingGroup);
		crossSectionsFused.setSelected(true);

		// Initial minimum vector length with enforcement on. A loaded config or Reset overwrites
		// both.
		minimumVectorLengthTF = new TextField("25");
		enforceMinimumVectorLengthCbx = new CheckBox("Enforce minimum vector length");
		enforceMinimumVectorLengthCbx.setSelected(true);

		HBox minimumVectorLengthBox = new HBox(minimumVectorLengthTF, new Label("Minimum Vector Length [um]"));
		// Only visibility is bound, not managed, so the hidden row still takes up its space in the
		// layout.
		minimumVectorLengthBox.visibleProperty().bind(enforceMinimumVectorLengthCbx.selectedProperty());

		// Replaces any children defined in the FXML with the form built above, in display order.
		customparamBox.getChildren().clear();
		customparamBox.getChildren().addAll(new Label("> LAYER "),
				new HBox(layerThicknessTF, new Label("Layer Thickness [um]")),
				new HBox(maxNumEmptyLayers, new Label("Max. number of empty layers")), new Label(""),
				new Label("> BOUNDARY"),
				new HBox(boundaryOffsetsTF, new Label("Boundary Offsets (Array [um]) ")),
				boundaryDrawOriginalCbx,
				enforceMinimumVectorLengthCbx,
				minimumVectorLengthBox,
				new Label("Boundary drawing seqence"),
				boundaryOuterMostFirstRb,
				boundaryInnerMostFirstRb, new Label(""), new Label("> HATCHING "),
				new HBox(hatch2x90Rb, hatch4x90Rb, hatchCustomRb),
				new HBox(hatchingOffsetTF, new Label("Hatching Offset [um]")),
				hatchingDrawOffsetCbx, new HBox(hatchingSpacingTF, new Label("Hatching Spacing [um]")),
				hatchingCustomBox, new Label(""), new Label("> DRAWING SEQUENCE "), new Label("Boundaries vs. Infill"),
				allInfillFirst, allBoundariesFirst, new Label("Cross Section drawing"),
				crossSectionsFused, crossSectionsIndividually, new Label(""), new Label("> POSTPROCESSING "),
				enableScalingCbx, scalingHB, resetConfigBtn);
		customparamBox.getChildren().addAll(new Node[0]);

		// A missing key counts as false, which hides the Custom option and removes it from the
		// layout.
		final boolean customVisible = ConfigManager.getConfig().containsKey("printparameters.allowCustomParameters")
				&& ConfigManager.getConfig().getBoolean("printparameters.allowCustomParameters");
		customRBtn.setVisible(customVisible);
		customRBtn.setManaged(customVisible);

		// Reset refills the form from the PA12 preset, not from the saved file. Nothing is saved
		// until Continue.
		resetConfigBtn.setOnAction(ev -> populateGuiConfig(initConfig));

		// defines the action that is executed if the radio button for Quality:
		// High Quality is clicked
		highQualityRBtn.setOnAction(ev -> {
			customParamScrollPane.setVisible(false);
			customParamScrollPane.setManaged(false);
			qualitySliderGrid.setVisible(true);
			if (!areTempsPA12Level(connectedPrinterPropertyModelS1)) {
				log.warn("S1 is in TPE mode but user selected PA12");
				if ((ConfigManager.getConfig().containsKey("printparameters.allowPA12switchback")
						&& ConfigManager.getConfig().getBoolean("printparameters.allowPA12switchback"))
						|| (ConfigManager.getConfig().containsKey("printparameters.allowCustomParameters")
								&& ConfigManager.getConfig().getBoolean("printparameters.allowCustomParameters"))) {
					// The selection stays on TPE until the printer confirms the PA12 targets.
					flexRBtn.setSelected(true);
					final Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.setContentText("Make sure your Dalsavex S1 contains no Dalsavex TPE");
					alert.showAndWait();
					// allow use this functionality only if warning was shown
					final ConnectedPrinterS1 cp = connectedPrinterPropertyModelS1.getConnectedPrinter();
					// The command comes from the printer's spec factory. setTargets takes surface
					// warmup, chamber warmup, surface print, chamber print, in the same order the
					// constants are passed.
					final SetTargetTemperatures1Kit targets = cp.getSpec().getCof().createComSetTargetTemperatures1Kit();
					targets.setTargets(surfaceWarmupPA12, chamberWarmupPA12, surfacePrintPA12, chamberPrintPA12);
					// The answer callback changes the UI only for a successful
					// OperationSuccessful, through runLater. A failed result only logs, and any
					// other signal type is ignored, so the selection stays on TPE.
					cp.sendCommand(targets, answer -> {
						if (answer instanceof OperationSuccessful) {
							OperationSuccessful os = (OperationSuccessful) answer;
							if (os.getSuccess()) {
								Platform.runLater(() -> {
									Alert alert2 = new Alert(Alert.AlertType.INFORMATION);
									alert2.setContentText(
											"Your S1 has been successfully initialized for Dalsavex PA12 printing");
									alert2.showAndWait();
									log.info("successfully switched to PA12");
									// setSelected on a RadioButton does not fire its action event,
									// so this does not start the temperature check again.
									highQualityRBtn.setSelected(true);
									CurrentPrintJobS1.setCurrentPrintConfig(pa12conf);
								});
							} else {
								log.error("Couldn't set new targets");
							}
						}
					}, transmissionException -> {
						log.error("Could not send new live param targets, code {}",
								transmissionException.getErrorCode());
					});
				} else {
					// S1 is in TPE mode and switching back to PA12 is not allowed
					flexRBtn.setSelected(true);
					// Reached when neither config flag allows switching back. No command is sent
					// and the selection remains on TPE.
					final Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.setContentText(
							"Your S1's parameters are currently configured for Dalsavex TPE printing. Switching back to Dalsavex PA12 will damage your printer. Please contact support if you still want to switch back.");
					alert.showAndWait();
				}
			}
		});

		// Runs the reverse check. If the printer is at PA12 level, the PA12 option is reselected
		// at once, so cancelling either confirmation leaves PA12 in place. The TPE option is
		// selected only after the printer confirms the new targets. If the printer is already at
		// TPE level, the slider grid is simply hidden.
		flexRBtn.setOnAction(ev -> {
			customParamScrollPane.setVisible(false);
			customParamScrollPane.setManaged(false);
			qualitySliderGrid.setVisible(false);
			if (areTempsPA12Level(connectedPrinterPropertyModelS1)) {
				highQualityRBtn.setSelected(true); // switch back to PA12 RB
				log.warn("PA12 temp levels are present on S1 but user selects TPU printing");
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setContentText(
						"Your S1's parameters are currently configured for Dalsavex PA12 material. Are you sure you want to switch to Dalsavex TPE?");
				// An empty Optional means the dialog was closed without a button. Like Cancel, it
				// ends the switch here.
				final Optional<ButtonType> firstAsk = alert.showAndWait();
				if (firstAsk.isPresent() && firstAsk.get() == ButtonType.OK) {
					log.info("User answered OK first security question to switch from PA12 to TPE");
					// user pressed OK
					Alert alert2 = new Alert(Alert.AlertType.CONFIRMATION);
					alert2.setContentText(
							"If you press OK again the parameters on your S1 will be adjusted to Dalsavex TPE printing. You cannot go back to Dalsavex PA12 once press OK. Are you sure you want to continue with switching to Dalsavex TPE?");
					final Optional<ButtonType> secondAsk = alert2.showAndWait();
					if (secondAsk.isPresent() && secondAsk.get() == ButtonType.OK) {
						log.info("User answered OK second security question to switch from PA12 to TPE");
						final ConnectedPrinterS1 cp = connectedPrinterPropertyModelS1.getConnectedPrinter();
						final SetTargetTemperatures1Kit targets = cp.getSpec().getCof()
								.createComSetTargetTemperatures1Kit();
						targets.setTargets(surfaceWarmupTPE, chamberWarmupTPE, surfacePrintTPE, chamberPrintTPE);
						// Same reply handling as the PA12 switch: only a successful
						// OperationSuccessful updates the selection and the current print config
						// on the FX thread.
						cp.sendCommand(targets, answer -> {
							if (answer instanceof OperationSuccessful) {
								OperationSuccessful os = (OperationSuccessful) answer;
								if (os.getSuccess()) {
									Platform.runLater(() -> {
										Alert alert3 = new Alert(Alert.AlertType.INFORMATION);
										alert3.setContentText(
												"Your S1 has been successfully initialized for Dalsavex TPE printing");
										alert3.showAndWait();
										log.info("successfully switched to TPE");
										flexRBtn.setSelected(true);
										CurrentPrintJobS1.setCurrentPrintConfig(tpeconf);
									});
								} else {
									log.error("Couldn't set new targets");
								}
							}
						}, transmissionException -> {
							log.error("Could not send new live param targets, code {}",
									transmissionException.getErrorCode());
						});
					}
				}
			}
		});

		// Reloads the saved file, or the PA12 preset, every time Custom is chosen, so any unsaved
		// edits in the form are replaced.
		customRBtn.setOnAction(ev -> {
			loadConfig();
			customParamScrollPane.setVisible(true);
			customParamScrollPane.setManaged(true);
			qualitySliderGrid.setVisible(false);
		});

		// Chooses the config from the selected quality option. The custom path parses the form and
		// also writes it to disk. If parsing fails, saveConfig returns null and the same "config
		// null" log line is written as when no placing controller is set.
		continueBtn.setOnAction((e) -> {
			BuildProcessorConfig config = null;

			if (customRBtn.isSelected()) {
				config = saveConfig();
			} else if (highQualityRBtn.isSelected()) {
				config = pa12conf;
			} else if (flexRBtn.isSelected()) {
				config = tpeconf;
			}

			if (null != placingControllerS1 && null != config) {
				// Processing is started only when at least one model is placed; otherwise the user
				// is sent back to the placing tab.
				if (placingControllerS1.getPlacingPane().getPlacingWorld3D().getAllPrint3DModels().isEmpty()) {
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.setContentText("Please add a 3D model under the tab \"1. Place\"");
					alert.showAndWait();
				} else {
					// The completion callback is registered before processing starts, so it is in
					// place when processing ends. It forwards the original Continue event to the
					// tab-switch handler.
					placingControllerS1.setOnProcessingPrintJobDone(() -> {
						if (null != continueTabAction)
							continueTabAction.handle(e);
					});
					placingControllerS1.processPrintJob(config);
				}
			} else {
				log.error("build processor config null");
			}
		});

		backBtn.setOnAction((e) -> {
			if (null != backAction) {
				backAction.handle(e);
			}
		});

		showPreviewCkBx.setOnAction((e) -> {
			if (null != showPreviewAction) {
				showPreviewAction.handle(e);
			}
		});

		// Sets the initial state without firing the PA12 action, so loading the pane does not
		// query the printer; paneOpened does that.
		customParamScrollPane.setVisible(false);
		customParamScrollPane.setManaged(false);
		highQualityRBtn.setSelected(true);
	}

	/**
	 * Needs the property model to be set. When the printer is disconnected it returns early and
	 * leaves the selection and current print config as they are.
	 */
	public void paneOpened() {
		if (!connectedPrinterPropertyModelS1.connectedProperty().get()) {
			log.error("Printer is not connected according to property model");
			return;
		}
		initRBfromLiveParams();
	}

	/**
	 * Disables the main pane, requests live parameters, and blocks the calling thread until one of
	 * the two callbacks releases the semaphore. Each callback re-enables the pane through
	 * runLater.
	 */
	private static void updateLiveParams(ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1) {
		if (!connectedPrinterPropertyModelS1.connectedProperty().get()) {
			log.error("printer is not connected");
			return;
		}
		final MainPane mainPane = MainPane.getDefault();
		mainPane.disable(true);
		final ConnectedPrinterS1 cp = connectedPrinterPropertyModelS1.getConnectedPrinter();
		// blocks the caller until the printer has answered the live parameter request
		Semaphore block = new Semaphore(1);
		block.tryAcquire();
		cp.sendCommand(cp.getSpec().getCof().createComRequestLiveParameters1(), answer -> {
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
		}, transmissionException -> {
			log.error("Couldn't get live parameters, transmission error {}", transmissionException.getErrorCode());
			Platform.runLater(() -> MainPane.getDefault().disable(false));
			block.release();
		});
		// If interrupted, the method returns without the answer, and cachedLiveParams keeps
		// whatever value it had before.
		try {
			block.acquire();
		} catch (InterruptedException e) {
			log.warn("interrupted waiting on live params");
		}
	}

	/**
	 * Refreshes the cache, then compares the surface print target with 130. For example, 170 gives
	 * true (PA12) and 96 gives false (TPE). With no cached answer, or a disconnected printer that
	 * skips the refresh, the previous value decides, and a null cache counts as PA12.
	 */
	private static boolean areTempsPA12Level(ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1) {
		updateLiveParams(connectedPrinterPropertyModelS1);
		if (null == cachedLiveParams) {
			log.error("live params are null");
		}
		return (null == cachedLiveParams) ? true : (cachedLiveParams.getSurfacePrintTarget() > 130);
	}

	/**
	 * Sets the global current print config to the PA12 or TPE preset from the printer's live
	 * targets. Like areTempsPA12Level, it blocks while the request is pending.
	 */
	public static void inferCurrentPrintConfigFromLiveParams(
			ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1) {
		if (areTempsPA12Level(connectedPrinterPropertyModelS1))
			CurrentPrintJobS1.setCurrentPrintConfig(pa12conf);
		else
			CurrentPrintJobS1.setCurrentPrintConfig(tpeconf);
	}

	/**
	 * Always updates the current print config from the printer, but changes the radio selection
	 * only while Custom is not selected.
	 */
	private void initRBfromLiveParams() {
		inferCurrentPrintConfigFromLiveParams(connectedPrinterPropertyModelS1);
		if (customRBtn.isSelected()) {
			// While Custom is selected, the selection is left unchanged.
		} else if (CurrentPrintJobS1.currentPrintConfigProperty().get() instanceof S1PA12CB_Z100) {
			highQualityRBtn.setSelected(true);
		} else if (CurrentPrintJobS1.currentPrintConfigProperty().get() instanceof S1TPE_Z100) {
			flexRBtn.setSelected(true);
		}
	}

	public void paneClosed() {
	}

	public void setConnectedPrinterPropertyModelS1(ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1) {
		this.connectedPrinterPropertyModelS1 = connectedPrinterPropertyModelS1;
	}

	/**
	 * Builds an S1ResearchConfig from the form. Non-integer text in any Integer.valueOf field
	 * throws NumberFormatException, and malformed JSON throws JsonSyntaxException. Both are shown
	 * in an error dialog, and the method returns null without saving.
	 */
	private BuildProcessorConfig saveConfig() {
		BuildProcessorConfig config = null;
		try {

			final InfillStrategy hatching;
			// The two fixed patterns take only offset, draw-offset and spacing. Every other case
			// also parses angles as float[] and the multi-pass instruction as int[][] from JSON.
			if (hatch4x90Rb.isSelected()) {
				hatching = new Hatch4x90S1(Integer.valueOf(hatchingOffsetTF.getText()), hatchingDrawOffsetCbx.isSelected(),
						Integer.valueOf(hatchingSpacingTF.getText()));
			} else if (hatch2x90Rb.isSelected()) {
				hatching = new Hatch2x90S1(Integer.valueOf(hatchingOffsetTF.getText()), hatchingDrawOffsetCbx.isSelected(),
						Integer.valueOf(hatchingSpacingTF.getText()));
			} else {
				hatching = new HatchCustomS1(Integer.valueOf(hatchingOffsetTF.getText()),
						hatchingDrawOffsetCbx.isSelected(), Integer.valueOf(hatchingSpacingTF.getText()),
						gson.fromJson(hatchingAnglesTF.getText(), float[].class),
						hatchingMultipassAlternateCbx.isSelected(),
						gson.fromJson(hatchingMultipassTF.getText(), int[][].class), hatchingAlternate.isSelected());
			}
			
			// Falls back to outermost-first when neither boundary radio is selected.
			BoundaryStrategy.BoundaryDrawingSequence boundaryDrawingSequence = BoundaryStrategy.BoundaryDrawingSequence.DRAW_OUTERMOST_FIRST;
			if (boundaryInnerMostFirstRb.isSelected()) {
				boundaryDrawingSequence = BoundaryStrategy.BoundaryDrawingSequence.DRAW_INNERMOST_FIRST;
			} else if (boundaryOuterMostFirstRb.isSelected()) {
				boundaryDrawingSequence = BoundaryStrategy.BoundaryDrawingSequence.DRAW_OUTERMOST_FIRST;
			}

			// Stays null if neither option is selected. populateGuiConfig accepts only the two
			// known values and throws on anything else when such a config is loaded again.
			BuildProcessorConfig.DrawingSequenceBoundaryInfill drawingSequenceBoundaryInfill = null;
			if (allBoundariesFirst.isSelected()) {
				drawingSequenceBoundaryInfill = BuildProcessorConfig.DrawingSequenceBoundaryInfill.BOUNDARIES_BEFORE_INFILL;
			} else if (allInfillFirst.isSelected()) {
				drawingSequenceBoundaryInfill = BuildProcessorConfig.DrawingSequenceBoundaryInfill.INFILL_BEFORE_BOUNDARIES;
			}

			BuildProcessorConfig.CrossSectionSequence crossSectionSequence = null;
			if (crossSectionsFused.isSelected()) {
				crossSectionSequence = BuildProcessorConfig.CrossSectionSequence.CROSSSECTIONS_FUSED;
			} else if (crossSectionsIndividually.isSelected()) {
				crossSectionSequence = BuildProcessorConfig.CrossSectionSequence.CROSSSECTIONS_INDIVIDUALLY;
			}

			// The scaling factors are stored as x, y, z at indices 0 to 2, the order
			// populateGuiConfig reads them back. The 1f and AUTO_RATIO arguments are fixed and
			// have no field in the form.
			config = new S1ResearchConfig(
					new BoundaryCustomS1(gson.fromJson(boundaryOffsetsTF.getText(), int[].class),
							boundaryDrawOriginalCbx.isSelected(), boundaryDrawingSequence),
					hatching, Integer.valueOf(layerThicknessTF.getText()),
					Integer.valueOf(maxNumEmptyLayers.getText()), enableScalingCbx.isSelected(),
					new float[]{Float.valueOf(sxTF.getText()), Float.valueOf(syTF.getText()),
							Float.valueOf(szTF.getText())},
					1f, BuildProcessorConfig.LayerApplyRatioMode.AUTO_RATIO, drawingSequenceBoundaryInfill,
					crossSectionSequence, enforceMinimumVectorLengthCbx.isSelected(),
					Integer.valueOf(minimumVectorLengthTF.getText()));
		} catch (NumberFormatException | JsonSyntaxException ex) {
			ShowDialog.showAndLogError(0, "Could not parse parameters", ex, false);
		}
		// Serializes to a temporary file first and then copies it over the saved file. An
		// IOException is only logged, and the config is still returned, so processing goes ahead
		// unsaved.
		if (null != config) {
			boolean success = false;
			try {
				File tmpFile = File.createTempFile("s1research", "ser");
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(tmpFile));
				oos.writeObject(config);
				oos.close();
				success = true;
				File file = new File(OsFileTools.getConfigPath64() + FILENAME);
				file.setWritable(true);
				FileUtils.copyFile(tmpFile, file);
			} catch (IOException e) {
				log.error("could not serialize s1 research config", e);
			}
		}
		return config;
	}

	/**
	 * Reads the serialized config when the file exists. If the file is missing, or reading fails
	 * with an IOException or an unknown class, it falls back to the PA12 preset. Either way the
	 * result fills the form.
	 */
	private BuildProcessorConfig loadConfig() {
		BuildProcessorConfig config = null;
		File file = new File(OsFileTools.getConfigPath64() + FILENAME);
		boolean createNew = !file.exists();
		if (!createNew) {
			try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fis)) {
				config = (BuildProcessorConfig) ois.readObject();
			} catch (IOException e) {
				log.error("Couldn't read s1 research config from file systems", e);
				createNew = true;
			} catch (ClassNotFoundException e) {
				log.error("Couldn't find class BuildProcessorConfig");
				createNew = true;
			}
		}
		if (createNew) {
			config = initConfig;
		}
		populateGuiConfig(config);
		return config;
	}

	/**
	 * A null config leaves the form unchanged. Each radio group is cleared first and then set from
	 * the config's values. For example, a Hatch2x90S1 infill selects only hatch2x90Rb and hides
	 * the custom hatching box.
	 */
	private void populateGuiConfig(BuildProcessorConfig config) {
		if (config != null) {
			layerThicknessTF.setText(Integer.toString(config.getLayerThickness()));
			maxNumEmptyLayers.setText(Integer.toString(config.getMaxNumEmptyLayers()));
			boundaryOffsetsTF.setText(gson.toJson(config.getBoundaryStrategy().getBoundaryOffsets()));
			switch (config.getBoundaryStrategy().getBoundaryDrawingSequence()) {
			case DRAW_INNERMOST_FIRST:
				boundaryInnerMostFirstRb.setSelected(true);
				break;
			case DRAW_OUTERMOST_FIRST:
				boundaryOuterMostFirstRb.setSelected(true);
				break;
			default:
				break;
			}
			boundaryDrawOriginalCbx.setSelected(config.getBoundaryStrategy().isDrawOriginalBoundary());
			hatch4x90Rb.setSelected(false);
			hatch2x90Rb.setSelected(false);
			hatchCustomRb.setSelected(false);
			if (config.getInfillStrategy() instanceof Hatch4x90S1) {
				hatch4x90Rb.setSelected(true);
			} else if (config.getInfillStrategy() instanceof Hatch2x90S1) {
				hatch2x90Rb.setSelected(true);
			} else if (config.getInfillStrategy() instanceof RegularHatching) {
				hatchCustomRb.setSelected(true);
			} else {
				log.error("infill strategy not recognized");
				// Thrown whether or not assertions are enabled, so an unknown infill type stops
				// the form fill partway through.
				throw new AssertionError();
			}
			hatchingCustomBox.setVisible(hatchCustomRb.isSelected());
			hatchingCustomBox.setManaged(hatchCustomRb.isSelected());
			// The cast relies on the infill strategy being a RegularHatching; all hatching fields
			// are filled from it, including the ones hidden for the fixed patterns.
			RegularHatching hatching = (RegularHatching) config.getInfillStrategy();
			hatchingAlternate.setSelected(hatching.isAlternatingHatching());
			hatchingOffsetTF.setText(Integer.toString(hatching.getInfillOffset()));
			hatchingDrawOffsetCbx.setSelected(hatching.isDrawInfillBoundaryOffset());
			hatchingSpacingTF.setText(Integer.toString(hatching.getHatchingSpacing()));
			hatchingAnglesTF.setText(gson.toJson(hatching.getAngles()));
			hatchingMultipassAlternateCbx.setSelected(hatching.isAlternateingMultipassDirection());
			hatchingMultipassTF.setText(gson.toJson(hatching.getMultipassInstruction()));
			enableScalingCbx.setSelected(config.isEnablePostscaling());
			// Expects at least three scaling factors, in x, y, z order.
			sxTF.setText(Float.toString(config.getScalingFactors()[0]));
			syTF.setText(Float.toString(config.getScalingFactors()[1]));
			szTF.setText(Float.toString(config.getScalingFactors()[2]));

			allBoundariesFirst.setSelected(false);
			allInfillFirst.setSelected(false);

			if (config.getDrawingSequenceBoundaryInfill() == BuildProcessorConfig.DrawingSequenceBoundaryInfill.BOUNDARIES_BEFORE_INFILL) {
				allBoundariesFirst.setSelected(true);
			} else if (config
					.getDrawingSequenceBoundaryInfill() == BuildProcessorConfig.DrawingSequenceBoundaryInfill.INFILL_BEFORE_BOUNDARIES) {
				allInfillFirst.setSelected(true);
			} else {
				throw new RuntimeException("did not recognize drawing sequence");
			}

			crossSectionsIndividually.setSelected(false);
			crossSectionsFused.setSelected(false);
			if (config.getCrossSectionSequence() == BuildProcessorConfig.CrossSectionSequence.CROSSSECTIONS_FUSED) {
				crossSectionsFused.setSelected(true);
			} else if (config
					.getCrossSectionSequence() == BuildProcessorConfig.CrossSectionSequence.CROSSSECTIONS_INDIVIDUALLY) {
				crossSectionsIndividually.setSelected(true);
			} else {
				throw new RuntimeException("did not recognize cross section drawing sequence");
			}

			enforceMinimumVectorLengthCbx.setSelected(config.isEnforceMinimumVectorLength());
			minimumVectorLengthTF.setText(Integer.toString(config.getMinimumVectorLength()));
		}
	}

	/**
	 * Exposes the preview checkbox so the owner can read or bind its state.
	 */
	public CheckBox getShowPreviewCkBx() {
		return showPreviewCkBx;
	}

	/**
	 * The handler runs after the placing controller reports that processing is done, and receives
	 * the Continue event.
	 */
	public void setContinueTabAction(EventHandler<ActionEvent> e) {
		this.continueTabAction = e;
	}

	/**
	 * Runs when the preview checkbox is toggled.
	 */
	public void setShowPrevieCkBxAction(EventHandler<ActionEvent> e) {
		this.showPreviewAction = e;
	}

	/**
	 * Required by Continue. Without it, Continue only logs an error.
	 */
	public void setPlacingPaneController(PlacingPaneControllerS1 placingPaneControllerS1) {
		this.placingControllerS1 = placingPaneControllerS1;
	}

	/**
	 * Runs when Back is pressed.
	 */
	public void setBackAction(EventHandler<ActionEvent> e) {
		this.backAction = e;
	}

	public void registerShortCuts() {
	}

	/**
	 * Caps the width of the custom form's fields at 10em through inline CSS. As an inner class it
	 * can only be created from an instance of the controller.
	 */
	private class TextFieldLimited extends TextField {

		public TextFieldLimited() {
			super();
			this.setStyle("-fx-max-width: 10em;");
		}
	}

}
