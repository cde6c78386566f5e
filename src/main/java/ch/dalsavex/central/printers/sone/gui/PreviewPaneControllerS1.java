/*
 * Links the preview pane's layer slider, layer label, check boxes and buttons to the print job
 * being prepared. When that job changes, the slider and label are shown or hidden and layer 0 is
 * set up. Slider values count from 1 and are turned into 0-based layers that draw hands to the 2D
 * preview as a supplier of cross-section iterators. Clear and next let the user paint one layer
 * vector by vector, with the iterator kept in a field between clicks. lastNumber keeps the last
 * layer drawn, for the visual toggle and clear.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.central.ddd.PreviewWorld2D;

import java.util.NoSuchElementException;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;

public class PreviewPaneControllerS1 {

    private final PreviewPaneS1 previewPane;
    /**
     * Null until clear is first pressed; clear sets it and next advances it.
     */
    private VectorIterator curretNextButtonVectorIterator;
    /**
     * 0-based layer last passed to draw.
     */
    private int lastNumber = 0;

    public PreviewPaneControllerS1(PreviewPaneS1 preview) {
        previewPane = preview;
        CurrentPrintJobS1.currentPreparingPrintJobProperty().addListener(
                (observable, oldValue, newValue) -> {
                    displaySlider(newValue != null);
                    if (newValue != null) {
                        draw(0);
                    }
                }
        );
        // The slider counts layers from 1, and its maximum follows layerTotal.
        previewPane.getLayerSlider().setMin(1);
        previewPane.getLayerSlider().maxProperty().bind(previewPane.layerTotal());
        ChangeListener<java.lang.Number> layerListener = (observable, oldValue, newValue) -> {
            // While the user drags, values below 1 are only clamped. The layer where the drag
            // ends is drawn then, by the listener on valueChanging below.
            if (!previewPane.getLayerSlider().isValueChanging()) {
                if (newValue.intValue() >= 1) {
                    // Slider value 5 draws the 0-based layer 4, then repaints the canvas in the
                    // mode that the new-visual box selects.
                    draw(newValue.intValue() - 1);
                    if (previewPane.getNewVisual().isSelected()) {
                        previewPane.getPreviewPane2D().getCanvas().paintCrossSections();
                    } else {
                        previewPane.getPreviewPane2D().getCanvas().drawLayer();
                    }
                } else {
                    previewPane.getLayerSlider().setValue(1);
                }
            } else {
                if (newValue.intValue() < 1) {
                    previewPane.getLayerSlider().setValue(1);
                }
            }
        };
        previewPane.getLayerSlider().valueProperty().addListener(layerListener);
        // The value does not change again when a drag ends, so the layer is drawn here then.
        previewPane.getLayerSlider().valueChangingProperty().addListener((observable, wasChanging, changing) -> {
            if (!changing) {
                // Runs the layer listener once with the final value; the listener does not read
                // the old value, so null is passed.
                layerListener.changed(previewPane.getLayerSlider().valueProperty(), null, previewPane.getLayerSlider().getValue());
            }
        });
        previewPane.getDrawJumps().selectedProperty().addListener((observable, oldValue, newValue) -> {
            previewPane.getPreviewPane2D().getCanvas().setDrawJumps(newValue);
            previewPane.getPreviewPane2D().getCanvas().paintCrossSections();
        });
        previewPane.displayingLayer().bind(previewPane.getLayerSlider().valueProperty());
        previewPane.getLayerLabel().textProperty().bind(Bindings.format("Layer %1$d/%2$d", previewPane.displayingLayer(), previewPane.layerTotal()));

        previewPane.getNewVisual().selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Redraws the last layer in the new mode and recomputes the layer total and slider.
            draw(lastNumber);
            displaySlider(true);
        });
        previewPane.getClearBtn().setOnAction(event -> {
            // Resets the canvas to frame and platform, then starts a fresh iterator for lastNumber
            // so that next begins at that layer's first vector.
            Build build = CurrentPrintJobS1.getCurrentPreparingPrintJob().getBuild();
            PreviewWorld2D.ResizableLayerDrawingCanvas canvas = previewPane.getPreviewPane2D().getCanvas();
            canvas.clear();
            canvas.paintFrame();
            canvas.paintPlatform();
            curretNextButtonVectorIterator = build.crossSectionVectorIterator(lastNumber);
        });
        previewPane.getNextBtn().setOnAction(event -> {
            // Next does nothing before the first clear; once the iterator is exhausted,
            // NoSuchElementException is caught, so further clicks change nothing.
            if (null != curretNextButtonVectorIterator) {
                try {
                    previewPane.getPreviewPane2D().getCanvas().paintNextVector(curretNextButtonVectorIterator);
                } catch (NoSuchElementException e) {
                    //ignore
                }
            }
        });
    }

    /**
     * Only records the layer unless the new visual is selected; then the supplier builds a new
     * iterator for that layer each time it is called.
     */
    private void draw(int layerNumber) {
        lastNumber = layerNumber;
        if (previewPane.getNewVisual().isSelected()) {
            Build build = CurrentPrintJobS1.getCurrentPreparingPrintJob().getBuild();
            previewPane.getPreviewPane2D().setVectorIteratorSupplier(() -> build.crossSectionVectorIterator(layerNumber));
        }
    }

    private void displaySlider(boolean show) {
        previewPane.getLayerSlider().setVisible(show);
        previewPane.getLayerSlider().setManaged(show);
        previewPane.getLayerLabel().setVisible(show);
        previewPane.getLayerLabel().setManaged(show);
        if (show) {
            Build build = CurrentPrintJobS1.getCurrentPreparingPrintJob().getBuild();
            if (previewPane.getNewVisual().isSelected()) {
                // Top layer is the largest sum, over each placement of each object, of the
                // placement's dz offset and the delta-z multiple of the object's last
                // cross-section, or 0 when there are none; e.g. offsets 0 and 10 with a last delta
                // of 40 give 50, so the total is 51.
                Integer size = build.getProcessable3DObjects().stream()
                        .flatMap(p3d -> p3d.getPlacements().stream()
                                .map(p -> p.getDzMultipleOffset() + p3d.getInernalSingleCrossSections()
                                        .get(p3d.getInernalSingleCrossSections().size() - 1).getDeltaZMultiple()))
                        .reduce(Integer::max)
                        .orElse(0);
                previewPane.layerTotal().set(size + 1);
            }
            // Each time the slider is shown it starts again at the first layer.
            previewPane.getLayerSlider().setValue(1);
        }
    }
}
