/*
 * Builds the powder step of the kit's setup flow as a white pane. At the top is a header with back
 * and continue buttons. Below it sit two bays, each flanked by a column of up and down movement
 * buttons, then a stretching gap, then a bottom bar with millimetre fields for the apply height,
 * the small step and the large step. The pane exposes its buttons and fields through getters and
 * attaches no handlers to them itself. Two overlay panes can be laid over the layout; boolean
 * flags record whether each is currently a child. paneOpened and paneClosed keep an open flag and
 * run optional callbacks.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.core.gui.BottomControls;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;

import java.text.DecimalFormat;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * Layout of the powder pane with the bay movement controls.
 */
public class PowderPaneKit extends SubContentPane {

	private static final String TITLE = "3. Powder";

	/**
	 * Initial texts of the small step, large step and apply-height fields, in millimetres to match
	 * the "mm" labels placed beside those fields.
	 */
	public static final String SMALL_STEP_DEF_VALUE = "0.1";
	public static final String LARGE_STEP_DEF_VALUE = "5";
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

	private static final int D_S = 1;// DEFAULT STEPSIZE
	private static final int D_L = 6;// DEFAULT LARGE STEPSIZE

	private final Rectangle lPlatform = new Rectangle(12, 12);
	private final Rectangle rPlatform = new Rectangle(12, 12);

	private final StackPane lBStack = new StackPane();
	private final StackPane rBStack = new StackPane();

	private final TextField smallStpTxtF;

	private final TextField largeStpTxtF;

	private final Button lUpBtn;
	private final Button lUupBtn;
	private final Button rUupBtn;
	private final Button lDownBtn;
	private final Button lDdownBtn;

	private final Button rUpBtn;
	private final Button rDownBtn;
	private final Button rDdownBtn;

	private final Button moveSled;

	private final Button applyPowderBtn;

	private final Label printBayHeightLbl = new Label("65 mm");
	private final Label powderBayHeightLabel = new Label("65 mm");

	private Double _tmp_currentPrintBayHeight = 65d;
	private Double _tmp_currentPowderBayHeight = 65d;

	private final Double _tmp_max_bay_height = 130d;

	private final DecimalFormat bayHeightFormat = new DecimalFormat("#.##");

	private final TextField applyPowderHeightTxtF;

	private final Button backBtn;

	private final Button continueBtn;

	private final Button lTopBtn;
	private final Button lBottomBtn;
	private final Button rTopBtn;
	private final Button rBottomBtn;

	private final HBox header;
	private final StackPane centerSpring;
	private final HBox bayFrameHBox;

	private final HBox bottomBar;

	private final StackPane connectUSBInfoStack;
	private final StackPane notPowderPrepModeStack;
	private final Label notPowderPrepModeLbl;
	private final String notPowderPrepModeLblDefText;

	/**
	 * Instantiates a new powder pane.
	 */
	public PowderPaneKit() {

		setStyle("-fx-background-color: white;");

		// This spring grows to take all spare width in the header, which pushes the back button to
		// the left edge and the continue button to the right edge.
		final StackPane spring = new StackPane();
		spring.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		HBox.setHgrow(spring, Priority.ALWAYS);
		backBtn = new Button("back");
		backBtn.getStyleClass().add(BACK_BTN_STYLE);
		continueBtn = new Button("continue");
		continueBtn.getStyleClass().add(CONTINUE_BTN_STYLE);
		header = new HBox(backBtn, spring, continueBtn);
		// A pref height of -1 is Region.USE_COMPUTED_SIZE and a max height of NEGATIVE_INFINITY is
		// USE_PREF_SIZE, so the header keeps its own height instead of stretching inside the outer
		// VBox.
		header.setPrefHeight(-1);
		header.setMaxHeight(Double.NEGATIVE_INFINITY);
		header.setMaxWidth(Double.MAX_VALUE);

		bayFrameHBox = new HBox();

		bayFrameHBox.getStyleClass().add("bay-frame-hbox");

		// from left to right
		final StackPane leftSpring = new StackPane();
		// The left and right springs both grow with ALWAYS priority and share the spare width
		// equally, which keeps the bays and their button columns centred.
		leftSpring.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(leftSpring, Priority.ALWAYS);
		final StackPane rightSpring = new StackPane();
		rightSpring.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(rightSpring, Priority.ALWAYS);

		final StackPane leftBay = new StackPane();
		leftBay.getStyleClass().add("bay-r");

		final StackPane rightBay = new StackPane();
		rightBay.getStyleClass().add("bay-l");

		final StackPane spacer = new StackPane();
		spacer.getStyleClass().add("bay-spacer");

		// A rotation of -90 turns the icon a quarter turn counterclockwise and 90 a quarter turn
		// clockwise, so each up and down pair reuses the same image file.
		lTopBtn = createMoveBtn("/skip-forward.png", -90);
		lUupBtn = createMoveBtn("/fast-forward.png", -90);
		lUpBtn = createMoveBtn("/forward.png", -90);
		lDownBtn = createMoveBtn("/forward.png", 90);
		lDdownBtn = createMoveBtn("/fast-forward.png", 90);
		lBottomBtn = createMoveBtn("/skip-forward.png", 90);

		final StackPane mSpringL = new StackPane();
		mSpringL.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(mSpringL, Priority.ALWAYS);

		// Top to bottom the column holds fast up, up, a growing spring, down and fast down; the
		// spring keeps the up buttons at the top and the down buttons at the bottom.
		final VBox leftMovementVBox = new VBox(lUupBtn, lUpBtn, mSpringL, lDownBtn, lDdownBtn);
		leftMovementVBox.getStyleClass().add("movement-vbox-l");

		rTopBtn = createMoveBtn("/skip-forward.png", -90);
		rUupBtn = createMoveBtn("/fast-forward.png", -90);
		rUpBtn = createMoveBtn("/forward.png", -90);
		rDownBtn = createMoveBtn("/forward.png", 90);
		rDdownBtn = createMoveBtn("/fast-forward.png", 90);
		rBottomBtn = createMoveBtn("/skip-forward.png", 90);

		final StackPane mSpringR = new StackPane();
		mSpringR.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(mSpringR, Priority.ALWAYS);

		final VBox rightMovementVBox = new VBox(rUupBtn, rUpBtn, mSpringR, rDownBtn, rDdownBtn);
		rightMovementVBox.getStyleClass().add("movement-vbox-r");

		// Left to right the row holds: spring, left buttons, left bay, spacer, right bay, right
		// buttons, spring.
		bayFrameHBox.getChildren().addAll(leftSpring, //
				leftMovementVBox, leftBay, spacer, rightBay, //
				rightMovementVBox, rightSpring);

		final BottomControls.CLabel label = new BottomControls.CLabel("Apply Powder");
		applyPowderBtn = new BottomControls.CButton("Apply");
		applyPowderHeightTxtF = new TextField(APPLY_POWDER_HEIGHT_DEF_VALUE);

		final VBox applyBox = BottomControls.newCVBox(label,
				BottomControls.newCBox(BottomControls.newUnitsTxtF(applyPowderHeightTxtF, new Label("mm")), applyPowderBtn)

		);

		moveSled = new BottomControls.CButton("Move Sled");

		smallStpTxtF = new TextField(SMALL_STEP_DEF_VALUE);
		final VBox smallSteppBox = BottomControls.newCVBox( //
				new BottomControls.CLabel("Small Step"), //
				BottomControls.newCBox(BottomControls.newUnitsTxtF(smallStpTxtF, new Label("mm"))));

		largeStpTxtF = new TextField(LARGE_STEP_DEF_VALUE);
		final VBox largeSteppBox = BottomControls.newCVBox( //
				new BottomControls.CLabel("Large Step"), //
				BottomControls.newCBox(BottomControls.newUnitsTxtF(largeStpTxtF, new Label("mm"))));

		// The bottom bar holds, in order, the apply-powder field with its button, then the small
		// step field, then the large step field.
		bottomBar = new HBox(applyBox, smallSteppBox, largeSteppBox);
		bottomBar.getStyleClass().add("kitgui-bottom-bar");

		// This spring takes all spare height, so the bottom bar stays at the bottom of the pane.
		centerSpring = new StackPane();
		centerSpring.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(centerSpring, Priority.ALWAYS);

		// The default text is kept in a field and returned by getNotPowderPrepModeLblDefText, so a
		// caller that changes the label through getNotPowderPrepModeLbl can put the text back.
		notPowderPrepModeLblDefText = "Dalsavex Kit is not idle";
		notPowderPrepModeLbl = new Label(notPowderPrepModeLblDefText);

		notPowderPrepModeLbl.getStyleClass().add("drag-and-drop-txt-metal");

		final VBox notPowderPrepModeVbox = new VBox(notPowderPrepModeLbl);
		// Computed pref size with the max set to the pref size keeps the box at its content size,
		// so the surrounding StackPane centres it instead of stretching it.
		notPowderPrepModeVbox.setPrefHeight(-1);
		notPowderPrepModeVbox.setPrefWidth(-1);
		notPowderPrepModeVbox.setMaxHeight(Double.NEGATIVE_INFINITY);
		notPowderPrepModeVbox.setMaxWidth(Double.NEGATIVE_INFINITY);

		notPowderPrepModeVbox.getStyleClass().add("dragdrop-txtsymbol-vbox");
		// STYLE
		notPowderPrepModeStack = new StackPane(notPowderPrepModeVbox);
		// White at 0.8 opacity lets the layout underneath show through, dimmed.
		notPowderPrepModeStack.setStyle("-fx-background-color:rgba(255,255,255,0.8);");

		// This overlay is built once here and is only added to or removed from the children by
		// setConnectUSBVisible.
		connectUSBInfoStack = new ConnnectUsbPaneKit();

		// The layout is the first child. Overlays added later come after it in the child list, and
		// JavaFX paints later children above earlier ones.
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
	 * Mirrors whether connectUSBInfoStack is among the children. JavaFX rejects adding the same
	 * node twice, so a repeated setConnectUSBVisible(true) must not add it again.
	 */
	private boolean connectVisible = false;

	public final void setConnectUSBVisible(final boolean visible) {
		// Only a real change of state touches the children: calling with true twice adds the
		// overlay once, and calling with false while it is hidden does nothing.
		if (visible & !connectVisible) {
			getChildren().add(connectUSBInfoStack);
			connectVisible = true;
		} else if (!visible & connectVisible) {
			getChildren().remove(connectUSBInfoStack);
			connectVisible = false;
		}
	}

	/**
	 * Mirrors whether notPowderPrepModeStack is among the children.
	 */
	private boolean notIdleVisible = false;

	public final void setNotIdleVisible(final boolean visible) {
		// The not-idle overlay is added only while the USB overlay is absent. If connectVisible is
		// true, a call with true does nothing and leaves the flag false. Hiding it does not depend
		// on the USB overlay.
		if (!connectVisible & !notIdleVisible & visible) {
			getChildren().add(notPowderPrepModeStack);
			notIdleVisible = true;
		} else if (notIdleVisible & !visible) {
			getChildren().remove(notPowderPrepModeStack);
			notIdleVisible = false;
		}
	}

	/**
	 * Optional callbacks run from paneOpened and paneClosed; null means no callback.
	 */
	private Runnable onPaneOpened;

	private Runnable onPaneClosed;

	public void setOnPaneOpened(final Runnable onPaneOpened) {
		this.onPaneOpened = onPaneOpened;
	}

	public void setOnPaneClosed(final Runnable onPaneClosed) {
		this.onPaneClosed = onPaneClosed;
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	private boolean paneOpened = false;

	public boolean isPaneOpened() {
		return paneOpened;
	}

	@Override
	public void paneOpened() {
		// The flag is set before the callback runs, so isPaneOpened already returns true inside
		// onPaneOpened.
		this.paneOpened = true;
		if (null != onPaneOpened) {
			onPaneOpened.run();
		}
	}

	@Override
	public void paneClosed() {
		// The flag is cleared before onPaneClosed runs, so the callback already sees the pane as
		// closed.
		this.paneOpened = false;
		if (null != onPaneClosed) {
			onPaneClosed.run();
		}
	}

	/**
	 * The leading slash in the resource path makes getResourceAsStream look the image up from the
	 * classpath root. The icon is fitted to 34 by 34 and rotated by the given degrees before it
	 * becomes the button's graphic.
	 */
	private Button createMoveBtn(final String ressource, final double rotate) {

		final Button mvBtn = new Button();
		final ImageView imageView = new ImageView(new Image(PowderPaneKit.class.getResourceAsStream(ressource)));
		imageView.setFitHeight(34);
		imageView.setFitWidth(34);
		imageView.setRotate(rotate);
		mvBtn.setGraphic(imageView);
		mvBtn.getStyleClass().add(MOVEBTN_STYLE);

		return mvBtn;

	}

	public TextField getSmallStpTxtF() {
		return smallStpTxtF;
	}

	public TextField getLargeStpTxtF() {
		return largeStpTxtF;
	}

	public Button getlUpBtn() {
		return lUpBtn;
	}

	public Button getlUupBtn() {
		return lUupBtn;
	}

	public Button getrUupBtn() {
		return rUupBtn;
	}

	public Button getlDownBtn() {
		return lDownBtn;
	}

	public Button getlDdownBtn() {
		return lDdownBtn;
	}

	public Button getrUpBtn() {
		return rUpBtn;
	}

	public Button getrDownBtn() {
		return rDownBtn;
	}

	public Button getrDdownBtn() {
		return rDdownBtn;
	}

	public Button getMoveSled() {
		return moveSled;
	}

	public Button getApplyPowder() {
		return applyPowderBtn;
	}

	/**
	 * Does nothing in this class; it is protected, so a subclass can override it.
	 */
	protected void toggleDemoMode(final boolean demoMode) {

	}

	public Button getBackBtn() {
		return backBtn;
	}

	/**
	 * Getter for the continue button.
	 * 
	 * @return continueBtn
	 */
	public Button getContinueBtn() {
		return continueBtn;
	}

}
