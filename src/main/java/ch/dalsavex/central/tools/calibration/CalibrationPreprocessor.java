/*
 * Averages several equally sized grids of values cell by cell, after checking that every grid
 * matches the first one's dimensions; each cell is summed with compensated summation and then
 * divided by the number of grids.
 */
package ch.dalsavex.central.tools.calibration;

import lombok.NonNull;

/**
 * Averages several measurement sets element-wise using compensated (Kahan)
 * summation.
 */
class CalibrationPreprocessor {
	double[][] preprocessMeasurements(@NonNull double[][][] measurements) {
		validateInput(measurements);
		
		double[][] result = new double[measurements[0].length][measurements[0][0].length];
		
		for(int y=0; y<result.length; y++) {
			for(int x=0; x<result[y].length; x++) {
				// Compensation restarts for every cell and carries the low-order bits that the
				// previous addition lost.
				double compensation = 0;
				
				for(int measurement=0; measurement<measurements.length; measurement++) {
					double val = measurements[measurement][y][x] - compensation;
					double newSum = result[y][x] + val;
					
					// Recovers the part of val that the addition rounded away, so it can be taken
					// off the next value.
					compensation = (newSum - result[y][x]) - val;
					result[y][x] = newSum;
				}
				
				// Turns the sum into the mean, e.g. values 3 and 4 in two sets give 3.5.
				result[y][x] /= measurements.length;
			}
		}
		
		return result;
	}
	
	private void validateInput(double[][][] measurements) {
		if(measurements.length == 0) {
			throw new IllegalArgumentException("At least one measurement is required but none is given");
		}
		
		if(measurements[0] == null ||
				measurements[0].length == 0 ||
				measurements[0][0] == null ||
				measurements[0][0].length == 0) {
			throw new IllegalArgumentException("Invalid measurement dimensions");
		}
		
		int measurementYCount = measurements[0].length;
		int measurementXCount = measurements[0][0].length;
		
		for(double[][] currentMeasurement : measurements) {
			if(currentMeasurement.length != measurementYCount) {
				throw new IllegalArgumentException("Y-dimensions of measurements are different");
			}
			
			for(int y=0; y<measurementYCount; y++) {
				if(currentMeasurement[y].length != measurementXCount) {
					throw new IllegalArgumentException("X-dimensions of measurements are different");
				}
			}
		}
	}
}
