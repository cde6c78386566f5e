/*
 * Builds the placing screen: a 3D world where models are positioned, a bottom bar of number fields
 * and buttons, a continue button at the top right, and a drag-and-drop hint drawn over the rest.
 * Mouse, scroll, zoom and key events of the world go to a PlacingPaneController. The bottom bar
 * binds to the controller's observable position, rotation and scale values and to its enabled
 * flags. Number fields can be edited freely and are committed only when they lose focus, which
 * calls a controller handler with the value from focus gain and the final value. Models enter
 * through handoverPrint3DModel as add commands submitted to the world. The shortcut set is
 * registered with the default ShortcutHandler in paneOpened and removed in paneClosed.
 */
package ch.dalsavex.central.ddd;

import static ch.dalsavex.central.core.gui.BottomControls.newCBox;
import static ch.dalsavex.central.core.gui.BottomControls.newCVBox;
import static ch.dalsavex.central.core.gui.BottomControls.newUnitsTxtF;

import ch.dalsavex.central.core.gui.BottomControls.CButton;
import ch.dalsavex.central.core.gui.BottomControls.CButtonIcon;
import ch.dalsavex.central.core.gui.BottomControls.CCLabel;
import ch.dalsavex.central.core.gui.BottomControls.CLabel;
import ch.dalsavex.central.ddd.history.AddCommand;
import ch.dalsavex.central.gui.windowapi.shortcut.ShortcutHandler;
import ch.dalsavex.central.gui.windowapi.shortcut.TemporaryShortcut;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;

import com.badlogic.gdx.math.collision.BoundingBox;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane to place Print3DModels
 * 
 */
public class PlacingPane extends SubContentPane {

	private static final Logger logger = LoggerFactory.getLogger(PlacingPane.class);

	/**
	 * Shared with PlacingControls, which reads and temporarily restores its selected models when
	 * committing a number field.
	 */
	final PlacingWorld3D placingWorld;
	private final StackPane dragAndDropStack;
	private final Button placeContinueButton;
	private final PlacingPaneController controller;
	/**
	 * Its focusedAnyBinding gates every shortcut handler of this pane, so typing in a number field
	 * never triggers undo, delete or select all.
	 */
	private PlacingControls controls;
	/**
	 * Backs the read-only property returned by dragAndDropIndicatorVisible; it starts true,
	 * matching the hint shown at construction.
	 */
	private ReadOnlyBooleanWrapper dragAndDropIndicatorVisibleWrapper = new ReadOnlyBooleanWrapper(true);

	/**
	 * Handlers handed to the default ShortcutHandler as one set in paneOpened and taken back in
	 * paneClosed; only the constructor fills it.
	 */
	private final Set<TemporaryShortcut> temporaryShortcuts = new HashSet<TemporaryShortcut>();

	public PlacingPane(final PreviewWorld3DConfig previewConfig) {

		placingWorld = new PlacingWorld3D(previewConfig);

		// The controller must be assigned before PlacingControls is built, because that
		// constructor binds disable states and field texts to controller properties.
		controller = new PlacingPaneController(placingWorld);

		// Routes the pointer, scroll and zoom gestures of the 3D world to the controller.
		placingWorld.setOnMousePressed(controller::onMousePressed);
		placingWorld.setOnMouseDragged(controller::onMouseDragged);
		placingWorld.setOnMouseReleased(controller::onMouseReleased);
		placingWorld.setOnScroll(controller::onScroll);
		placingWorld.setOnScrollStarted(controller::onScrollStarted);
		placingWorld.setOnScrollFinished(controller::onScrollFinished);
		placingWorld.setOnZoomStarted(controller::onZoomStarted);
		placingWorld.setOnZoom(controller::onZoom);
		placingWorld.setOnKeyPressed(controller::onKeyPressed);
		placingWorld.setOnKeyReleased(controller::onKeyReleased);
		placingWorld.setOnZoomFinished(controller::onZoomFinished);

		// The controller's key handlers are registered a second time as temporary shortcuts,
		// alongside the world's own key handlers set above.
		temporaryShortcuts.add(new TemporaryShortcut(KeyEvent.KEY_PRESSED, controller::onKeyPressed,
				"placing pane controller keydown", ""));
		temporaryShortcuts.add(new TemporaryShortcut(KeyEvent.KEY_RELEASED, controller::onKeyReleased,
				"placing pane controller keyup", ""));

		controls = new PlacingControls();

		// Lets the 3D world take all the vertical space that the bottom bar leaves over.
		VBox.setVgrow(placingWorld, Priority.ALWAYS);
		VBox contentBox = new VBox(placingWorld, controls);
		getChildren().add(contentBox);

		placeContinueButton = new Button("continue");
		placeContinueButton.getStyleClass().add("continue-button");

		HBox continueBox = new HBox(placeContinueButton);
		StackPane.setAlignment(continueBox, Pos.TOP_RIGHT);
		continueBox.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
		// NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box is capped at its preferred size;
		// without the cap a stretching parent could spread it over the whole pane and the
		// TOP_RIGHT alignment would have no visible effect.
		continueBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		getChildren().add(continueBox);

		Rectangle rectangle = new Rectangle(400, 250);
		// The bindings replace the 400 by 250 starting size at once: on an 800 by 600 pane the
		// dashed rectangle becomes 400 by 300.
		rectangle.heightProperty().bind(heightProperty().divide(2));
		rectangle.widthProperty().bind(widthProperty().divide(2));
		rectangle.getStyleClass().add("dragdrop-dashed-rectangle");

		Label label = new Label("Drag and drop STL files here");
		label.getStyleClass().add("drag-and-drop-txt");
		ImageView imageView = new ImageView(new Image(PlacingPane.class.getResourceAsStream("/dragdrop.png")));
		VBox vBox = new VBox(imageView, label);
		vBox.setPrefHeight(Region.USE_COMPUTED_SIZE);
		vBox.setPrefWidth(Region.USE_COMPUTED_SIZE);
		// The same USE_PREF_SIZE cap as the continue box keeps the image and label together as a
		// compact group inside the stack.
		vBox.setMaxHeight(Double.NEGATIVE_INFINITY);
		vBox.setMaxWidth(Double.NEGATIVE_INFINITY);
		vBox.getStyleClass().add("dragdrop-txtsymbol-vbox");

		dragAndDropStack = new StackPane(rectangle, vBox);
		dragAndDropStack.getStyleClass().add("drag-and-drop-stack");
		// Added last, so it is drawn above the world and the continue button.
		getChildren().add(dragAndDropStack);
		
		// Sets the wrapper and the stack together, so the property and the visible hint start in
		// agreement.
		setDragAndDropIndicatorVisible(true);
		
		// These handlers run on key release and read controls.focusedAnyBinding when they fire, so
		// controls must be built before the shortcuts are ever registered.
		temporaryShortcuts.add(new TemporaryShortcut(KeyEvent.KEY_RELEASED, this::onSelectAllKey, "Select all", "Select all 3D objects"));
		temporaryShortcuts.add(new TemporaryShortcut(KeyEvent.KEY_RELEASED, this::onDeleteKey, "delete 3D object", "deletes selected 3D object"));
		temporaryShortcuts.add(new TemporaryShortcut(KeyEvent.KEY_RELEASED, this::onUndoRedoKey, "undo redo", "undo redo"));

	}

	public PlacingWorld3D getPlacingWorld3D() {
		return placingWorld;
	}

	public boolean isModelOutsidePrinterCuboid() {
		return placingWorld.isModelsOutsideMaxVolume();
	}

	public boolean isModelOutsidePrefPrinterCuboid() {
		return placingWorld.isModelsOutsidePrefVolume();
	}

	public boolean isModelsOutsidePrefVolumeWarningShowing() {
		return placingWorld.isModelsOutsidePrefVolumeWarningShowing();
	}

	public Button getPlaceContinueButton() {
		return placeContinueButton;
	}

	public ReadOnlyBooleanProperty dragAndDropIndicatorVisible() {
		return dragAndDropIndicatorVisibleWrapper;
	}

	/**
	 * Hidden also means unmanaged, so the hint takes no part in layout while it is off; the
	 * read-only property lets other code observe the state without changing it.
	 */
	public final void setDragAndDropIndicatorVisible(boolean visible) {
		dragAndDropIndicatorVisibleWrapper.set(visible);
		dragAndDropStack.setVisible(visible);
		dragAndDropStack.setManaged(visible);
	}

	/**
	 * Defaults to automatic placing.
	 */
	public void handoverPrint3DModel(Print3DModel print3DModel) {
		handoverPrint3DModel(print3DModel, true);
	}

	/**
	 * Each model is wrapped in its own AddCommand, carrying the autoplacing flag, and submitted to
	 * the world.
	 */
	public void handoverPrint3DModel(Print3DModel print3DModel, boolean autoplacing) {
		AddCommand command = new AddCommand(print3DModel, placingWorld, autoplacing);
		placingWorld.submitCommand(command, true);
	}

	/**
	 * Submits one command per model in the collection's iteration order; an empty collection
	 * submits nothing.
	 */
	public void handoverPrint3DModel(Collection<Print3DModel> print3DModels, boolean autoplacing) {
		for (Print3DModel print3DModel : print3DModels) {
			handoverPrint3DModel(print3DModel, autoplacing);
		}
	}

	/**
	 * If no default ShortcutHandler exists, the error is logged and the pane still turns on
	 * collision visuals and registers itself with PlacingPaneIOHandler.
	 */
	public void paneOpened() {
		ShortcutHandler shortcutHandler = ShortcutHandler.getDefault();
		if (shortcutHandler != null) {
			shortcutHandler.addTemporaryShortcut(temporaryShortcuts);
		} else {
			logger.error("Could not get default ShortcutHandler");
		}
		placingWorld.setCollisionVisuals(true);
		
		PlacingPaneIOHandler.setActivePlacingPane(this);
		
		logger.trace("placing pane opened");

	}

	/**
	 * Undoes paneOpened's shortcut registration and collision visuals; a missing handler is logged
	 * the same way.
	 */
	public void paneClosed() {
		ShortcutHandler shortcutHandler = ShortcutHandler.getDefault();
		if (shortcutHandler != null) {
			shortcutHandler.removeTemporaryShortcut(temporaryShortcuts);
		} else {
			logger.error("Could not get default ShortcutHandler");
		}
		placingWorld.setCollisionVisuals(false);
	}

	@Override
	public String getTitle() {
		return "1. Place ";
	}

	public void setPreferedPrinterVolumeCuboid(IAutoplacer.PlacingCuboid preferedPrinterVolumeCuboid) {
		placingWorld.setPreferredPrinterCuboid(preferedPrinterVolumeCuboid);
	}

	/**
	 * Only models inside the printer cuboid count: their combined bounds are computed, and the
	 * box's height is returned. In libGDX's BoundingBox, height is the extent along the y axis.
	 */
	public double calculatePrintheightEstimate() {
		BoundingBox bbWholeScene = placingWorld
				.computeBounds(placingWorld.getPrint3DModelsWithinPrinterCuboid());
		double height = bbWholeScene.getHeight();
		logger.debug("calculated print height as ({}).z = {}", bbWholeScene.toString(), height);
		return height;
	}
	
	/**
	 * Runs on key release through the shortcut set. Z and Y with the platform shortcut modifier
	 * (Ctrl, or Command on macOS) call undo and redo. The two checks are independent, and nothing
	 * happens while any number field has focus, so the keys edit text instead.
	 */
	private void onUndoRedoKey(KeyEvent keyEvent) {
		if (controls.focusedAnyBinding.get()) {
			// don't react to shortcuts while editing text fields
		} else {
			if (keyEvent.getCode() == KeyCode.Z && keyEvent.isShortcutDown()) {
				controller.undo();
			}
			if (keyEvent.getCode() == KeyCode.Y && keyEvent.isShortcutDown()) {
				controller.redo();
			}
		}
	}

	/**
	 * Fires the delete button rather than calling the controller, so the button's disable binding
	 * to deleteEnabledProperty decides; ButtonBase.fire does nothing on a disabled button.
	 */
	private void onDeleteKey(KeyEvent keyEvent) {
		if (controls.focusedAnyBinding.get()) {
			// don't react to delete shortcut while editing text fields
		} else {
			if (keyEvent.getCode() == KeyCode.DELETE) {
				// fire delete button
				controls.deleteButton.fire();
			}
		}
	}
	
	/**
	 * Replaces the selection in place with every model of the world; clearing first makes the
	 * result exactly all models, not the old selection plus them.
	 */
	private void onSelectAllKey(KeyEvent keyEvent) {
		if (controls.focusedAnyBinding.get()) {
			// don't react to shortcuts while editing text fields
		} else {
			if (keyEvent.getCode() == KeyCode.A && keyEvent.isShortcutDown()) {
				// modify selection manually
				placingWorld.getSelectedModels().clear();
				placingWorld.getSelectedModels().addAll(placingWorld.getAllPrint3DModels());
			}
		}
	}	

	/**
	 * Bottom bar of the pane. As an inner class it reads the outer controller and placingWorld,
	 * and its number fields commit to the controller only on focus loss, through bindNumberField.
	 */
	final class PlacingControls extends StackPane {

		private final TextField xField = new TextField("0");
		private final TextField yField = new TextField("0");
		private final TextField zField = new TextField("0");
		private final TextField pitchField = new TextField("0");
		private final TextField yawField = new TextField("0");
		private final TextField rollField = new TextField("0");
		private final TextField scaleField = new TextField("1");

		private final Button deleteButton;
		private final Button toStlButton;
		private final Button copyButton;
		private final Button volButton;
		private final Button resetButton;

		/**
		 * The pattern #.# shows at most one fractional digit and no trailing zeros, so 45.27 is
		 * shown as "45.3" and 90.0 as "90"; the angle converters use it.
		 */
		final DecimalFormat defaultFormat = new DecimalFormat("#.#");
		/**
		 * Same pattern, used by lengthConverter for the x, y, z and scale fields: 12.34 shows as
		 * "12.3".
		 */
		final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");

		private final Button toFrontButton = new CButton("to front");
		private final BooleanBinding focusedAnyBinding;
		private final Button autoplaceButton;
		private final Button smartRotateButton;
		
		{
			DecimalFormat decimalFormat = new DecimalFormat("#.##");
		}
		/**
		 * US symbols fix '.' as the decimal separator, so the three converters and the input
		 * filter parse "12.5" the same way under any default locale.
		 */
		final DecimalFormat usFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));

		private final StringConverter<Number> lengthConverter;

		private final StringConverter<Number> angleConverter180;

		private final StringConverter<Number> angleConverter360;

		/**
		 * Shared by all seven fields, each of which gets its own TextFormatter built from it.
		 */
		private final UnaryOperator<TextFormatter.Change> inputFilter;

		public PlacingControls() {
			EventHandler<ActionEvent> alternateActionHandler = this::onAlternateAction;

			deleteButton = new CButtonIcon("delete part", "/trash.png");
			toStlButton = new CButton("to STL");
			copyButton = new CButtonIcon("copy part", "/copy32.png");
			volButton = new CButton("Vol");
			resetButton = new CButtonIcon("reset part to STL coordinates", "/reset.png");
			autoplaceButton = new CButtonIcon("place part in printing area automatically", "/drop_straight.png");
			smartRotateButton = new CButtonIcon("smartly rotate part for optimal printing", "/rotate_atom_smart.png");

			SimpleDoubleProperty translationX = new SimpleDoubleProperty(0.0);
			SimpleDoubleProperty translationY = new SimpleDoubleProperty(0.0);
			SimpleDoubleProperty translationZ = new SimpleDoubleProperty(0.0);

			// negative angles are shown shifted by a full turn
			angleConverter360 = new StringConverter<Number>() {

				// Parsing from index 0 stops at the first character that can't belong to the
				// number, so "12x" gives 12. Text with no leading number, such as "" or "abc",
				// makes parse return null and thus gives 0.0.
				private Double parseNumber(String string) {
					try {
						Number parsed = usFormat.parse(string, new ParsePosition(0));
						if (parsed != null) {
							return parsed.doubleValue();
						}
					} catch (NumberFormatException e) {
						// fall back to 0
					}
					return 0.0;
				}

				@Override
				public Number fromString(String string) {
					return parseNumber(string);
				}

				@Override
				public String toString(Number object) {
					double d = object.doubleValue();
					// Example: -30 becomes 330 and is shown as "330", and -0.5 becomes 359.5,
					// shown as "359.5"; 45 is shown unchanged.
					return defaultFormat.format(d < 0.0 ? d + 360.0 : d);
				}
			};

			// pitch stays within a half turn, so it is shown as it is, negative values included
			angleConverter180 = new StringConverter<Number>() {

				// Same parsing as angleConverter360: unparseable text falls back to 0.0.
				private Double parseNumber(String string) {
					try {
						Number parsed = usFormat.parse(string, new ParsePosition(0));
						if (parsed != null) {
							return parsed.doubleValue();
						}
					} catch (NumberFormatException e) {
						// fall back to 0
					}
					return 0.0;
				}

				@Override
				public Number fromString(String string) {
					return parseNumber(string);
				}

				@Override
				public String toString(Number object) {
					double d = object.doubleValue();
					// Example: -30 is shown as "-30".
					return defaultFormat.format(d);
				}
			};

			// Parses like the angle converters and formats with oneDecimalFormat without any
			// shift, so a scale of 2.56 shows as "2.6" and -4 shows as "-4".
			lengthConverter = new StringConverter<Number>() {

				private Double parseNumber(String string) {
					try {
						Number parsed = usFormat.parse(string, new ParsePosition(0));
						if (parsed != null) {
							return parsed.doubleValue();
						}
					} catch (NumberFormatException e) {
						// fall back to 0
					}
					return 0.0;
				}

				@Override
				public Number fromString(String string) {
					return parseNumber(string);
				}

				@Override
				public String toString(Number object) {
					return oneDecimalFormat.format(object.doubleValue());
				}
			};

			EventHandler<ActionEvent> actionHandler = this::onAction;

			// accept only changes that leave a parseable number, an empty
			// text or a leading minus sign
			inputFilter = change -> {
				// An empty field is allowed so the user can clear it before typing; the converters
				// read it as 0.0.
				if (change.getControlNewText().isEmpty()) {
					return change;
				}
				// A lone ASCII minus is accepted only when typed at the very start (caret ends at
				// 1) of a field that has no minus yet. It must be let through here because
				// usFormat can't parse "-" alone, so the final check would reject it. A typed
				// Unicode minus sign is accepted wherever it is inserted.
				if (change.getText().equals("\u2212") || (change.getText().equals("-")
						&& change.getCaretPosition() == 1 && !change.getControlText().contains("-")
						&& !change.getControlText().contains("\u2212"))) {
					return change;
				}
				// Lets a deletion leave only a minus sign, for example deleting the 5 from "-5".
				if (change.isDeleted()
						&& (change.getControlNewText().equals("\u2212") || change.getControlNewText().equals("-"))) {
					return change;
				}
				// Anything else must parse completely. For "12.5" the parse position reaches 4,
				// the full length, and the change is kept. For "12.5x" parsing stops at 4 of 5,
				// and returning null makes the TextFormatter drop the change.
				ParsePosition position = new ParsePosition(0);
				Number number = usFormat.parse(change.getControlNewText(), position);
				if (number != null && position.getIndex() >= change.getControlNewText().length()) {
					return change;
				}
				return null;
			};

			xField.setTextFormatter(new TextFormatter<>(inputFilter));
			yField.setTextFormatter(new TextFormatter<>(inputFilter));
			zField.setTextFormatter(new TextFormatter<>(inputFilter));
			rollField.setTextFormatter(new TextFormatter<>(inputFilter));
			pitchField.setTextFormatter(new TextFormatter<>(inputFilter));
			yawField.setTextFormatter(new TextFormatter<>(inputFilter));
			scaleField.setTextFormatter(new TextFormatter<>(inputFilter));

			// Binding min width to pref width keeps the fields from shrinking below their
			// preferred width when the bar is short of space.
			xField.minWidthProperty().bind(xField.prefWidthProperty());
			yField.minWidthProperty().bind(yField.prefWidthProperty());
			zField.minWidthProperty().bind(zField.prefWidthProperty());
			rollField.minWidthProperty().bind(rollField.prefWidthProperty());
			yawField.minWidthProperty().bind(yawField.prefWidthProperty());
			pitchField.minWidthProperty().bind(pitchField.prefWidthProperty());
			scaleField.minWidthProperty().bind(scaleField.prefWidthProperty());

			VBox deleteBox = newCVBox(new CLabel(""), deleteButton);
			VBox xBox = newCVBox(new CLabel("x"), newCBox(newUnitsTxtF(xField, new Label("mm"))));
			VBox yBox = newCVBox(new CLabel("y"), newCBox(newUnitsTxtF(yField, new Label("mm"))));
			VBox zBox = newCVBox(new CLabel("z"), newCBox(newUnitsTxtF(zField, new Label("mm"))));
			VBox pitchBox = newCVBox(new CCLabel("x", "Pitch"), newCBox(newUnitsTxtF(pitchField, new Label("°"))));
			VBox yawBox = newCVBox(new CCLabel("y", "Yaw"), newCBox(newUnitsTxtF(yawField, new Label("°"))));
			VBox rollBox = newCVBox(new CCLabel("z", "Roll"), newCBox(newUnitsTxtF(rollField, new Label("°"))));
			VBox scaleBox = newCVBox(new CLabel("Scaling"), newCBox(newUnitsTxtF(scaleField, new Label(""))));
			VBox stlBox = newCVBox(new CLabel(""), toStlButton);
			VBox copyBox = newCVBox(new CLabel(""), copyButton);
			VBox volBox = newCVBox(new CLabel(""), volButton);
			VBox resetBox = newCVBox(new CLabel(""), resetButton);
			VBox toFrontBox = newCVBox(new CLabel(""), toFrontButton);
			VBox autoplaceBox = newCVBox(new CLabel(""), autoplaceButton);
			VBox smartRotateBox = newCVBox(new CLabel(""), smartRotateButton);

			// The order of this list is the left-to-right order of the bottom bar.
			HBox bottomBar = new HBox(deleteBox, copyBox, xBox, yBox, zBox, pitchBox, yawBox, rollBox, scaleBox,
					resetBox, autoplaceBox, smartRotateBox, volBox, toFrontBox);
			bottomBar.getStyleClass().add("kitgui-bottom-bar");
			getChildren().add(bottomBar);

			// hide unused controls
			toFrontButton.setDisable(true);
			toFrontButton.setVisible(false);
			toFrontButton.setManaged(false);

			volBox.setVisible(false);
			volBox.setManaged(false);
			volBox.setDisable(true);

			// Each control is enabled exactly while its controller flag is true; the three
			// translation fields share one flag and the three rotation fields another.
			copyButton.disableProperty().bind(controller.copyEnabledProperty().not());
			autoplaceButton.disableProperty().bind(controller.autoplacingEnabledProperty().not());
			deleteButton.disableProperty().bind(controller.deleteEnabledProperty().not());
			smartRotateButton.disableProperty().bind(controller.smartRotateEnabledProperty().not());
			resetButton.disableProperty().bind(controller.resetPositionEnabledProperty().not());
			xField.disableProperty().bind(controller.translateEnabledProperty().not());
			yField.disableProperty().bind(controller.translateEnabledProperty().not());
			zField.disableProperty().bind(controller.translateEnabledProperty().not());
			pitchField.disableProperty().bind(controller.rotateEnabledProperty().not());
			yawField.disableProperty().bind(controller.rotateEnabledProperty().not());
			rollField.disableProperty().bind(controller.rotateEnabledProperty().not());
			scaleField.disableProperty().bind(controller.scaleEnabledProperty().not());

			// Bidirectional converter bindings push every accepted text change through fromString
			// into the controller property, and show property changes through toString. The handle
			// consumers below are called separately, once per focus loss, with the old and new
			// value.
			xField.textProperty().bindBidirectional(controller.translationXProperty(), lengthConverter);
			yField.textProperty().bindBidirectional(controller.translationYProperty(), lengthConverter);
			zField.textProperty().bindBidirectional(controller.translationZProperty(), lengthConverter);
			scaleField.textProperty().bindBidirectional(controller.scaleProperty(), lengthConverter);

			rollField.textProperty().bindBidirectional(controller.rollProperty(), angleConverter360);
			// Pitch alone uses the 180 converter, so its negative values are not shifted.
			pitchField.textProperty().bindBidirectional(controller.pitchProperty(), angleConverter180);
			yawField.textProperty().bindBidirectional(controller.yawProperty(), angleConverter360);

			bindNumberField(xField, controller::handleTranslateX, lengthConverter);
			bindNumberField(yField, controller::handleTranslateY, lengthConverter);
			bindNumberField(zField, controller::handleTranslateZ, lengthConverter);

			// Scale passes "1" as emptyDefault, matching the field's starting text, where the
			// other fields use "0".
			bindNumberField(scaleField, controller::handleScale, lengthConverter, "1");

			bindNumberField(rollField, controller::handleRotateRoll, angleConverter360);
			bindNumberField(pitchField, controller::handleRotatePitch, angleConverter180);
			bindNumberField(yawField, controller::handleRotateYaw, angleConverter360);

			// true while any number field is being edited, shortcuts are ignored then
			focusedAnyBinding = xField.focusedProperty()
					.or(yField.focusedProperty())
					.or(zField.focusedProperty())
					.or(scaleField.focusedProperty())
					.or(rollField.focusedProperty())
					.or(pitchField.focusedProperty())
					.or(yawField.focusedProperty());
			focusedAnyBinding.addListener(this::onFocusedChanged);

			// actions
			copyButton.setOnAction(controller::handleCopy);
			autoplaceButton.setOnAction(controller::handleAutoplace);
			deleteButton.setOnAction(controller::handleDelete);
			smartRotateButton.setOnAction(controller::handleSmartRotate);
			resetButton.setOnAction(controller::handleResetPosition);

		}

		private void onFocusedChanged(ObservableValue o, Boolean oldValue, Boolean newValue) {
			
		}

		/**
		 * numberfields are committed on focus lost, indicated by a property
		 * switching from true to false
		 */
		private <T> void bindNumberField(TextField field, BiConsumer<T, T> consumer,
				StringConverter<T> converter) {
			// Uses "0" as the text treated as the empty-selection default.
			bindNumberField(field, consumer, converter, "0");
		}
		/**
		 * numberfields are committed on focus lost, indicated by a property
		 * switching from true to false
		 */
		private <T> void bindNumberField(TextField field, BiConsumer<T, T> consumer,
				StringConverter<T> converter, String emptyDefault) {
			// This focus listener stays for the life of the field. Each gain of focus (false to
			// true) installs a fresh text listener and a one-shot focus-lost listener.
			field.focusedProperty().addListener((ov, t, t1) -> {
				// bind to text only when focusing on this field

				if (!t && t1) {
					// get textfield values
					String initialDefault = field.getText();
					// A copy, so later selection changes while the field has focus don't alter
					// which models the edit belongs to.
					ArrayList<Print3DModel> saverPrint3DModels = new ArrayList<>(
							placingWorld.getSelectedModels());

					
					// Atomic holders are used because the listeners are lambdas or inner classes
					// and need effectively final references. Text equal to emptyDefault is
					// recorded only while the selection from focus gain stands, as an emptied
					// selection shows that text too.
					AtomicReference<String> definitiveNumText = new AtomicReference<>(
							initialDefault);
					// Set by any text change, even one that ends back at the original text, so
					// typing "5" and deleting it again still commits.
					AtomicBoolean hasChanged = new AtomicBoolean(false);

					ChangeListener<String> textChangeListener = (ObservableValue<? extends String> propinner,
							String oldValuetxt, String newtxt) -> {
								// the default text of another selection doesn't replace the last entered value
								if (!newtxt.equals(emptyDefault)
										|| saverPrint3DModels.equals(placingWorld.getSelectedModels())) {
									definitiveNumText.set(newtxt);
								}
								hasChanged.set(true);
					};

					// commit value upon focus lost
					ChangeListener<Boolean> focusLostListener = new ChangeListener<Boolean>() {

						@Override
						public void changed(ObservableValue<? extends Boolean> ov,
								Boolean oldv, Boolean newv) {
							// Only the true-to-false transition commits. The listener first
							// removes itself and the text listener, so the next focus gain doesn't
							// stack a second pair.
							if (oldv && !newv) {
								// focus lost
								field.focusedProperty().removeListener(this);
								field.textProperty().removeListener(textChangeListener);
								// If nothing was typed, no handler is called, so focusing a field
								// and leaving it has no effect.
								if (hasChanged.get()) {
									// save currently selected models
									ArrayList<Print3DModel> currentSelectedModels = new ArrayList<>(
											placingWorld.getSelectedModels());

									// restore selection from when editing started
									placingWorld.getSelectedModels().clear();
									// The selection is briefly set back to the snapshot so the
									// consumer acts on the models that were selected when editing
									// began; the current selection is put back afterwards.
									placingWorld.getSelectedModels().addAll(saverPrint3DModels);

									// sending value on focus change
									T lastNumber = converter.fromString(definitiveNumText.get());
									// The consumer gets both values parsed by the same converter:
									// a field showing "10" edited to "25" calls consumer(10.0,
									// 25.0). On a yaw field showing "330" for -30, the old value
									// arrives as 330.0.
									consumer.accept(converter.fromString(initialDefault), lastNumber);

									// restore
									// selected
									// models
									placingWorld.getSelectedModels().clear();
									placingWorld.getSelectedModels().addAll(currentSelectedModels);
								}
							}
						}

					};
					// Registered only after the snapshots above, so the text listener records
					// changes from this focus session alone.
					field.focusedProperty().addListener(focusLostListener);
					field.textProperty().addListener(textChangeListener);
				}

			});
		}

		private void onAction(ActionEvent actionEvent) {
		}

		private void onAlternateAction(ActionEvent actionEvent) {
		}

	}
}
