/*
 * Builds a layer-preview screen: a header row with back and continue buttons sits above a stack
 * that overlays a vertical slider-and-label column on a 2D preview world sized to the printer's
 * default preferred print area. The class only builds the controls and hands them out through
 * getters. Callers wire up the buttons, the slider and the two integer properties to the preview.
 * paneOpened and paneClosed do nothing here.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.ddd.PreviewWorld2D;
import ch.dalsavex.central.ddd.PrintPreviewDimension;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.sone.PrinterSpecSone;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PreviewPaneS1 extends SubContentPane {

    private static final boolean EXPERIMETNING = false;
    private static final String TITLE = "Preview";
    public static final String LAYER_LABEL_PREFIX = "Layer ";
    private static final String SLIDER_HOLDER = "preview-slider-holder";
    private static final String SLIDER_STYLE = "preview-slider";
    private static final String LAYER_LABEL = "preview-layer-label";
    private static final String CONTINUE_BTN_STYLE = "continue-button";
    private static final String BACK_BTN_STYLE = "back-button";

    private final Slider layerSlider;
    private final Label layerLabel = new Label();
    /**
     * Both properties start at 0 and are changed only by callers; nothing in this class binds to
     * or reads them.
     */
    private final IntegerProperty displayingLayer = new SimpleIntegerProperty(0);
    private final IntegerProperty layerTotal = new SimpleIntegerProperty(0);
    private final StackPane layerPreviewPaneHolder;
    private final PreviewWorld2D previewPane2D;
    private final Button backBtn;
    private final Button continueBtn;

    private final CheckBox newVisual;
    private final Button clearBtn;
    private final Button nextBtn;
    private final CheckBox drawJumps;

    public PreviewPaneS1() {

        // The inline max sizes of 10000 let the pane grow well beyond its computed size inside its
        // parent.
        setStyle("-fx-background-color: white;" +
                "-fx-max-height: 10000; -fx-max-width: 10000");

        // Only the X and Y lengths of the print cube are passed on, so the preview is a flat
        // top-down view of the build area.
        final PrinterSpec.PrintCube dim = PrinterSpecSone.getDefaultPrintCubePreferredDimensions();
        previewPane2D = new PreviewWorld2D(new PrintPreviewDimension(dim.getXLength(), dim.getYLength()));
        layerPreviewPaneHolder = new StackPane();
        // This holder is exposed through getLayerPreviewPaneHolder, so its children can be changed
        // apart from the slider overlay, which lives one level up in the content stack.
        layerPreviewPaneHolder.getChildren().add(previewPane2D);

        final StackPane content = new StackPane();
        content.getChildren().add(layerPreviewPaneHolder);

        final VBox sliderVBox = new VBox();
        layerSlider = new Slider();

        layerSlider.setMin(2);
        layerSlider.setMax(10);
        layerSlider.getStyleClass().add(SLIDER_STYLE);
        // ALWAYS vertical growth gives the slider the column's spare height and leaves the label
        // at its preferred height below it.
        VBox.setVgrow(layerSlider, Priority.ALWAYS);

        sliderVBox.getChildren().add(layerSlider);

        layerLabel.getStyleClass().add(LAYER_LABEL);
        sliderVBox.getChildren().add(layerLabel);

        newVisual = new CheckBox("new");
        newVisual.setSelected(true);

        drawJumps = new CheckBox("draw jumps");
        drawJumps.setSelected(false);

        clearBtn = new Button("clear");
        nextBtn = new Button("next");

        sliderVBox.getStyleClass().add(SLIDER_HOLDER);

        // The column is added after the preview holder, so it is drawn on top of the preview and
        // pinned to the left edge of the content stack.
        StackPane.setAlignment(sliderVBox, Pos.CENTER_LEFT);
        content.getChildren().add(sliderVBox);

        // This empty, unbounded pane takes all spare header width, which pushes backBtn to the
        // left edge and continueBtn to the right edge.
        final StackPane spring = new StackPane();
        spring.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        HBox.setHgrow(spring, Priority.ALWAYS);

        backBtn = new Button("back");
        backBtn.getStyleClass().add(BACK_BTN_STYLE);
        continueBtn = new Button("continue");
        continueBtn.getStyleClass().add(CONTINUE_BTN_STYLE);
        final HBox header = new HBox(new Node[]{backBtn, spring, continueBtn});
        header.setPrefHeight(USE_COMPUTED_SIZE);
        // NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the header never grows taller
        // than its preferred height; the content's ALWAYS vertical growth below then takes all
        // remaining height.
        header.setMaxHeight(Double.NEGATIVE_INFINITY);
        header.setMaxWidth(Double.MAX_VALUE);

        VBox.setVgrow(content, Priority.ALWAYS);

        final VBox topVBox = new VBox(new Node[]{header, content});
        getChildren().add(topVBox);
    }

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

    public Button getBackBtn() {
        return backBtn;
    }

    public Button getContinueBtn() {
        return continueBtn;

    }

    public CheckBox getNewVisual() {
        return newVisual;
    }

    public CheckBox getDrawJumps() {
        return drawJumps;
    }

    public Button getClearBtn() {
        return clearBtn;
    }

    public Button getNextBtn() {
        return nextBtn;

    }

    @Override
    public void paneOpened() {
    }

    @Override
    public void paneClosed() {
    }

    @Override
    public String getTitle() {
        return TITLE;
    }
}
