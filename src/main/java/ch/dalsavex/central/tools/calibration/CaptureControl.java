/*
 * Implements a JavaFX control that captures the mouse pointer and turns its motion, or the arrow
 * keys, into two scaled and clamped delta values. A small state machine drives it. Every mouse,
 * key and focus callback registered in the constructor is forwarded to currentState, which is
 * either idle or captured. switchStates runs the old state's exit hook before the new state's
 * enter hook. While captured, the cursor is hidden and a Robot warps the pointer back to an anchor
 * after each drag, so movement is read as distance from that anchor. The continue action fires a
 * ContinueEvent carrying the current deltas.
 */
package ch.dalsavex.central.tools.calibration;


import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.robot.Robot;
import javafx.stage.Screen;

public class CaptureControl extends Control {
	private static final double INCHES_TO_MILLIMETERS = 25.4;
	/**
	 * Distance added per arrow key press, before it is scaled by increasePerMillimeter.
	 */
	private static final double KEYBOARD_STEP_MILLIMETERS = 1.5;

    /**
     * Multiplier from measured millimeters to delta units, applied to both mouse drags and
     * keyboard steps.
     */
    private final DoubleProperty increasePerMillimeter = new SimpleDoubleProperty(1.0);
    /**
     * Button that, while idle, starts capturing at the press location.
     */
    private final ObjectProperty<MouseButton> captureButton = new SimpleObjectProperty<>(MouseButton.PRIMARY);
    private final ObjectProperty<MouseButton> continueButton = new SimpleObjectProperty<>(MouseButton.SECONDARY);
    private final ObjectProperty<MouseButton> releaseButton = new SimpleObjectProperty<>(MouseButton.MIDDLE);
	/**
	 * Button whose drags change the deltas and whose presses set a new anchor. It shares the
	 * primary default with captureButton, but the press that starts capture is handled by the idle
	 * state alone.
	 */
	private final ObjectProperty<MouseButton> dragButton = new SimpleObjectProperty<>(MouseButton.PRIMARY);
	/**
	 * Accumulated outputs. addDelta keeps them inside the min/max bounds below, but the public
	 * setters do not clamp.
	 */
	private final DoubleProperty deltaX = new SimpleDoubleProperty(0.0);
	private final DoubleProperty deltaY = new SimpleDoubleProperty(0.0);
	/**
	 * Infinite defaults leave the deltas unbounded until limits are set.
	 */
	private final DoubleProperty minX = new SimpleDoubleProperty(Double.NEGATIVE_INFINITY);
	private final DoubleProperty maxX = new SimpleDoubleProperty(Double.POSITIVE_INFINITY);
	private final DoubleProperty minY = new SimpleDoubleProperty(Double.NEGATIVE_INFINITY);
	private final DoubleProperty maxY = new SimpleDoubleProperty(Double.POSITIVE_INFINITY);
	/**
	 * When true, a continue action also ends capture before the event fires.
	 */
	private final BooleanProperty shouldAbort = new SimpleBooleanProperty(false);
	private final ObjectProperty<Background> normalBackground = new SimpleObjectProperty<>();
	private final ObjectProperty<Background> capturedBackground = new SimpleObjectProperty<>();
	/**
	 * Flips the sign of vertical movement, so moving up raises deltaY instead of lowering it.
	 */
	private final BooleanProperty invertDeltaY = new SimpleBooleanProperty(false);
	/**
	 * Custom property so that assigning a handler also registers it on this node for
	 * ContinueEvent.TYPE, through invalidated.
	 */
	private final ObjectProperty<EventHandler<ContinueEvent>> onContinue = new ObjectPropertyBase<EventHandler<ContinueEvent>>() {
		@Override
		public Object getBean() {
			return CaptureControl.this;
		}
		
		@Override
		public String getName() {
			return "onContinue";
		}
		
		@Override
		protected void invalidated() {
			CaptureControl.this.setEventHandler(ContinueEvent.TYPE, get());
		}
	};
	
	/**
	 * Warps the pointer to screen coordinates while captured.
	 */
	private final Robot robot;
	/**
	 * Starts as a no-op state so the first switchStates call has an exit hook to run; the
	 * constructor replaces it with IdleState at once.
	 */
	private CaptureState currentState = new CaptureState() {};
	
	public CaptureControl() {
		// Each handler looks up currentState when the event arrives, so a state switch needs no
		// re-registration.
		onMousePressedProperty().set(e -> currentState.handlePressed(e));
		onMouseDraggedProperty().set(e -> currentState.handleDragged(e));
		onMouseExitedProperty().set(e -> currentState.handleExited(e));
		onKeyPressedProperty().set(e -> currentState.handleKeyPressed(e));
		focusedProperty().addListener((observable, oldValue, newValue) -> currentState.handleFocusChanged(newValue));
		switchStates(new IdleState());
		// Both background listeners reapply the background that matches the current state, so a
		// change shows at once; any non-idle state counts as captured.
		normalBackgroundProperty().addListener(observable -> setBackground(currentState instanceof IdleState ? getNormalBackground() : getCapturedBackground()));
		capturedBackgroundProperty().addListener(observable -> setBackground(currentState instanceof IdleState ? getNormalBackground() : getCapturedBackground()));
		this.robot = new Robot();
	}
	
	/**
	 * Order matters: the old state restores the cursor and pointer before the new state sets its
	 * own background and focus.
	 */
	private void switchStates(CaptureState newState) {
		currentState.handleStateExit();
		currentState = newState;
		currentState.handleStateEnter();
	}
	
	/**
	 * Uses the primary screen's dpi wherever the control is shown. Example: at 96 dpi, 96 pixels
	 * is one inch, which gives 25.4 mm.
	 */
	private double convertPixelsToMillimeters(double pixels) {
		return pixels / Screen.getPrimary().getDpi() * INCHES_TO_MILLIMETERS;
	}
	
	/**
	 * The int casts truncate fractions, so 100.9 becomes 100.
	 */
	private void moveMouse(double screenX, double screenY) {
		robot.mouseMove((int) screenX, (int) screenY);
	}
	
	/**
	 * With shouldAbort set, capture ends first, and the event is still fired afterwards with the
	 * deltas as they stand.
	 */
	private void fireContinue() {
		if(shouldAbort.get()) {
			switchStates(new IdleState());
		}
		ContinueEvent event = new ContinueEvent(ContinueEvent.TYPE, getDeltaX(), getDeltaY());
		fireEvent(event);
	}

    public double getIncreasePerMillimeter() {
		return increasePerMillimeter.get();
	}

	public DoubleProperty increasePerMillimeterProperty() {
		return increasePerMillimeter;
	}

	public void setIncreasePerMillimeter(double increasePerMillimeter) {
		this.increasePerMillimeter.set(increasePerMillimeter);
	}

	public MouseButton getCaptureButton() {
		return captureButton.get();
	}

	public ObjectProperty<MouseButton> captureButtonProperty() {
		return captureButton;
	}

	public void setCaptureButton(MouseButton captureButton) {
		this.captureButton.set(captureButton);
	}

	public MouseButton getContinueButton() {
		return continueButton.get();
	}

	public ObjectProperty<MouseButton> continueButtonProperty() {
		return continueButton;
	}

	public void setContinueButton(MouseButton continueButton) {
		this.continueButton.set(continueButton);
	}

	public MouseButton getReleaseButton() {
		return releaseButton.get();
	}

	public ObjectProperty<MouseButton> releaseButtonProperty() {
		return releaseButton;
	}

	public void setReleaseButton(MouseButton releaseButton) {
		this.releaseButton.set(releaseButton);
	}

	public MouseButton getDragButton() {
		return dragButton.get();
	}

	public ObjectProperty<MouseButton> dragButtonProperty() {
		return dragButton;
	}

	public void setDragButton(MouseButton dragButton) {
		this.dragButton.set(dragButton);
	}

	public double getDeltaX() {
		return deltaX.get();
	}

	public DoubleProperty deltaXProperty() {
		return deltaX;
	}

	public void setDeltaX(double deltaX) {
		this.deltaX.set(deltaX);
	}

	public double getDeltaY() {
		return deltaY.get();
	}

	public DoubleProperty deltaYProperty() {
		return deltaY;
	}

	public void setDeltaY(double deltaY) {
		this.deltaY.set(deltaY);
	}
	
	public EventHandler<ContinueEvent> getOnContinue() {
		return onContinue.get();
	}
	
	public ObjectProperty<EventHandler<ContinueEvent>> onContinueProperty() {
		return onContinue;
	}
	
	public void setOnContinue(EventHandler<ContinueEvent> onContinue) {
		this.onContinue.set(onContinue);
	}

	public boolean isShouldAbort() {
		return shouldAbort.get();
	}

	public BooleanProperty shouldAbortProperty() {
		return shouldAbort;
	}

	public void setShouldAbort(boolean shouldAbort) {
		this.shouldAbort.set(shouldAbort);
	}

	public double getMinX() {
		return minX.get();
	}

	public DoubleProperty minXProperty() {
		return minX;
	}

	public void setMinX(double minX) {
		this.minX.set(minX);
	}

	public double getMaxX() {
		return maxX.get();
	}

	public DoubleProperty maxXProperty() {
		return maxX;
	}

	public void setMaxX(double maxX) {
		this.maxX.set(maxX);
	}

	public double getMinY() {
		return minY.get();
	}

	public DoubleProperty minYProperty() {
		return minY;
	}

	public void setMinY(double minY) {
		this.minY.set(minY);
	}

	public double getMaxY() {
		return maxY.get();
	}

	public DoubleProperty maxYProperty() {
		return maxY;
	}

	public void setMaxY(double maxY) {
		this.maxY.set(maxY);
	}
	
	public boolean isInvertDeltaY() {
		return invertDeltaY.get();
	}
	
	public BooleanProperty invertDeltaYProperty() {
		return invertDeltaY;
	}
	
	public void setInvertDeltaY(boolean invertDeltaY) {
		this.invertDeltaY.set(invertDeltaY);
	}

	public Background getNormalBackground() {
		return normalBackground.get();
	}

	public ObjectProperty<Background> normalBackgroundProperty() {
		return normalBackground;
	}

	public void setNormalBackground(Background normalBackground) {
		this.normalBackground.set(normalBackground);
	}

	public Background getCapturedBackground() {
		return capturedBackground.get();
	}

	public ObjectProperty<Background> capturedBackgroundProperty() {
		return capturedBackground;
	}

	public void setCapturedBackground(Background capturedBackground) {
		this.capturedBackground.set(capturedBackground);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new CaptureControlSkin(this);
	}
	
	/**
	 * Default no-op hooks let each state override only the events it reacts to.
	 */
	private interface CaptureState {
		default void handleStateEnter() {
			
		}
		
		default void handleStateExit() {
			
		}
		
		default void handlePressed(MouseEvent e) {
			
		}
		
		default void handleDragged(MouseEvent e) {
			
		}
		
		default void handleExited(MouseEvent e) {
			
		}
		
		default void handleKeyPressed(KeyEvent e) {
			
		}
		
		default void handleFocusChanged(boolean isFocused) {
			
		}
	}
	
	/**
	 * Waiting state: shows the normal background and reacts only to the capture button.
	 */
	private class IdleState implements CaptureState {
		@Override
		public void handleStateEnter() {
			setBackground(getNormalBackground());
		}

		@Override
		public void handlePressed(MouseEvent e) {
			if(e.getButton().equals(captureButton.get())) {
				// The press location becomes the anchor that the pointer is returned to.
				switchStates(new CapturedState(e.getScreenX(), e.getScreenY()));
			}
		}
	}
	
	/**
	 * Active state: the pointer is hidden and locked to an anchor, and drags or arrow keys feed
	 * addDelta.
	 */
	private class CapturedState implements CaptureState {
		private Cursor oldCursor = null;
		/**
		 * Anchor in screen coordinates. previousX/previousY hold the last position read and are
		 * set back to the anchor each time the pointer is warped.
		 */
		private double initialX;
		private double initialY;
		private double previousX;
		private double previousY;
		
		private CapturedState(double initialX, double initialY) {
			this.initialX = initialX;
			this.initialY = initialY;
		}

		@Override
		public void handlePressed(MouseEvent e) {
			// A drag-button press moves the anchor to the current pointer position. It is checked
			// first, so a button assigned to several roles acts only as the drag button.
			if(e.getButton().equals(dragButton.get())) {
				initialX = e.getScreenX();
				initialY = e.getScreenY();
				resetMousePosition();
			} else if(e.getButton().equals(releaseButton.get())) {
				switchStates(new IdleState());
			} else if(e.getButton().equals(continueButton.get())) {
				fireContinue();
			}
		}

		@Override
		public void handleDragged(MouseEvent e) {
			if(e.getButton().equals(dragButton.get())) {
				// Example: with the anchor at x 500 and 96 dpi, a drag event at 596 adds 25.4 mm
				// horizontally. The pointer is then warped back to 500, so the next event again
				// measures from the anchor.
				addDelta(convertPixelsToMillimeters(e.getScreenX() - previousX), convertPixelsToMillimeters(e.getScreenY() - previousY));
				previousX = e.getScreenX();
				previousY = e.getScreenY();
				resetMousePosition();
			}
		}
		
		@Override
		public void handleKeyPressed(KeyEvent e) {
			// Enter and Escape mirror the continue and release buttons. The arrow keys step by
			// KEYBOARD_STEP_MILLIMETERS, and all of these keys are consumed.
			switch(e.getCode()) {
			case ENTER:
				fireContinue();
				e.consume();
				break;
			case ESCAPE:
				switchStates(new IdleState());
				e.consume();
				break;
			case LEFT:
				addDelta(-KEYBOARD_STEP_MILLIMETERS, 0.0);
				e.consume();
				break;
			case RIGHT:
				addDelta(KEYBOARD_STEP_MILLIMETERS, 0.0);
				e.consume();
				break;
			case UP:
				addDelta(0.0, -KEYBOARD_STEP_MILLIMETERS);
				e.consume();
				break;
			case DOWN:
				addDelta(0.0, KEYBOARD_STEP_MILLIMETERS);
				e.consume();
				break;
			// Tab leaves capture without consuming the key; the idle state ignores focus changes,
			// so focus can move away afterwards.
			case TAB:
				switchStates(new IdleState());
				break;
			default:
				break;
			}
		}

		@Override
		public void handleFocusChanged(boolean isFocused) {
			// Losing focus while captured pulls it back, so keys keep reaching this control.
			if(!isFocused) {
				resetMousePosition();
				requestFocus();
			}
		}

		@Override
		public void handleExited(MouseEvent e) {
			// Leaving the control sends the pointer back to the anchor unless the event reports
			// the drag button.
			if(!e.getButton().equals(getDragButton())) {
				resetMousePosition();
			}
		}

		@Override
		public void handleStateEnter() {
			requestFocus();
			// Saves the scene cursor so handleStateExit can restore it after hiding it.
			oldCursor = getScene().getCursor();
			getScene().setCursor(Cursor.NONE);
			resetMousePosition();
			setBackground(capturedBackground.get());
		}

		@Override
		public void handleStateExit() {
			// Warps the pointer to the anchor before showing the cursor again; the next state's
			// enter hook switches the background.
			resetMousePosition();
			getScene().setCursor(oldCursor);
		}
		
		private void addDelta(double deltaMillimeterX, double deltaMillimeterY) {
			double deltaYScale = isInvertDeltaY() ? -1.0 : 1.0;

			// Each axis adds the scaled millimeters to the current value, then clamps to [min,
			// max]. Example: increasePerMillimeter 2, deltaX 10 and one right step of 1.5 mm give
			// 13, which becomes 12 when maxX is 12.
			double deltaX = Math.min(getMaxX(), Math.max(getMinX(), CaptureControl.this.deltaX.get() + increasePerMillimeter.get()*deltaMillimeterX));
			double deltaY = Math.min(getMaxY(), Math.max(getMinY(), CaptureControl.this.deltaY.get() + increasePerMillimeter.get()*deltaMillimeterY*deltaYScale));
			
			CaptureControl.this.deltaX.set(deltaX);
			CaptureControl.this.deltaY.set(deltaY);
		}
		
		private void resetMousePosition() {
			previousX = initialX;
			previousY = initialY;

			moveMouse(previousX, previousY);
		}
	}
	
	/**
	 * Empty skin, so the control shows only its background.
	 */
	private class CaptureControlSkin extends SkinBase<CaptureControl> {
		private CaptureControlSkin(CaptureControl control) {
			super(control);
		}
	}
}
