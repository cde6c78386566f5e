/*
 * Builds the print-control screen and exposes its controls so outside code can drive it. A left
 * slot holds a 2D layer preview with layer counters. A right column holds printer status,
 * progress, a row of action buttons, two temperature gauges and a warnings link. Most controls
 * start hidden and unmanaged, and callers toggle them through the getters. setConnectUSBVisible
 * lays a USB overlay over everything and hides all action controls. setSurfaceTemperature and
 * setChamberTemperature turn readings into gauge text and fill fractions. paneOpened runs an
 * optional callback and then records that the pane is open, which isPaneOpen reports.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.ddd.PreviewWorld2D;
import ch.dalsavex.central.ddd.PrintPreviewDimension;
import ch.dalsavex.central.gui.windowapi.tools.GaugeSimpleflat;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.sone.PrinterSpecSone;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintPaneS1 extends SubContentPane {

    private static final Logger log = LoggerFactory.getLogger(PrintPaneS1.class);

    private static final String TITLE = "4. Print";
    //very crude way to show warning directly instead of calculating percent of max level
    private static final double CHMABER_WARNING_TEMP = 155.0;
    /**
     * Divisor for the surface gauge: setSurfaceTemperature maps 180 °C to a fill of 1.0 and 90 °C
     * to 0.5. Nothing here caps higher readings, so they give values above 1.0.
     */
    private static final double SURFACE_WARNING_TEMP = 180.0;
    private static final String SUBCONTENT_STACK_STYLE = "printpane-subcontent-stack";
    private static final String TITEL_LABEL_STYLE = "printpane-titlelabel-style";
    private static final String MINOR_TEXT_LABEL_STYLE = "printpane-minortext-style";
    private static final String CONTROL_BTN_STYLE = "printergui-control-btn-2";
    private static final String SUBCONTENT_HOLDER_LEFT_STYLE = "printpane-subcontent-holder-left";
    private static final String SUBCONTENT_HOLDER_RIGHT_STYLE = "printpane-subcontent-holder-right";
    private static final String SUBCONTENT_LEFT_NOT2DPREVIEW = "printpane-subcontent-not2DPreview";
    private static final String PROGRESS_BAR_STYLE = "printpane-progress-bar";
    private static final String GENERAL_LINK_GREY_STYLE = "general-link-button-grey";

    private final GaugeSimpleflat surfaceGauge;
    private final GaugeSimpleflat chamberGauge;
    private final DecimalFormat temperatureFormat;
    private final Label statusPrinterLbl;
    private final Button abortPrintButton;
    private final ProgressBar printProgressBar;
    private final Button startButton;
    private final Button stopWarmupButton;
    /**
     * Built once in the constructor and attached to leftStack only while
     * setLayerPreviewVisible(true) is in effect. Detaching it does not reset its labels or
     * preview.
     */
    private final StackPane previewStack;
    /**
     * The left half of the root HBox. It is empty whenever the layer preview is hidden, but still
     * takes its share of the width through ALWAYS horizontal growth.
     */
    private final StackPane leftStack;
    private final Label currentLayerNrLbl;
    private final Label totalLayerNrLbl;
    private final Label layerHeightNrLbl;
    private final PreviewWorld2D previewWorld2D;
    private final Button warmUpButton;
    private final Label progressPrecentageLbl;
    private final StackPane connectUSBInfoStack;
    private final Button skipWarmupButton;
    private final Button forceStartSinteringButton;
    private final Button abortPrintUploadButton;
    private final Button skipToCooldownButton;
    private final Button setLiveParametersButton;
    private final Button calibrateButton;
    private final Label errorLbl;
    private final Button warningsBtn;
    private final HBox warningsPane;
    private final Label materialLbl;

    /**
     * Uses the default maximum print cube, not the preferred one used by the preview screen, with
     * a fresh ConnnectUsbPaneS1 as the overlay.
     */
    public PrintPaneS1() {
        this(PrinterSpecSone.getDefaultPrintCubeMaxDimensions(), new ConnnectUsbPaneS1());
    }

    /**
     * For a printer family with other print dimensions and its own USB overlay.
     */
    protected PrintPaneS1(final PrinterSpec.PrintCube dim, final StackPane connectUSBInfoStack) {

        final Label layerLbl = new Label("Layer ");
        layerLbl.getStyleClass().add(TITEL_LABEL_STYLE);

        currentLayerNrLbl = new Label("0");
        currentLayerNrLbl.getStyleClass().add(TITEL_LABEL_STYLE);

        // The leading space and slash make the row read "Layer 0 /0" once placed next to
        // currentLayerNrLbl. Callers keep this format when they update the text.
        totalLayerNrLbl = new Label(" /0");

        final HBox layerNrHbox = new HBox(new Node[]{layerLbl, currentLayerNrLbl, totalLayerNrLbl});
        layerNrHbox.setAlignment(Pos.CENTER_LEFT);
        totalLayerNrLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);
        final Label layerHeightLbl = new Label("Layer height: ");
        layerHeightLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);
        layerHeightNrLbl = new Label("0 mm");
        layerHeightNrLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);

        // Only the cube's X and Y lengths size the preview, so subclasses passing another
        // PrintCube get a matching 2D area.
        previewWorld2D = new PreviewWorld2D(new PrintPreviewDimension(dim.getXLength(), dim.getYLength()));
        final StackPane previewPaneHolder = new StackPane(new Node[]{previewWorld2D});
        VBox.setVgrow(previewPaneHolder, Priority.ALWAYS);

        final VBox layerInfoVBox = new VBox(new Node[]{layerNrHbox});
        layerInfoVBox.getStyleClass().add(SUBCONTENT_LEFT_NOT2DPREVIEW);
        // The preview holder grows vertically, so the layer counter row stays at the bottom of the
        // stack at its preferred height.
        previewStack = new StackPane(new Node[]{new VBox(new Node[]{previewPaneHolder, layerInfoVBox})});
        previewStack.getStyleClass().add(SUBCONTENT_STACK_STYLE);

        leftStack = new StackPane();
        leftStack.getStyleClass().add(SUBCONTENT_HOLDER_LEFT_STYLE);
        HBox.setHgrow(leftStack, Priority.ALWAYS);
        // This must run after leftStack is assigned, because the method clears leftStack's
        // children; called earlier it would fail on a null field. It starts the pane with an empty
        // left slot.
        setLayerPreviewVisible(false);

        // This is the same text that setConnectUSBVisible(true) writes back when the overlay is
        // shown.
        statusPrinterLbl = new Label("Not Connected");
        statusPrinterLbl.getStyleClass().add(TITEL_LABEL_STYLE);

        // These labels start invisible and unmanaged: an unmanaged node takes no layout space.
        // Hiding one with setVisible alone would leave a gap in the status row. The buttons below
        // follow the same pairing.
        progressPrecentageLbl = new Label("");
        progressPrecentageLbl.getStyleClass().add(TITEL_LABEL_STYLE);
        progressPrecentageLbl.setVisible(false);
        progressPrecentageLbl.setManaged(false);

        errorLbl = new Label("");
        errorLbl.getStyleClass().add(TITEL_LABEL_STYLE);
        errorLbl.setVisible(false);
        errorLbl.setManaged(false);

        // Starts at 0 and hidden. Once shown, its ALWAYS horizontal growth and 25 px right margin
        // make it fill the action row and push the visible buttons to the right.
        printProgressBar = new ProgressBar();
        printProgressBar.getStyleClass().add(PROGRESS_BAR_STYLE);
        printProgressBar.setProgress(0);
        printProgressBar.setMaxWidth(Double.MAX_VALUE);
        printProgressBar.setManaged(false);
        printProgressBar.setVisible(false);
        HBox.setMargin(printProgressBar, new Insets(0, 25, 0, 0));
        HBox.setHgrow(printProgressBar, Priority.ALWAYS);

        abortPrintButton = new Button("Abort Print");
        abortPrintButton.getStyleClass().add(CONTROL_BTN_STYLE);
        abortPrintButton.setManaged(false);
        abortPrintButton.setVisible(false);

        startButton = new Button("Start Print");
        startButton.setManaged(false);
        startButton.setVisible(false);
        startButton.getStyleClass().add(CONTROL_BTN_STYLE);

        abortPrintUploadButton = new Button("Abort");
        abortPrintUploadButton.setManaged(false);
        abortPrintUploadButton.setVisible(false);
        abortPrintUploadButton.getStyleClass().add(CONTROL_BTN_STYLE);

        warmUpButton = new Button("Heat up");
        warmUpButton.setManaged(false);
        warmUpButton.setVisible(false);
        warmUpButton.getStyleClass().add(CONTROL_BTN_STYLE);
        // The 15 px right margin separates this button from whatever visible button follows it in
        // the action row. The next three buttons use the same margin.
        HBox.setMargin(warmUpButton, new Insets(0, 15, 0, 0));

        stopWarmupButton = new Button("Stop heat up");
        stopWarmupButton.setManaged(false);
        stopWarmupButton.setVisible(false);
        stopWarmupButton.getStyleClass().add(CONTROL_BTN_STYLE);
        HBox.setMargin(stopWarmupButton, new Insets(0, 15, 0, 0));

        skipWarmupButton = new Button("Skip Heat Up");
        skipWarmupButton.setManaged(false);
        skipWarmupButton.setVisible(false);
        skipWarmupButton.getStyleClass().add(CONTROL_BTN_STYLE);
        HBox.setMargin(skipWarmupButton, new Insets(0, 15, 0, 0));

        forceStartSinteringButton = new Button("Force start sintering");
        forceStartSinteringButton.setManaged(false);
        forceStartSinteringButton.setVisible(false);
        forceStartSinteringButton.getStyleClass().add(CONTROL_BTN_STYLE);
        HBox.setMargin(forceStartSinteringButton, new Insets(0, 15, 0, 0));

        skipToCooldownButton = new Button("Skip to cooldown");
        skipToCooldownButton.setManaged(false);
        skipToCooldownButton.setVisible(false);
        skipToCooldownButton.getStyleClass().add(CONTROL_BTN_STYLE);
        HBox.setMargin(skipToCooldownButton, new Insets(0, 15, 0, 0));

        materialLbl = new Label("");

        // Child order fixes the left-to-right order of whichever of these controls are currently
        // managed. Only the progress bar stretches.
        final HBox progressAbortHBox = new HBox(new Node[]{printProgressBar,
                warmUpButton,
                stopWarmupButton,
                startButton,
                skipWarmupButton,
                forceStartSinteringButton,
                skipToCooldownButton,
                abortPrintUploadButton,
                abortPrintButton,
                materialLbl});
        progressAbortHBox.setAlignment(Pos.CENTER_LEFT);
        // The status row keeps statusPrinterLbl first, with the percentage and error labels after
        // it as they are shown.
        final VBox printInfoPane = new VBox(new Node[]{new HBox(new Node[]{statusPrinterLbl, progressPrecentageLbl, errorLbl}), progressAbortHBox});
        printInfoPane.getStyleClass().add(SUBCONTENT_STACK_STYLE);

        setLiveParametersButton = new Button("Parameters");
        setLiveParametersButton.setManaged(false);
        setLiveParametersButton.setVisible(false);
        setLiveParametersButton.getStyleClass().add(CONTROL_BTN_STYLE);

        calibrateButton = new Button("Calibrate");
        calibrateButton.setManaged(false);
        calibrateButton.setVisible(false);
        calibrateButton.getStyleClass().add(CONTROL_BTN_STYLE);
        HBox.setMargin(calibrateButton, new Insets(0, 15, 0, 0));

        final Label temperatureLbl = new Label("Temperatures");
        temperatureLbl.getStyleClass().add(TITEL_LABEL_STYLE);

        StackPane.setAlignment(temperatureLbl, Pos.CENTER_LEFT);
        final StackPane temperatureLblStack = new StackPane(new Node[]{temperatureLbl});
        // The title stack takes all spare width, so the calibrate and parameters buttons sit on
        // the right of the title row, in that order, when shown.
        HBox.setHgrow(temperatureLblStack, Priority.ALWAYS);
        final HBox temperatureLabelHBox = new HBox(new Node[]{temperatureLblStack, calibrateButton, setLiveParametersButton});
        temperatureLabelHBox.setAlignment(Pos.CENTER);

        surfaceGauge = new GaugeSimpleflat();
        // Both gauges get the same fixed width of 120 and sit side by side under the title row.
        surfaceGauge.setGaugeWidth(120);
        final Label surfaceTempTopLbl = new Label("Surface");
        surfaceTempTopLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);
        final Label surfaceTempBottomLbl = new Label("Temperature");
        surfaceTempBottomLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);

        final VBox surfaceTempVBox = new VBox(new Node[]{surfaceGauge, surfaceTempTopLbl, surfaceTempBottomLbl});
        surfaceTempVBox.setAlignment(Pos.CENTER);

        chamberGauge = new GaugeSimpleflat();
        chamberGauge.setGaugeWidth(120);
        final Label chamberTempTopLbl = new Label("Chamber");
        chamberTempTopLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);
        final Label chamberTempBottomLbl = new Label("Temperature");
        chamberTempBottomLbl.getStyleClass().add(MINOR_TEXT_LABEL_STYLE);

        final VBox chamberTempVBox = new VBox(new Node[]{chamberGauge, chamberTempTopLbl, chamberTempBottomLbl});
        chamberTempVBox.setAlignment(Pos.CENTER);

        final VBox temperaturePane = new VBox(new Node[]{temperatureLabelHBox, new HBox(new Node[]{surfaceTempVBox, chamberTempVBox})});
        temperaturePane.setSpacing(25);
        temperaturePane.getStyleClass().add(SUBCONTENT_STACK_STYLE);

        warningsBtn = new Button("Errors or warnings present");
        warningsBtn.getStyleClass().add(GENERAL_LINK_GREY_STYLE);
        warningsPane = new HBox(new Node[]{warningsBtn});
        warningsPane.setSpacing(25);
        warningsPane.getStyleClass().add(SUBCONTENT_STACK_STYLE);
        // The warnings row starts hidden and unmanaged, so the right column has no gap for it
        // until setWarningsPaneManagedVisible(true).
        warningsPane.setManaged(false);
        warningsPane.setVisible(false);

        final VBox rightStackVBox = new VBox(new Node[]{printInfoPane, temperaturePane, warningsPane});
        rightStackVBox.setSpacing(10);
        final StackPane rightStack = new StackPane(new Node[]{rightStackVBox});
        rightStack.getStyleClass().add(SUBCONTENT_HOLDER_RIGHT_STYLE);
        // leftStack and rightStack both grow horizontally with ALWAYS, so the root HBox splits
        // spare width between them.
        HBox.setHgrow(rightStack, Priority.ALWAYS);

        // "#.0" always prints one decimal and no leading zero for values under 1. 0.4 becomes
        // ".4". HALF_EVEN rounds ties to the even digit: 22.25 gives "22.2" and 22.75 gives
        // "22.8".
        temperatureFormat = new DecimalFormat("#.0");
        temperatureFormat.setRoundingMode(RoundingMode.HALF_EVEN);
        getChildren().add(new HBox(new Node[]{leftStack, rightStack}));

        // Attached only by setConnectUSBVisible(true).
        this.connectUSBInfoStack = connectUSBInfoStack;

    }

    /**
     * Tracks whether connectUSBInfoStack is currently a child, so repeated calls with the same
     * value do nothing. Adding the same node twice would be rejected by JavaFX as a duplicate
     * child.
     */
    private boolean connectVisible = false;

    /**
     * Passing null throws when the Boolean is unboxed. The overlay is added last among the
     * children, so it is drawn above the HBox content.
     */
    public final void setConnectUSBVisible(final Boolean visible) {
        // Showing the overlay also hides and unmanages every action button, the progress bar, the
        // percentage label and the layer preview, and resets the status text. Hiding the overlay
        // later restores none of these, so callers must show the controls they need again.
        if (visible & !connectVisible) {
            getChildren().add(connectUSBInfoStack);
            connectVisible = true;
            getAbortButton().setVisible(false);
            getAbortButton().setManaged(false);
            setLayerPreviewVisible(false);
            getStartPrintButton().setVisible(false);
            getStartPrintButton().setManaged(false);
            getProgressBar().setVisible(false);
            getProgressBar().setManaged(false);
            getWarmUpButton().setVisible(false);
            getWarmUpButton().setManaged(false);
            getProgressPrecentageLbl().setManaged(false);
            getProgressPrecentageLbl().setVisible(false);
            getStopWarmupButton().setVisible(false);
            getStopWarmupButton().setManaged(false);
            getSkipWarmupButton().setVisible(false);
            getSkipWarmupButton().setManaged(false);
            getForceStartSinteringButton().setVisible(false);
            getForceStartSinteringButton().setManaged(false);
            getAbortPrintUploadButton().setVisible(false);
            getAbortPrintUploadButton().setManaged(false);
            getSkipToCooldownButton().setVisible(false);
            getSkipToCooldownButton().setManaged(false);
            getSetLiveParametersButton().setVisible(false);
            getSetLiveParametersButton().setManaged(false);
            getCalibrateButton().setVisible(false);
            getCalibrateButton().setManaged(false);
            statusPrinterLbl.setText("Not Connected");

        } else if (!visible & connectVisible) {
            getChildren().remove(connectUSBInfoStack);
            connectVisible = false;
        }
    }

    public HBox getWarningsPane() {
        return warningsPane;
    }

    public Button getWarningsBtn() {
        return warningsBtn;
    }

    /**
     * Visibility and management change together, so the row both appears and takes space, or
     * disappears and frees it.
     */
    public void setWarningsPaneManagedVisible(final boolean visible) {
        warningsPane.setVisible(visible);
        warningsPane.setManaged(visible);
    }

    /**
     * Example: 90.0 shows "90.0°C" and sets the gauge to 90 / 180 = 0.5. The text and the fill are
     * derived from the same reading.
     */
    public void setSurfaceTemperature(double temperature) {
        surfaceGauge.setCenterLabelText(temperatureFormat.format(temperature) + "\u00b0C");
        surfaceGauge.setGaugeValue(temperature / SURFACE_WARNING_TEMP);
    }

    /**
     * Same as the surface gauge, but scaled by 155: 77.5 shows "77.5°C" and fills the gauge to
     * 0.5.
     */
    public void setChamberTemperature(double temperature) {
        chamberGauge.setCenterLabelText(temperatureFormat.format(temperature) + "\u00b0C");
        chamberGauge.setGaugeValue(temperature / CHMABER_WARNING_TEMP);
    }

    public Label getStatusPrinterLabel() {
        return statusPrinterLbl;
    }

    public Button getAbortButton() {
        return abortPrintButton;
    }

    public Button getAbortPrintUploadButton() {
        return abortPrintUploadButton;
    }

    public ProgressBar getProgressBar() {
        return printProgressBar;
    }

    public Button getStartPrintButton() {
        return startButton;
    }

    public Button getForceStartSinteringButton() {
        return forceStartSinteringButton;
    }

    public Button getSkipWarmupButton() {
        return skipWarmupButton;
    }

    public Button getSkipToCooldownButton() {
        return skipToCooldownButton;
    }

    public Button getStopWarmupButton() {
        return stopWarmupButton;
    }

    /**
     * The slot is always cleared first, so repeated true calls leave previewStack in it exactly
     * once, and false leaves it empty.
     */
    public final void setLayerPreviewVisible(final boolean visible) {
        leftStack.getChildren().clear();
        if (visible) {
            leftStack.getChildren().add(previewStack);
        }
    }

    public Label getCurrentLayerNrLbl() {
        return currentLayerNrLbl;
    }

    public Label getTotalLayerNrLbl() {
        return totalLayerNrLbl;
    }

    public Label getLayerHeightNrLbl() {
        return layerHeightNrLbl;
    }

    public Label getErrorLbl() {
        return errorLbl;
    }

    public PreviewWorld2D getPreviewWorld2D() {
        return previewWorld2D;
    }

    public Button getWarmUpButton() {
        return warmUpButton;
    }

    public Label getProgressPrecentageLbl() {
        return progressPrecentageLbl;
    }

    public Button getSetLiveParametersButton() {
        return setLiveParametersButton;
    }

    public Button getCalibrateButton() {
        return calibrateButton;
    }

    /**
     * Optional; when null, paneOpened only updates paneOpen. Setting it again replaces the
     * previous callback.
     */
    private Runnable onPaneOpened;

    public void setOnPaneOpened(final Runnable onPaneOpened) {
        this.onPaneOpened = onPaneOpened;
    }

    private boolean paneOpen = false;

    public boolean isPaneOpen() {
        return paneOpen;
    }

    /**
     * The callback runs before paneOpen is set, so isPaneOpen() still returns false while the
     * callback executes.
     */
    @Override
    public void paneOpened() {
        if (null != onPaneOpened) {
            onPaneOpened.run();
        }
        paneOpen = true;
    }

    /**
     * Only the flag changes; the callback has no matching close hook, and the controls keep their
     * current state.
     */
    @Override
    public void paneClosed() {
        paneOpen = false;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    public Label getMaterialLbl() {
        return materialLbl;
    }

}
