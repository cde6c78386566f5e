/*
 * Turns a rectangular grid of measurements, spread evenly over a bounding rectangle, into a
 * continuous function using the injected BivariateGridInterpolator. It then samples that function
 * on a new grid. Callers supply rows with row 0 at the top (max Y). createFunction flips and
 * transposes the rows into the x-major, ascending-y layout the interpolator takes. Both sampling
 * methods walk their output from max Y downward, so output row 0 is also the top edge.
 */
package ch.dalsavex.central.tools.calibration;

import javafx.geometry.Rectangle2D;

import lombok.NonNull;

import org.apache.commons.math3.analysis.BivariateFunction;
import org.apache.commons.math3.analysis.interpolation.BivariateGridInterpolator;

class CalibrationInterpolator {

    private final BivariateGridInterpolator interpolator;

    CalibrationInterpolator(BivariateGridInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Needs at least two targets per axis so that the first and last samples land exactly on the
     * bounds edges. For example, targetCountX 5 with minX 0 and width 100 samples x = 0, 25, 50,
     * 75, 100. Each value is rounded to the nearest int.
     */
    int[][] interpolate(@NonNull double[][] measurements, @NonNull Rectangle2D gridBounds, int targetCountX, int targetCountY) {
        BivariateFunction interpolatedFunction = createFunction(measurements, gridBounds);

        int[][] result = new int[targetCountY][targetCountX];
        for (int y = 0; y < targetCountY; y++) {
            for (int x = 0; x < targetCountX; x++) {
                double targetX = gridBounds.getMinX() + (x / (targetCountX - 1d)) * gridBounds.getWidth();
                // Y is measured down from the top edge, so result[0] matches measurements[0].
                double targetY = gridBounds.getMaxY() - (y / (targetCountY - 1d)) * gridBounds.getHeight();
                result[y][x] = (int) Math.round(interpolatedFunction.value(targetX, targetY));
            }
        }
        return result;
     }

    /**
     * Both functions are sampled at the same points as in interpolate. Each value is clamped to
     * [minValue, maxValue] and scaled to [0, 1] before the cosine blend.
     */
    double[][] createHeatmap2D(double[][] measurementsX, double[][] measurementsY, Rectangle2D gridBounds, int targetWidth, int targetHeight, double minValue, double maxValue) {
        BivariateFunction xFunction = createFunction(measurementsX, gridBounds);
        BivariateFunction yFunction = createFunction(measurementsY, gridBounds);

        double[][] heatmap = new double[targetHeight][targetWidth];

        // The numerator is a double, so this is floating-point division even though the divisor is
        // an int.
        final double stepX = (gridBounds.getMaxX() - gridBounds.getMinX()) / (targetWidth - 1);
        final double stepY = (gridBounds.getMaxY() - gridBounds.getMinY()) / (targetHeight - 1);

        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                final double realX = gridBounds.getMinX() + x * stepX;
                final double realY = gridBounds.getMaxY() - y * stepY;
                final double xValue = (clamp(xFunction.value(realX, realY), minValue, maxValue) - minValue) / (maxValue - minValue);
                final double yValue = (clamp(yFunction.value(realX, realY), minValue, maxValue) - minValue) / (maxValue - minValue);
                // cos(2πv) is 1 when v is 0 or 1 and -1 when v is 0.5, and adding 2 then dividing
                // by 4 keeps the result in [0, 1]. For example, xValue 0 and yValue 0 give 1,
                // xValue 0 and yValue 0.5 give 0.5, and both at 0.5 give 0.
                heatmap[y][x] = (Math.cos(xValue * 2.0 * Math.PI) + Math.cos(yValue * 2.0 * Math.PI) + 2.0) / 4.0;
            }
        }

        return heatmap;
    }


    private double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Rejects an empty, ragged or null-row grid before building the interpolating function. It
     * places the measurement nodes evenly across the bounds, in ascending order on both axes.
     */
    private BivariateFunction createFunction(@NonNull double[][] measurements, @NonNull Rectangle2D gridBounds) {
        int measurementYCount = measurements.length;
        if (measurementYCount == 0 || measurements[0] == null || measurements[0].length == 0) {
            throw new IllegalArgumentException("No measurement points supplied");
        }
        int measurementXCount = measurements[0].length;
        for (int y = 1; y < measurementYCount; y++) {
            if (measurements[y] == null || measurements[y].length != measurementXCount) {
                throw new IllegalArgumentException("Measurement row is null or dimensions do not match");
            }
        }

        double[] xVals = new double[measurementXCount];
        double[] yVals = new double[measurementYCount];

        for (int x = 0; x < xVals.length; x++) {
            xVals[x] = gridBounds.getMinX() + (x / (xVals.length - 1d)) * gridBounds.getWidth();
        }
        for (int y = 0; y < yVals.length; y++) {
            // yVals ascend from minY, which is why prepareMeasurementOrder reverses the row order.
            yVals[y] = gridBounds.getMinY() + (y / (yVals.length - 1d)) * gridBounds.getHeight();
        }

        return interpolator.interpolate(xVals, yVals, prepareMeasurementOrder(measurements));
    }

    /**
     * Returns result[x][y] with y counted from the bottom row. For example, [[a, b], [c, d]]
     * becomes result[0] = {c, a} and result[1] = {d, b}.
     */
    private double[][] prepareMeasurementOrder(double[][] measurement) {
        int totalPointsY = measurement.length;
        double[][] result = new double[measurement[0].length][totalPointsY];
        for (int originalY = 0; originalY < totalPointsY; originalY++) {
            for (int originalX = 0; originalX < measurement[originalY].length; originalX++) {
                result[originalX][totalPointsY - 1 - originalY] = measurement[originalY][originalX];
            }
        }
        return result;
    }
}
