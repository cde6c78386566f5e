/*
 * Builds the layer preview step: a header with back and continue buttons above a content stack. In
 * the stack, a 2D preview world sized to the kit's maximum print area is overlaid with a layer
 * slider and label anchored on the left. The slider, the label, the preview holder and two integer
 * properties (displayed layer and layer total, both starting at 0) are exposed, and this class
 * binds none of them. Opening and closing the pane do nothing here.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.ddd.PreviewWorld2D;
import ch.dalsavex.central.ddd.PrintPreviewDimension;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.kit.PrinterSpecKit;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PreviewPane extends SubContentPane {

	private static final String TITLE = "Preview";

	public static final String LAYER_LABEL_PREFIX = "Layer ";

	private static final String SLIDER_HOLDER = "preview-slider-holder";
	private static final String SLIDER_STYLE = "preview-slider";
	private static final String LAYER_LABEL = "preview-layer-label";

	private static final String CONTINUE_BTN_STYLE = "continue-button";
	private static final String BACK_BTN_STYLE = "back-button";

	private final Slider layerSlider;
	private final Label layerLabel = new Label();
	private final IntegerProperty displayingLayer = new SimpleIntegerProperty(0);
	private final IntegerProperty layerTotal = new SimpleIntegerProperty(0);

	private final StackPane layerPreviewPaneHolder;

	// this pane with the 2D print preview
	private final PreviewWorld2D previewPane2D;

	public PreviewWorld2D getPreviewPane2D() {
		return previewPane2D;
	}

	public StackPane getLayerPreviewPaneHolder() {
		return layerPreviewPaneHolder;
	}

	public Slider getLayerSlider() {
		return layerSlider;
	}

	public Label getLayerLabel() {
		return layerLabel;
	}

	public IntegerProperty displayingLayer() {
		return displayingLayer;
	}

	public IntegerProperty layerTotal() {
		return layerTotal;
	}

	private final Button backBtn;
	private final Button continueBtn;

	/**
	 * Instantiates a new printer gui preview info pane object.
	 */
	public PreviewPane() {
		// The inline max size of 10000 in both directions lets the pane stretch far beyond its
		// content.
		setStyle("-fx-background-color: white;-fx-max-height: 10000; -fx-max-width: 10000");

		// initialize with the max dimensions
		final PrinterSpec.PrintCube dim = PrinterSpecKit.getDefaultPrintCubeMaxDimensions();
		previewPane2D = new PreviewWorld2D(new PrintPreviewDimension(dim.getXLength(), dim.getYLength()));

		// The preview is wrapped in its own holder, which getLayerPreviewPaneHolder returns.
		layerPreviewPaneHolder = new StackPane();
		layerPreviewPaneHolder.getChildren().add(previewPane2D);

		final StackPane content = new StackPane();
		content.getChildren().add(layerPreviewPaneHolder);

		final VBox sliderVBox = new VBox();
		layerSlider = new Slider();
		// The initial range is 2 to 10.
		layerSlider.setMin(2);
		layerSlider.setMax(10);

		layerSlider.getStyleClass().add(SLIDER_STYLE);

		// The slider takes the column's spare height, and the layer label sits below it.
		VBox.setVgrow(layerSlider, Priority.ALWAYS);

		sliderVBox.getChildren().add(layerSlider);

		layerLabel.getStyleClass().add(LAYER_LABEL);

		sliderVBox.getChildren().add(layerLabel);

		sliderVBox.getStyleClass().add(SLIDER_HOLDER);
		// CENTER_LEFT anchors the slider column to the left edge over the preview, which is
		// centred by default.
		StackPane.setAlignment(sliderVBox, Pos.CENTER_LEFT);

		content.getChildren().add(sliderVBox);

		final StackPane spring = new StackPane();
		spring.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		HBox.setHgrow(spring, Priority.ALWAYS);
		backBtn = new Button("back");
		backBtn.getStyleClass().add(BACK_BTN_STYLE);
		continueBtn = new Button("continue");
		continueBtn.getStyleClass().add(CONTINUE_BTN_STYLE);
		final HBox header = new HBox(backBtn, spring, continueBtn);
		header.setPrefHeight(-1);
		header.setMaxHeight(Double.NEGATIVE_INFINITY);
		header.setMaxWidth(Double.MAX_VALUE);

		// The content stack takes all height left below the header.
		VBox.setVgrow(content, Priority.ALWAYS);
		final VBox topVBox = new VBox(header, content);

		getChildren().add(topVBox);

	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	public void paneOpened() {

	}

	@Override
	public void paneClosed() {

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
