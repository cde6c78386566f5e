/*
 * Averages all measurement sets per axis, interpolates them onto a denser grid, sends that grid to
 * the printer and renders a greyscale heatmap of the result into the model. Moving past this step
 * first offers another measurement when fewer than the recommended number of sets exist. Otherwise
 * the work runs on a background thread behind a loading screen while the step refuses to advance.
 * After a successful send, the FX thread clears the isManualContinue flag and asks the wizard to
 * move on, so the next onMoveNext call returns true at once and re-arms the flag.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.Wizard;
import ch.dalsavex.central.tools.gui.wizard.WizardAlertHandler;
import ch.dalsavex.central.tools.gui.wizard.WizardLoadingScreen;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for sending the calibration to the printer and generating a
 * heatmap of the measured results.
 */
public class CalibrationSendStepController implements WizardStepController {
	/**
	 * Fewer sets than this trigger the repeat-measurement warning; the same value is the threshold
	 * for hasRecommendedMeasurementCount.
	 */
	private static final int RECOMMENDED_MIN_MEASUREMENTS = 2;
	/**
	 * The interpolated grid sent to the printer has 17 by 17 points, computed once for the X and
	 * once for the Y values.
	 */
	private static final int INTERPOLATED_POINTS = 17;
	private static final int HEATMAP_WIDTH = 500;
	private static final int HEATMAP_HEIGHT = 500;

	/**
	 * Codes handed to the alert handler together with the matching warning or error message.
	 */
	private static final int WARNING_MEASUREMENT_COUNT = 104;
	private static final int ERROR_CALIBRATION_FILE = 105;
	private static final int ERROR_CALIBRATION_SEND = 106;

	private final ReadOnlyIntegerWrapper calibrationsCount;
	private final ReadOnlyBooleanWrapper hasRecommendedMeasurementCount;

	private CalibrationPreprocessor preprocessor;
	private CalibrationInterpolator interpolator;
	private CalibrationModel model;

	private Wizard wizard;
	private WizardAlertHandler alertHandler;
	private WizardLoadingScreen loadingScreen;

	private final Logger log = LoggerFactory.getLogger(CalibrationSendStepController.class);

	/**
	 * Starts true; it is set false only just before the wizard is asked to move on after a
	 * successful send, and the next onMoveNext sets it back.
	 */
	private boolean isManualContinue;

	public CalibrationSendStepController() {
		this.calibrationsCount = new ReadOnlyIntegerWrapper();
		this.hasRecommendedMeasurementCount = new ReadOnlyBooleanWrapper();

		this.isManualContinue = true;
	}

	void setPreprocessor(CalibrationPreprocessor preprocessor) {
		this.preprocessor = preprocessor;
	}

	void setInterpolator(CalibrationInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}

	void setAlertHandler(WizardAlertHandler alertHandler) {
		this.alertHandler = alertHandler;
	}

	void setLoadingScreen(WizardLoadingScreen loadingScreen) {
		this.loadingScreen = loadingScreen;
	}

	void setModel(CalibrationModel model) {
		this.model = model;
		createModelBindings();
	}

	@FXML
	public void repeatCalibration(ActionEvent e) {
		repeatMeasurement();
	}

	@Override
	public boolean onMoveNext() {
		// Second pass after a successful send: re-arm the flag and let the wizard advance.
		if (!isManualContinue) {
			isManualContinue = true;
			return true;
		} else if (getCalibrationsCount() < getRecommendedMeasurementCount()
				&& createMeasurementCountWarning().map(ButtonType.YES::equals).orElse(false)) {
			repeatMeasurement();
			return false;
		} else {
			// Returning false keeps the wizard on this step while the background task runs;
			// advancing happens later from the FX thread.
			loadingScreen.displayLoadingScreen();
			CompletableFuture.runAsync(() -> {
				try {
					interpolateAndSendCalibration();
					Platform.runLater(() -> {
						isManualContinue = false;
						wizard.moveNext();
					});
				} catch (IOException e) {
					alertHandler.showAndLogError(ERROR_CALIBRATION_FILE, "Could not create calibration file", e, false);
					return;
				} catch (IllegalStateException e) {
					alertHandler.showAndLogError(ERROR_CALIBRATION_SEND, "Could not send calibration to printer", e, false);
					return;
				} finally {
					// Runs whether the task succeeds or throws, so the loading screen is hidden in
					// every case.
					Platform.runLater(loadingScreen::hideLoadingScreen);
				}
			});
			return false;
		}
	}

	private void createModelBindings() {
		// Counts measurement sets, not points; the model's constructor already adds one, so the
		// count starts at 1.
		this.calibrationsCount.bind(model.measurementsProperty().sizeProperty());
		this.hasRecommendedMeasurementCount.bind(this.calibrationsCount.greaterThanOrEqualTo(RECOMMENDED_MIN_MEASUREMENTS));
	}

	private void repeatMeasurement() {
		this.model.addMeasurements();
		wizard.movePrevious();
	}

	/**
	 * Called from the background thread, so each change to the model is posted with
	 * Platform.runLater. The calibration is sent before the heatmap is built, so the printer
	 * already has it while rendering runs.
	 */
	private void interpolateAndSendCalibration() throws IOException {
		final double[][] processedMeasurementsX = preprocessor.preprocessMeasurements(extractMeasurements(MeasurementPoint::getDacX));
		final double[][] processedMeasurementsY = preprocessor.preprocessMeasurements(extractMeasurements(MeasurementPoint::getDacY));

		Rectangle2D calibrationBounds = model.getCalibrationControl().getCalibrationBounds();

		// Send interpolation to printer
		int[][] calibrationX = interpolator.interpolate(processedMeasurementsX, calibrationBounds, INTERPOLATED_POINTS, INTERPOLATED_POINTS);
		int[][] calibrationY = interpolator.interpolate(processedMeasurementsY, calibrationBounds, INTERPOLATED_POINTS, INTERPOLATED_POINTS);
		this.model.getCalibrationControl().sendCalibration(calibrationX, calibrationY);

		// Clear the previous heatmap
		Platform.runLater(() -> model.setHeatmapImage(null));

		// Generate heatmap
		log.debug("Starting heatmap generation...");
		Image heatmapImage = renderHeatmap(interpolator.createHeatmap2D(processedMeasurementsX,
				processedMeasurementsY,
				calibrationBounds,
				HEATMAP_WIDTH,
				HEATMAP_HEIGHT,
				model.getCalibrationControl().getCalibrationMinDac().getKey(),
				model.getCalibrationControl().getCalibrationMaxDac().getKey()));
		log.debug("Heatmap generated");
		Platform.runLater(() -> model.setHeatmapImage(heatmapImage));
	}

	/**
	 * Converts each set from its flat row-major list into a [set][y][x] array of one coordinate;
	 * with 7 columns, the point at x=2, y=3 is read from index 3 * 7 + 2 = 23.
	 */
	private double[][][] extractMeasurements(Function<MeasurementPoint, Integer> valueExtractor) {
		double[][][] result = new double[this.model.getMeasurements().size()][][];
		
		for(int currentMeasurementIndex=0; currentMeasurementIndex<result.length; currentMeasurementIndex++) {
			List<MeasurementPoint> currentMeasurement = this.model.getMeasurements().get(currentMeasurementIndex);
			double[][] currentResult = new double[this.model.getPointsY()][this.model.getPointsX()];
			
			for(int y=0; y<this.model.getPointsY(); y++) {
				for(int x=0; x<this.model.getPointsX(); x++) {
					currentResult[y][x] = valueExtractor.apply(currentMeasurement.get((y * this.model.getPointsX()) + x));
				}
			}
			
			result[currentMeasurementIndex] = currentResult;
		}
		
		return result;
	}

	/**
	 * Maps each value to a grey pixel, with brightness rounded to steps of 0.05: 0.63 becomes
	 * round(12.6) / 20 = 0.65. Color.hsb rejects brightness outside 0 to 1, so values must lie in
	 * that range. Image width is the column count and height the row count.
	 */
	private Image renderHeatmap(double[][] rawValues) {
		int width = rawValues[0].length;
		int height = rawValues.length;

		WritableImage heatmap = new WritableImage(width, height);
		PixelWriter writer = heatmap.getPixelWriter();
		
		for(int y=0; y<height; y++) {
			for(int x=0; x<width; x++) {
				writer.setColor(x, y, Color.hsb(0, 0, Math.round(rawValues[y][x] * 20) / 20.0));
			}
		}
		
		return heatmap;
	}

	private Optional<ButtonType> createMeasurementCountWarning() {
		// Blocks until the user answers and returns the chosen button, if any.
		return alertHandler.showAndLogWarningBlocking(WARNING_MEASUREMENT_COUNT, String.format("Only %d set(s) of measurements were made. We recommend to repeat the measurement at least %d times to ensure a good calibration result.\n" +
				"Do you want to add another measurement?",
				getCalibrationsCount(),
				getRecommendedMeasurementCount()),
				ButtonType.YES, ButtonType.NO);
	}

	public int getCalibrationsCount() {
		return calibrationsCount.get();
	}

	public ReadOnlyIntegerProperty calibrationsCountProperty() {
		return calibrationsCount.getReadOnlyProperty();
	}

	public boolean isHasRecommendedMeasurementCount() {
		return hasRecommendedMeasurementCount.get();
	}

	public ReadOnlyBooleanProperty hasRecommendedMeasurementCountProperty() {
		return hasRecommendedMeasurementCount.getReadOnlyProperty();
	}

	public int getRecommendedMeasurementCount() {
		return RECOMMENDED_MIN_MEASUREMENTS;
	}
}
