package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.comm.PrintJob;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * This controller is used for doing stuff with the widget.
 * 
 */
public class PreviewPaneController {

	private final PreviewPane previewPane;

	public PreviewPaneController(final PreviewPane preview) {
		this.previewPane = preview;

		// The supplier reads the current job each time it is called, not the job captured here. A
		// repaint happens both when a job is set and when it is cleared.
		CurrentPrintJobKit.currentPreparingPrintJobProperty().addListener((final ObservableValue<? extends PrintJob> observable, final PrintJob oldValue, final PrintJob newValue) -> {

			displaySlider(newValue != null);

			if (newValue != null) {

				previewPane.getPreviewPane2D().setVectorIteratorSupplier(
						() -> CurrentPrintJobKit.getCurrentPreparingPrintJob().getBuild().crossSectionVectorIterator(0));

			}

			previewPane.getPreviewPane2D().getCanvas().paintCrossSections();
		});

		// Once max is bound to layerTotal it can no longer be set directly. Calling setMax then
		// throws.
		previewPane.getLayerSlider().setMin(1);
		previewPane.getLayerSlider().maxProperty().bind(previewPane.layerTotal());

		ChangeListener<Number> layerListener = (observable, oldValue, newValue) -> {

			// While the thumb is being dragged only values below 1 are corrected. The layer where
			// the drag ends is painted then, by the listener on valueChanging below.
			if (!previewPane.getLayerSlider().isValueChanging()) {

				// Any value below 1 is reset to 1, which runs this listener again with 1.
				if (newValue.intValue() >= 1) {

					// slider layers start at 1, cross sections at 0
					previewPane.getPreviewPane2D()
							.setVectorIteratorSupplier(() -> CurrentPrintJobKit.getCurrentPreparingPrintJob().getBuild()
									.crossSectionVectorIterator(newValue.intValue() - 1));

					previewPane.getPreviewPane2D().getCanvas().paintCrossSections();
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
		// The value does not change again when a drag ends, so the layer is painted here then.
		previewPane.getLayerSlider().valueChangingProperty().addListener((observable, wasChanging, changing) -> {
			if (!changing) {
				layerListener.changed(previewPane.getLayerSlider().valueProperty(), null, previewPane.getLayerSlider().getValue());
			}
		});

		// Binding a double to an IntegerProperty truncates it, e.g. slider 3.7 shows layer 3.
		previewPane.displayingLayer().bind(previewPane.getLayerSlider().valueProperty());

		// Example: "Layer 3/120".
		previewPane.getLayerLabel().textProperty().bind(Bindings.format("Layer %1$d/%2$d", previewPane.displayingLayer(), previewPane.layerTotal()));

	}

	/**
	 * Displays or hides the slider which is used to display the layers of a
	 * PrintJob.
	 * 
	 * @param show
	 *            indicating whether the slider should be displayed or hidden.
	 */
	private void displaySlider(final boolean show) {

		previewPane.getLayerSlider().setVisible(show);
		previewPane.getLayerSlider().setManaged(show);
		previewPane.getLayerLabel().setVisible(show);
		previewPane.getLayerLabel().setManaged(show);

		if (show) {

			// Z values start at 0, so the count is max Z + 1, e.g. a max Z of 119 gives 120
			// layers. Setting the value to 1 shows the first layer through the slider listener.
			previewPane.layerTotal().set(CurrentPrintJobKit.getCurrentPreparingPrintJob().getBuild().findMaximumZ() + 1);
			previewPane.getLayerSlider().setValue(1);
		}
	}

}
