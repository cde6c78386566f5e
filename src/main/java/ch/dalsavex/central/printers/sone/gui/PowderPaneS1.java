/*
 * Builds the JavaFX screen for the powder step. A header holds back and continue buttons around a
 * centred material label. Below it sit two bay columns: the printer bay on the left and the powder
 * bay on the right, each beside a column of five movement buttons. A growing spring and a bottom
 * bar with apply-height and step fields follow. No handlers are attached here; getters hand out
 * the controls and the bays' inner nodes so other code can react to clicks and update height text,
 * warnings and backgrounds. A USB-connect pane and a translucent not-idle stack are added and
 * removed as extra children, tracked by boolean flags.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.core.gui.BottomControls;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

public class PowderPaneS1 extends SubContentPane {

    /**
     * Returned by getTitle.
     */
    private static final String TITLE = "3. Powder";

    /**
     * Initial text of the step field, which is shown with an "mm" unit label.
     */
    public static final String SMALL_STEP_DEF_VALUE = "5";
    /**
     * Initial text of the apply powder height field, shown with an "mm" unit label.
     */
    public static final String APPLY_POWDER_HEIGHT_DEF_VALUE = "0.15";

    private static final String CONTINUE_BTN_STYLE = "continue-button";
    private static final String BACK_BTN_STYLE = "back-button";
    private static final String MOVEBTN_STYLE = "bay-move-button-2";
    private static final String MOVEBTN_ICON_STYLE = "bay-move-button-icon";
    private static final String BAY_STYLE = "bay-box";
    private static final String PLATFORM_STYLE = "bay-platform";
    private static final String DIAL_HOLDER_STYLE = "bay-dial-holder";
    private static final String MVTOP_BTN_STYLE = "bay-move-to-top";
    private static final String MVBOTTOM_BTN_STYLE = "bay-move-to-bottom";
    private static final String BTM_NAVI_STYLE = "controls-detail-navigation-box";
    private static final String BAY_LBL_STYLE = "bay-label";
    private static final String BAY_HEIGHT_LBL_STYLE = "bay-height-label";
    private static final String CONTROL_BTNS_STYLE = "printergui-control-btns";
    private static final String CONTROL_LBL_STYLE = "printergui-control-lbl";
    private static final String CONTROL_UNITS_TXTF_STYLE = "printergui-control-units-txtfield";
    private static final String CONTROL_UNITS_LBL_STYLE = "printergui-control-units-label";
    private static final String CONTROL_UNITS_BOX_STYLE = "printergui-control-units-txtfield-box";
    private static final String CENTER_BUTTON_STYLE = "printergui-control-btn-2";
    private static final String CONTROL_CBOX_STYLE = "printergui-control-chbox";
    private static final String BAYCONTROL_HBOX = "baycontrol-hbox";

    private static final double SCALING_DIVISOR = 1.5;

    private final TextField stepTxtf;

    private final Button lUpBtn;

    private final Button lDownBtn;

    private final Button lTopBtn;

    private final Button lBottomBtn;

    private final Button rUpBtn;

    private final Button rDownBtn;

    private final Button rTopBtn;

    private final Button rBottomBtn;

    private final Button moveSled;

    private final Button applyPowderBtn;

    private final TextField applyPowderHeightTxtF;

    private final Button backBtn;
    private final Button continueBtn;
    private final Button lStopBtn;
    private final Button rStopBtn;

    private final HBox header;
    private final StackPane centerSpring;
    private final HBox bayFrameHBox;
    private final HBox bottomBar;

    private final StackPane connectUSBInfoStack;

    private final StackPane notPowderPrepModeStack;
    private final Label notPowderPrepModeLbl;
    private final String notPowderPrepModeLblDefText;
    private final Button movePowderBayToRefillForPrintPositionBtn;

    /**
     * Tiled red stripe used by both bays' background panes; field initializers run before the
     * constructor body, so it is ready when the bays are built there.
     */
    private final Background warnBackground = new Background(
            new BackgroundImage(
                    new Image("/pattern-stripe-red.png"),
                    BackgroundRepeat.REPEAT,
                    BackgroundRepeat.REPEAT,
                    null,
                    null));

    /**
     * leftBay is built as the printer bay and rightBay as the powder bay; the getters near the end
     * of the class depend on this pairing.
     */
    private final PrinterBay leftBay;
    private final PrinterBay rightBay;
    private final Label materialLbl;

    /**
     * Picks the words used in a bay's caption and warning, and whether its background pane is
     * pinned to the bottom.
     */
    private enum PrinterBaySide {
        PrinterBay,
        PowderBay
    }

    /**
     * One bay column: a warning row, hidden at first, above a pane that holds a centred height
     * text bar and a hidden striped background pane, with a caption underneath.
     */
    private class PrinterBay extends VBox {

        private final Text platformInfoText = new Text();
        private final Text platformInfoAdditionalText = new Text();
        private final TextFlow platformTextFlow;
        private final HBox heightBar;
        private final Pane bayPane;
        private final Text printBayDescription;

        private final Pane background = new Pane();

        private final HBox warningHbox;

        PrinterBay(PrinterBaySide printerBaySide, Image warnImage) {
            ImageView warnImageView = new ImageView(warnImage);

            platformTextFlow = new TextFlow(platformInfoText, platformInfoAdditionalText);
            heightBar = new HBox(platformTextFlow);
            bayPane = new Pane(heightBar);

            // Gives the captions "printer bay" or "powder bay" and the matching platform name in
            // the warning text.
            String name = printerBaySide == PrinterBaySide.PrinterBay ? "printer" : "powder";

            platformInfoAdditionalText.getStyleClass().add("bay-height-label-not-bold");
            platformInfoAdditionalText.getStyleClass().add(BAY_HEIGHT_LBL_STYLE);

            printBayDescription = new Text(name + " bay");

            HBox leftBayLabelBox = new HBox(printBayDescription);
            leftBayLabelBox.setAlignment(Pos.CENTER);
            VBox vBoxL = new VBox(bayPane, leftBayLabelBox);
            VBox.setVgrow(bayPane, Priority.ALWAYS);

            heightBar.setMaxWidth(Double.MAX_VALUE);
            heightBar.getStyleClass().add(BAY_HEIGHT_LBL_STYLE);
            heightBar.setAlignment(Pos.CENTER);
            // Binding the minimum width to the pane's width makes the height bar span the whole
            // bay, so its centred text sits in the middle.
            heightBar.minWidthProperty().bind(bayPane.widthProperty());

            // The background is added after the height bar, so toBack is needed to draw it behind
            // the bar instead of over it.
            bayPane.getChildren().add(background);
            background.minWidthProperty().bind(bayPane.widthProperty());
            background.toBack();

            if (printerBaySide == PrinterBaySide.PrinterBay) {
                // Only the printer bay keeps its background's bottom edge on the pane's bottom as
                // either height changes; e.g. a pane 300 high and a background 80 high give
                // layoutY 220. The powder bay leaves layoutY as it is unless other code sets it.
                background.layoutYProperty().bind(bayPane.heightProperty().subtract(background.heightProperty()));
            }

            // Hidden and unmanaged until other code changes it, so it adds nothing to the pane's
            // size.
            background.setVisible(false);
            background.setManaged(false);
            background.setBackground(warnBackground);

            // Reads "move printer platform up" for the printer bay and "move powder platform down"
            // for the powder bay.
            warningHbox = new HBox(3,
                    warnImageView,
                    new Text("move " + name + " platform "
                            + (printerBaySide == PrinterBaySide.PowderBay ? "down" : "up")));
            // Binding managed to visible means a hidden warning leaves no gap above the bay.
            warningHbox.managedProperty().bind(warningHbox.visibleProperty());
            warningHbox.setVisible(false);

            HBox leftBayGroupHBox = new HBox(vBoxL);

            setSpacing(3);

            getChildren().addAll(warningHbox, leftBayGroupHBox);

            bayPane.getStyleClass().add("bay-l");
        }

    }

    public PowderPaneS1() {

        setStyle("-fx-background-color: white;");

        // One 20x20 icon, kept to its aspect ratio and smoothed, is loaded once and shared by both
        // bays.
        Image warnImage = new Image("/warn.png", 20, 20, true, true);

        // Grows to take the space between back and continue, so the material label stays centred
        // in the header.
        StackPane spring = new StackPane();
        spring.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        HBox.setHgrow(spring, Priority.ALWAYS);
        materialLbl = new Label("");
        spring.getChildren().add(materialLbl);
        backBtn = new Button("back");
        backBtn.getStyleClass().add(BACK_BTN_STYLE);
        continueBtn = new Button("continue");
        continueBtn.getStyleClass().add(CONTINUE_BTN_STYLE);
        header = new HBox(backBtn, spring, continueBtn);
        header.setPrefHeight(Region.USE_COMPUTED_SIZE);
        // NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the header's maximum height
        // equals its preferred height and it does not stretch vertically.
        header.setMaxHeight(Double.NEGATIVE_INFINITY);
        header.setMaxWidth(Double.MAX_VALUE);

        bayFrameHBox = new HBox();
        bayFrameHBox.getStyleClass().add("bay-frame-hbox");

        // The left and right springs grow equally, which keeps the movement columns and bays
        // centred in the row.
        StackPane leftSpring = new StackPane();
        leftSpring.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(leftSpring, Priority.ALWAYS);
        StackPane rightSpring = new StackPane();
        rightSpring.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(rightSpring, Priority.ALWAYS);
        StackPane spacer = new StackPane();
        spacer.getStyleClass().add("bay-spacer");

        // The same icons are rotated -90 for the top and up buttons and 90 for the down and bottom
        // buttons, so each pair points in opposite directions; stop is not rotated.
        lTopBtn = createMoveBtn("/skip-forward.png", -90);
        lUpBtn = createMoveBtn("/forward.png", -90);
        lDownBtn = createMoveBtn("/forward.png", 90);
        lBottomBtn = createMoveBtn("/skip-forward.png", 90);
        lStopBtn = createMoveBtn("/stop.png", 0);
        lStopBtn.setTooltip(new Tooltip("stop platform movement"));
        lBottomBtn.setTooltip(new Tooltip("move platform to bottom"));
        lTopBtn.setTooltip(new Tooltip("move platform to top"));
        lUpBtn.setTooltip(new Tooltip("move platform one step up"));
        lDownBtn.setTooltip(new Tooltip("move platform one step down"));
        // From top to bottom the column reads: top, one step up, stop, one step down, bottom; the
        // right column repeats this order.
        VBox leftMovementVBox = new VBox(lTopBtn, lUpBtn, lStopBtn, lDownBtn, lBottomBtn);
        leftMovementVBox.getStyleClass().add("movement-vbox-l");

        rTopBtn = createMoveBtn("/skip-forward.png", -90);
        rUpBtn = createMoveBtn("/forward.png", -90);
        rDownBtn = createMoveBtn("/forward.png", 90);
        rBottomBtn = createMoveBtn("/skip-forward.png", 90);
        rStopBtn = createMoveBtn("/stop.png", 0);
        rStopBtn.setTooltip(new Tooltip("stop platform movement"));
        rBottomBtn.setTooltip(new Tooltip("move platform to bottom"));
        rTopBtn.setTooltip(new Tooltip("move platform to top"));
        rUpBtn.setTooltip(new Tooltip("move platform one step up"));
        rDownBtn.setTooltip(new Tooltip("move platform one step down"));
        VBox rightMovementVBox = new VBox(rTopBtn, rUpBtn, rStopBtn, rDownBtn, rBottomBtn);
        rightMovementVBox.getStyleClass().add("movement-vbox-r");

        rightBay = new PrinterBay(PrinterBaySide.PowderBay, warnImage);
        leftBay = new PrinterBay(PrinterBaySide.PrinterBay, warnImage);

        // Left to right: spring, printer-bay buttons, printer bay, spacer, powder bay, powder-bay
        // buttons, spring.
        bayFrameHBox.getChildren().addAll(
                leftSpring, leftMovementVBox, leftBay, spacer, rightBay, rightMovementVBox, rightSpring);

        // BOTTOM BAR 
        BottomControls.CLabel label = new BottomControls.CLabel("Apply Powder");
        // The apply button and its height field are handed out through getApplyPowder and
        // getApplyPowderHeightTxtF.
        applyPowderBtn = new BottomControls.CButton("Apply");

        applyPowderHeightTxtF = new TextField(APPLY_POWDER_HEIGHT_DEF_VALUE);

        VBox applyBox = BottomControls.newCVBox(
                label,
                BottomControls.newCBox(
                        BottomControls.newUnitsTxtF(applyPowderHeightTxtF, new Label("mm")),
                        applyPowderBtn));

        moveSled = new BottomControls.CButton("Move Sled");

        stepTxtf = new TextField(SMALL_STEP_DEF_VALUE);
        VBox platformMoveStepBox = BottomControls.newCVBox(
                new BottomControls.CLabel("step"),
                BottomControls.newCBox(BottomControls.newUnitsTxtF(stepTxtf, new Label("mm"))));

        // The bottom bar shows the apply box first and the step box second.
        bottomBar = new HBox(applyBox, platformMoveStepBox);
        bottomBar.getStyleClass().add("kitgui-bottom-bar");

        movePowderBayToRefillForPrintPositionBtn = new Button("(fix automatically)");

        // Grows vertically, so the bottom bar is pushed to the bottom of the main VBox.
        centerSpring = new StackPane();
        centerSpring.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(centerSpring, Priority.ALWAYS);

        // Handed out by getNotPowderPrepModeLblDefText; it differs from the label's initial text.
        notPowderPrepModeLblDefText = "S1 is not idle";
        notPowderPrepModeLbl = new Label("Waiting on S1 to go idle");
        notPowderPrepModeLbl.getStyleClass().add("drag-and-drop-txt-metal");
        VBox notPowderPrepModeVbox = new VBox(notPowderPrepModeLbl);
        notPowderPrepModeVbox.setPrefHeight(Region.USE_COMPUTED_SIZE);
        notPowderPrepModeVbox.setPrefWidth(Region.USE_COMPUTED_SIZE);
        notPowderPrepModeVbox.setMaxHeight(Double.NEGATIVE_INFINITY);
        notPowderPrepModeVbox.setMaxWidth(Double.NEGATIVE_INFINITY);
        notPowderPrepModeVbox.getStyleClass().add("dragdrop-txtsymbol-vbox");
        notPowderPrepModeStack = new StackPane(notPowderPrepModeVbox);
        // White at 80% opacity, so the screen below stays faintly visible around the message.
        notPowderPrepModeStack.setStyle("-fx-background-color:rgba(255,255,255,0.8);");

        // Built once here, then added and removed only by setConnectUSBVisible.
        connectUSBInfoStack = new ConnnectUsbPaneS1();

        // Only the main VBox is a child at first; the two overlays are added later as further
        // children.
        getChildren().add(new VBox(header, bayFrameHBox, centerSpring, bottomBar));

    }

    public TextField getApplyPowderHeightTxtF() {
        return applyPowderHeightTxtF;
    }

    public Label getNotPowderPrepModeLbl() {
        return notPowderPrepModeLbl;
    }

    public String getNotPowderPrepModeLblDefText() {
        return notPowderPrepModeLblDefText;
    }

    /**
     * Records whether the connect pane is currently a child. A JavaFX parent rejects the same node
     * added twice, so repeated calls with the same value must do nothing.
     */
    private boolean connectVisible = false;

    /**
     * Changes the children only when the requested state differs from connectVisible; e.g. calling
     * it with true twice adds the pane once, and the second call does nothing.
     */
    public final void setConnectUSBVisible(boolean visible) {
        if (visible & !connectVisible) {
            getChildren().add(connectUSBInfoStack);
            connectVisible = true;
        } else if (!visible & connectVisible) {
            getChildren().remove(connectUSBInfoStack);
            connectVisible = false;
        }
    }

    private boolean notIdleVisible = false;

    /**
     * Adds the not-idle stack only while the connect pane is not shown, and removes it whenever it
     * is shown and visible is false. If the connect pane is added after this stack, both stay as
     * children.
     */
    public final void setNotIdleVisible(boolean visible) {
        if (!connectVisible & !notIdleVisible & visible) {
            getChildren().add(notPowderPrepModeStack);
            notIdleVisible = true;
        } else if (notIdleVisible & !visible) {
            getChildren().remove(notPowderPrepModeStack);
            notIdleVisible = false;
        }
    }

    /**
     * Does nothing here.
     */
    protected void toggleDemoMode(boolean demoMode) {
    }

    private Runnable onPaneOpened;

    private Runnable onPaneClosed;

    /**
     * Chains callbacks rather than replacing them: set A and then B, and opening runs A followed
     * by B.
     */
    public void setOnPaneOpened(Runnable onPaneOpened) {
        if (this.onPaneOpened == null)
            this.onPaneOpened = onPaneOpened;
        else {
            Runnable old = this.onPaneOpened;
            this.onPaneOpened = () -> {
                old.run();
                onPaneOpened.run();
            };
        }
    }

    public Label getMaterialLbl() {
        return materialLbl;
    }

    /**
     * Unlike setOnPaneOpened, this replaces any earlier callback.
     */
    public void setOnPaneClosed(Runnable onPaneClosed) {
        this.onPaneClosed = onPaneClosed;
    }

    private boolean paneOpened = false;

    public boolean isPaneOpened() {
        return paneOpened;
    }

    /**
     * The flag is set before the callback runs, so a callback reading isPaneOpened already sees
     * true.
     */
    public void paneOpened() {
        paneOpened = true;
        if (null != onPaneOpened) {
            onPaneOpened.run();
        }
    }

    /**
     * The flag is cleared before the callback runs, so a callback sees isPaneOpened as false.
     */
    public void paneClosed() {
        paneOpened = false;
        if (null != onPaneClosed) {
            onPaneClosed.run();
        }
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    /**
     * Loads the icon from the classpath, fixes it to 34 by 34 (fit values without preserveRatio
     * stretch it to that box), rotates it by the given degrees and uses it as the button's only
     * graphic.
     */
    private Button createMoveBtn(String ressource, double rotate) {
        final Button moveBtn = new Button();
        final ImageView imageView = new ImageView(new Image(PowderPaneS1.class.getResourceAsStream(ressource)));

        imageView.setFitHeight(34);
        imageView.setFitWidth(34);
        imageView.setRotate(rotate);
        moveBtn.setGraphic(imageView);
        moveBtn.getStyleClass().add(MOVEBTN_STYLE);
        return moveBtn;

    }

    public TextField getStepTxtf() {
        return stepTxtf;
    }

    public Button getlUpBtn() {
        return lUpBtn;
    }

    public Button getlDownBtn() {
        return lDownBtn;
    }

    public Button getrUpBtn() {
        return rUpBtn;
    }

    public Button getrDownBtn() {
        return rDownBtn;
    }

    public Button getMoveSled() {
        return moveSled;
    }

    public Button getApplyPowder() {
        return applyPowderBtn;
    }

    public Button getBackBtn() {
        return backBtn;
    }

    public Button getContinueBtn() {
        return continueBtn;
    }

    Button getlStopBtn() {
        return lStopBtn;
    }

    Button getrStopBtn() {
        return rStopBtn;
    }

    Button getlTopBtn() {
        return lTopBtn;
    }

    Button getlBottomBtn() {
        return lBottomBtn;
    }

    Button getrTopBtn() {
        return rTopBtn;
    }

    Button getrBottomBtn() {
        return rBottomBtn;
    }

    /**
     * Package-private getters that reach into the bays: "print" or "printer" and "left" refer to
     * leftBay, while "powder" and "right" refer to rightBay.
     */
    HBox getPrintBayHeightLbl() {
        return leftBay.heightBar;
    }

    HBox getPowderBayHeightLabel() {
        return rightBay.heightBar;
    }

    HBox getWarningPowderPanePositionHbox() {
        return rightBay.warningHbox;
    }

    HBox getWarningPrinterPanePositionHBox() {
        return leftBay.warningHbox;
    }

    /**
     * Returns the powder bay's inner pane, not its PrinterBay VBox.
     */
    Pane getRightBay() {
        return rightBay.bayPane;
    }

    Pane getPowderBackGroundPane() {
        return rightBay.background;
    }

    Pane getPrinterBayBackgroundPane() {
        return leftBay.background;
    }

    Text getRightBayPlatformInfoText() {
        return rightBay.platformInfoText;
    }

    Text getRightBayPlatformInfoAdditionalText() {
        return rightBay.platformInfoAdditionalText;
    }

    Text getLeftBayPlatformInfoText() {
        return leftBay.platformInfoText;
    }

    Text getLeftBayPlatformInfoAdditionalText() {
        return leftBay.platformInfoAdditionalText;
    }

    Button getMovePowderBayToRefillForPrintPositionBtn() {
        return movePowderBayToRefillForPrintPositionBtn;
    }

}
