/*
 * Guides the user through the calibration points one at a time and moves the laser to each point's
 * DAC coordinates. currentPoint is the shared index: a valueAt binding on the model's current
 * measurement list turns it into activeMeasurementPoint. That point's DAC properties are then
 * bound both ways to captureControl and watched so that every change moves the laser. FXML
 * initialize must run before setModel, because the model bindings use the injected captureControl.
 * Wizard and alert handler must be set before onEnter, which switches the printer into calibration
 * mode. onExit switches it back out.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.Wizard;
import ch.dalsavex.central.tools.gui.wizard.WizardAlertHandler;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import java.util.Random;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class CalibrationLaserStepController implements WizardStepController {

    private static final double MIN_INCREASE_PER_MM = .5;
    private static final double MAX_INCREASE_PER_MM = 3;
    private static final double DEFAULT_INCREASE_PER_MM = 1.5;

    /**
     * The random start offset has a magnitude from DAC_RANDOM_OFFSET_MIN up to one less than
     * DAC_RANDOM_OFFSET_MAX.
     */
    private static final int DAC_RANDOM_OFFSET_MAX = 20;
    private static final int DAC_RANDOM_OFFSET_MIN = 10;

    private static final double CROSS_SIZE = 20;

    /**
     * Error code passed to the alert handler when entering calibration mode fails.
     */
    private static final int ERROR_ENTER_CALIBRATION_MODE = 103;

    private final ReadOnlyIntegerWrapper currentPoint = new ReadOnlyIntegerWrapper(0);

    private final ReadOnlyIntegerWrapper totalPoints = new ReadOnlyIntegerWrapper();

    private final ReadOnlyBooleanWrapper lastPointActive = new ReadOnlyBooleanWrapper();

    private final ReadOnlyBooleanWrapper firstPointActive = new ReadOnlyBooleanWrapper();

    private final ReadOnlyObjectWrapper<MeasurementPoint> activeMeasurementPoint = new ReadOnlyObjectWrapper<>();

    private final ReadOnlyDoubleWrapper increasePerMm = new ReadOnlyDoubleWrapper(DEFAULT_INCREASE_PER_MM);

    /**
     * dacMin and dacMax are set once from the X (key) part of the calibration DAC range pairs.
     */
    private final ReadOnlyIntegerWrapper dacMin = new ReadOnlyIntegerWrapper();

    private final ReadOnlyIntegerWrapper dacMax = new ReadOnlyIntegerWrapper();

    private final ReadOnlyIntegerWrapper measurementCount = new ReadOnlyIntegerWrapper();

    /**
     * Kept as a single instance so the exact listener added to one point can later be removed from
     * it.
     */
    private final ChangeListener<Object> dacChangeListener = (observable, oldValue, newValue) -> updateLaserPosition();

    private Wizard wizard;

    private WizardAlertHandler alertHandler;

    private CalibrationModel model;

    @FXML
    private Slider sensitivitySlider;

    @FXML
    private CaptureControl captureControl;

    @FXML
    private Canvas calibrationPointsImage;

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    void setAlertHandler(WizardAlertHandler alertHandler) {
        this.alertHandler = alertHandler;
    }

    void setModel(CalibrationModel model) {
        this.model = model;

        createModelBindings();
    }

    @FXML
    public void initialize() {
        // The derived flags follow currentPoint automatically; lastPointActive uses the model's
        // total point count.
        lastPointActive.bind(currentPoint.isEqualTo(totalPoints.subtract(1)));
        firstPointActive.bind(currentPoint.isEqualTo(0));

        // This bind copies the slider's current value into increasePerMm, so the default is set
        // again on the slider afterwards. Min and max are set first so the default is not clamped
        // by the slider's old range.
        increasePerMm.bindBidirectional(sensitivitySlider.valueProperty());
        sensitivitySlider.setMin(MIN_INCREASE_PER_MM);
        sensitivitySlider.setMax(MAX_INCREASE_PER_MM);
        sensitivitySlider.setValue(DEFAULT_INCREASE_PER_MM);
    }

    @Override
    public void onEnter() {
        try {
            // If entering calibration mode or moving the laser throws IllegalStateException, the
            // error is shown and the wizard goes back a step.
            model.getCalibrationControl().enterCalibrationMode();
            updateLaserPosition();
        } catch (IllegalStateException e) {
            alertHandler.showAndLogError(
                    ERROR_ENTER_CALIBRATION_MODE,
                    "Printer could not enter calibration mode. Please try again.",
                    e,
                    false
            );
            wizard.movePrevious();
        }
    }

    @Override
    public void onExit() {
        model.getCalibrationControl().exitCalibrationMode();
    }

    @FXML
    public void startOver(ActionEvent e) {
        resetMeasurements();
    }

    @FXML
    public void goToPreviousPoint(ActionEvent e) {
        // Moving back changes the active point, and its listener moves the laser to that point's
        // stored DAC values unchanged.
        currentPoint.set(currentPoint.get() - 1);
    }

    @FXML
    public void goToNextPoint(ActionEvent e) {
        handleUpdatedPoint();
    }

    @FXML
    public void continueToNextPoint(ContinueEvent e) {
        handleUpdatedPoint();
    }

    private void createModelBindings() {
        totalPoints.bind(model.totalPointsProperty());

        dacMin.set(model.getCalibrationControl().getCalibrationMinDac().getKey());
        dacMax.set(model.getCalibrationControl().getCalibrationMaxDac().getKey());

        // Registered before the bind below, so the first point produced by the binding is already
        // wired up. Unbinding the old point stops captureControl edits from writing into a point
        // that is no longer shown. Removing its listener stops that point from moving the laser.
        // The canvas is redrawn on every switch, including to null.
        activeMeasurementPoint.addListener((ObservableValue<? extends MeasurementPoint> observable, MeasurementPoint oldValue, MeasurementPoint newValue) -> {
            if (oldValue != null) {
                captureControl.deltaXProperty().unbindBidirectional(oldValue.dacXProperty());
                captureControl.deltaYProperty().unbindBidirectional(oldValue.dacYProperty());
                oldValue.dacXProperty().removeListener(dacChangeListener);
                oldValue.dacYProperty().removeListener(dacChangeListener);
            }
            if (newValue != null) {
                captureControl.deltaXProperty().bindBidirectional(newValue.dacXProperty());
                captureControl.deltaYProperty().bindBidirectional(newValue.dacYProperty());

                newValue.dacXProperty().addListener(dacChangeListener);
                newValue.dacYProperty().addListener(dacChangeListener);

                updateLaserPosition();
            }

            renderPointImage();
        });
        // Bindings.valueAt yields null when the index is outside the list, and the listener above
        // then wires nothing.
        activeMeasurementPoint.bind(Bindings.valueAt(model.currentMeasurementProperty(), currentPoint));
        // When the model switches to another measurement list, point selection starts over at
        // index 0.
        model.currentMeasurementProperty().addListener(
                (observable, oldValue, newValue) -> currentPoint.set(0)
        );

        measurementCount.bind(model.measurementsProperty().sizeProperty());
    }

    /**
     * Needs a non-null active measurement point.
     */
    private void updateLaserPosition() {
        model.getCalibrationControl().moveLaserToPosition(getActiveMeasurementPoint().getDacX(), getActiveMeasurementPoint().getDacY());
    }

    private void renderPointImage() {
        // Spaces the crosses so the first touches the top-left corner and the last touches the
        // bottom-right corner. For example, width 200 with 3 points and CROSS_SIZE 20 gives
        // spacing (200 - 60) / 2 = 70 and offset 90, so crosses start at 0, 90 and 180 and the
        // last ends at 200.
        double spacingX = (calibrationPointsImage.getWidth() - model.getPointsX() * CROSS_SIZE) / (model.getPointsX() - 1);
        double spacingY = (calibrationPointsImage.getHeight() - model.getPointsY() * CROSS_SIZE) / (model.getPointsY() - 1);

        double offsetX = spacingX + CROSS_SIZE;
        double offsetY = spacingY + CROSS_SIZE;

        GraphicsContext gfx = calibrationPointsImage.getGraphicsContext2D();

        gfx.clearRect(0, 0, calibrationPointsImage.getWidth(), calibrationPointsImage.getHeight());

        for (int y = 0; y < model.getPointsY(); y++) {
            for (int x = 0; x < model.getPointsX(); x++) {
                // The index is row-major; points after the current one are thin grey, the current
                // one is thicker red, and points already passed are thinner grey.
                int currentPointIndex = y * model.getPointsX() + x;
                if (currentPointIndex > getCurrentPoint()) {
                    gfx.setLineWidth(1);
                    gfx.setStroke(new Color(.75, .75, .75, 1));
                } else if (currentPointIndex == getCurrentPoint()) {
                    gfx.setLineWidth(2);
                    gfx.setStroke(Color.RED);
                } else {
                    gfx.setLineWidth(.5);
                    gfx.setStroke(new Color(.75, .75, .75, 1));
                }

                gfx.strokeLine(x * offsetX, y * offsetY, x * offsetX + CROSS_SIZE, y * offsetY + CROSS_SIZE);
                gfx.strokeLine(x * offsetX + CROSS_SIZE, y * offsetY, x * offsetX, y * offsetY + CROSS_SIZE);
            }
        }
    }

    private void handleUpdatedPoint() {
        // If a point remains, the index advances and the new point's DAC start values are
        // adjusted; on the last point, control passes to the next wizard step.
        if (getCurrentPoint() < getTotalPoints() - 1) {
            // Captured before the increment, because setting currentPoint immediately switches
            // activeMeasurementPoint to the next point.
            MeasurementPoint previousPoint = getActiveMeasurementPoint();

            currentPoint.set(getCurrentPoint() + 1);

            // Start the new point from its stored DAC values, shifted by how far the previous point's actual
            // DAC values differ from the expected ones.
            Pair<Integer, Integer> expectedDacValues = model.getCalibrationControl().calculateExpectedDac(getCurrentPoint() - 1, model.getPointsX(), model.getPointsY());
            // For example, a stored new X of 1000 with the previous point at 520 where 500 was
            // expected gives 1020, before the random offset and clamping.
            int offsetDacX = getActiveMeasurementPoint().getDacX() + previousPoint.getDacX() - expectedDacValues.getKey();
            int offsetDacY = getActiveMeasurementPoint().getDacY() + previousPoint.getDacY() - expectedDacValues.getValue();

            // Add a small random offset of random sign and keep the result inside the calibration DAC range.
            offsetDacX = clamp(offsetDacX + randomDacOffset(), model.getCalibrationControl().getCalibrationMinDac().getKey(), model.getCalibrationControl().getCalibrationMaxDac().getKey());
            // X is clamped with the key parts of the min and max DAC pairs, and Y with the value
            // parts.
            offsetDacY = clamp(offsetDacY + randomDacOffset(), model.getCalibrationControl().getCalibrationMinDac().getValue(), model.getCalibrationControl().getCalibrationMaxDac().getValue());

            // Each setter fires dacChangeListener on the new active point, moving the laser and
            // updating captureControl through the two-way binding.
            getActiveMeasurementPoint().setDacX(offsetDacX);
            getActiveMeasurementPoint().setDacY(offsetDacY);
        } else {
            wizard.moveNext();
        }
    }

    /**
     * nextInt(10) + 10 gives 10 to 19, and the low bit of a second random int picks the sign. The
     * result is in [-19, -10] or [10, 19] and is never zero.
     */
    private int randomDacOffset() {
        Random rng = new Random();
        return (rng.nextInt(DAC_RANDOM_OFFSET_MAX - DAC_RANDOM_OFFSET_MIN) + DAC_RANDOM_OFFSET_MIN) * ((rng.nextInt() & 1) == 0 ? -1 : 1);
    }

    private int clamp(int value, int min, int max) {
        // The assert is only checked when the JVM runs with assertions enabled; values at or above
        // max return max.
        assert min < max;
        if(value < min) return min; else return (value < max) ? value : max;
    }

    private void resetMeasurements() {
        currentPoint.set(0);
        // The index is reset before the model's measurements are cleared.
        model.clearActiveMeasurements();
    }

    public int getCurrentPoint() {
        return currentPoint.get();
    }

    public ReadOnlyIntegerProperty currentPointProperty() {
        // Exposes a read-only view, so only this controller can change the index.
        return currentPoint.getReadOnlyProperty();
    }

    public int getTotalPoints() {
        return totalPoints.get();
    }

    public ReadOnlyIntegerProperty totalPointsProperty() {
        return totalPoints.getReadOnlyProperty();
    }

    public boolean isLastPointActive() {
        return lastPointActive.get();
    }

    public ReadOnlyBooleanProperty lastPointActiveProperty() {
        return lastPointActive.getReadOnlyProperty();
    }

    public boolean isFirstPointActive() {
        return firstPointActive.get();
    }

    public ReadOnlyBooleanProperty firstPointActiveProperty() {
        return firstPointActive.getReadOnlyProperty();
    }

    public MeasurementPoint getActiveMeasurementPoint() {
        return activeMeasurementPoint.get();
    }

    public ReadOnlyObjectProperty<MeasurementPoint> activeMeasurementPointProperty() {
        return activeMeasurementPoint.getReadOnlyProperty();
    }

    public int getDacMin() {
        return dacMin.get();
    }

    public ReadOnlyIntegerProperty dacMinProperty() {
        return dacMin.getReadOnlyProperty();
    }

    public int getDacMax() {
        return dacMax.get();
    }

    public ReadOnlyIntegerProperty dacMaxProperty() {
        return dacMax.getReadOnlyProperty();
    }

    public double getIncreasePerMm() {
        return increasePerMm.get();
    }

    public ReadOnlyDoubleProperty increasePerMmProperty() {
        return increasePerMm.getReadOnlyProperty();
    }

    public int getMeasurementCount() {
        return measurementCount.get();
    }

    public ReadOnlyIntegerProperty measurementCountProperty() {
        return measurementCount.getReadOnlyProperty();
    }

}
