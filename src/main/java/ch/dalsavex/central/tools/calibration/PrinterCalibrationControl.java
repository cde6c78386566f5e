/*
 * Declares what a calibration tool needs from a printer connection: entering and leaving
 * calibration mode, moving the laser to DAC coordinates, building measurement grids and sending
 * calibration tables.
 */
package ch.dalsavex.central.tools.calibration;

import java.io.IOException;

import javafx.geometry.Rectangle2D;
import javafx.util.Pair;

public interface PrinterCalibrationControl {
	void preparePlatforms();
	/**
	 * Sends one two-dimensional table per axis; failures are reported as IOException.
	 */
	void sendCalibration(int[][] xp, int[][] yp) throws IOException;
	void drawCalibrationPattern(boolean halt);
	void moveLaserToPosition(int dacX, int dacY);
	MeasurementPoint[] createMeasurementGrid(int horizontalCount, int verticalCount);
	void enterCalibrationMode();
	void exitCalibrationMode();
	Pair<Integer, Integer> getCalibrationMinDac();
	Pair<Integer, Integer> getCalibrationMaxDac();
	Rectangle2D getCalibrationBounds();
	Pair<Integer, Integer> calculateExpectedDac(int index, int x, int y);
	void setDisconnectedCallback(Runnable callback);
}
