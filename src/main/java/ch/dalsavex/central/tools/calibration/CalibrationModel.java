/*
 * Holds the state shared by the calibration wizard steps: a list of measurement sets, each a flat
 * list of grid points, with the newest set exposed as the current measurement through a binding.
 * Adding a set appends an empty list, the binding switches the current measurement to it, and the
 * list is then filled with a default grid from the printer control. The grid size is fixed at
 * construction, the total point count is bound to its product, and a heatmap image property
 * carries the rendered result for display.
 */
package ch.dalsavex.central.tools.calibration;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

import lombok.NonNull;

class CalibrationModel {
	/**
	 * Each set holds pointsX * pointsY points in row-major order, so the point at column x and row
	 * y sits at index y * pointsX + x.
	 */
	private final ReadOnlyListWrapper<ObservableList<MeasurementPoint>> measurements;
	private final ListProperty<MeasurementPoint> currentMeasurement;
	private final ReadOnlyIntegerProperty pointsX;
	private final ReadOnlyIntegerProperty pointsY;
	private final ReadOnlyIntegerWrapper totalPoints;
	private final ObjectProperty<Image> heatmapImage;
	private final PrinterCalibrationControl calibrationControl;
	
	CalibrationModel(int pointsX, int pointsY, @NonNull PrinterCalibrationControl calibrationControl) {
		this.measurements = new ReadOnlyListWrapper<>(FXCollections.observableArrayList());
		this.currentMeasurement = new SimpleListProperty<>();
		this.pointsX = new ReadOnlyIntegerWrapper(pointsX).getReadOnlyProperty();
		this.pointsY = new ReadOnlyIntegerWrapper(pointsY).getReadOnlyProperty();
		this.totalPoints = new ReadOnlyIntegerWrapper();
		this.heatmapImage = new ReadOnlyObjectWrapper<>();
		
		this.calibrationControl = calibrationControl;
		
		// The current measurement always follows the last entry of the measurement list
		this.currentMeasurement.bind(Bindings.valueAt(this.measurements, this.measurements.sizeProperty().subtract(1)));
		this.totalPoints.bind(this.pointsX.multiply(this.pointsY));
		
		// Leaves one filled set in place as soon as the model exists, so the current measurement
		// has a last entry to follow.
		addMeasurements();
	}
	
	/**
	 * Drops every set and starts again with one freshly filled set; the list is briefly empty
	 * between the two calls.
	 */
	void clearMeasurements() {
		this.measurements.clear();
		addMeasurements();
	}
	/**
	 * Empties only the newest set and refills it with the default grid, leaving earlier sets and
	 * the set count unchanged.
	 */
	void clearActiveMeasurements() {
		getCurrentMeasurement().clear();
		addDefaultMeasurements();
	}
	
	/**
	 * The list must be appended before filling: addAll goes through the bound property, which by
	 * then points at the newly added last list.
	 */
	void addMeasurements() {
		this.measurements.add(FXCollections.observableArrayList());
		addDefaultMeasurements();
	}
	
	PrinterCalibrationControl getCalibrationControl() {
		return this.calibrationControl;
	}
	
	/**
	 * Needs pointsX and pointsY of at least 2, since it reads index 1 and index pointsX. With a 7
	 * by 7 grid, point 0 gets its dacX averaged with point 1 and its dacY with point 7; integer
	 * division drops the fraction, so 100 and 151 give 125.
	 */
	private void addDefaultMeasurements() {
		this.currentMeasurement.addAll(this.calibrationControl.createMeasurementGrid(getPointsX(), getPointsY()));
		
		// Move the first point halfway towards its right and lower neighbours
		int firstDacX = (currentMeasurement.get(1).getDacX() + currentMeasurement.get(0).getDacX()) / 2;
		int firstDacY = (currentMeasurement.get(getPointsX()).getDacY() + currentMeasurement.get(0).getDacY()) / 2;
		
		currentMeasurement.get(0).setDacX(firstDacX);
		currentMeasurement.get(0).setDacY(firstDacY);
	}
	
	public ObservableList<MeasurementPoint> getCurrentMeasurement() {
		return this.currentMeasurement.get();
	}
	
	public ListProperty<MeasurementPoint> currentMeasurementProperty() {
		return this.currentMeasurement;
	}
	
	public int getPointsX() {
		return this.pointsX.get();
	}
	
	public ReadOnlyIntegerProperty pointsXProperty() {
		return this.pointsX;
	}
	
	public int getPointsY() {
		return this.pointsY.get();
	}
	
	public ReadOnlyIntegerProperty pointsYProperty() {
		return this.pointsY;
	}
	
	public int getTotalPoints() {
		return this.totalPoints.get();
	}
	
	public ReadOnlyIntegerProperty totalPointsProperty() {
		return this.totalPoints.getReadOnlyProperty();
	}
	
	public ObservableList<ObservableList<MeasurementPoint>> getMeasurements() {
		return this.measurements.get();
	}
	
	public ReadOnlyListProperty<ObservableList<MeasurementPoint>> measurementsProperty() {
		return this.measurements.getReadOnlyProperty();
	}
	
	public Image getHeatmapImage() {
		return this.heatmapImage.get();
	}
	
	public ObjectProperty<Image> heatmapImageProperty() {
		return this.heatmapImage;
	}
	
	public void setHeatmapImage(Image heatmapImage) {
		this.heatmapImage.set(heatmapImage);
	}
}
