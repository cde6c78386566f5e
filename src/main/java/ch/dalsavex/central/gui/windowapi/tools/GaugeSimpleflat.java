package ch.dalsavex.central.gui.windowapi.tools;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

/**
 * Circular gauge built from a full background ring and a value arc that starts at the top and runs
 * clockwise. A text label sits in the middle.
 */
public class GaugeSimpleflat extends StackPane {

    private static final double ARC_INIT_REGION_SIZE = 100.0;
    private final Arc gaugeValueArc = new Arc();
    private final Arc backgroundArc = new Arc();
    private final Label centerLabel = new Label();
    private Paint currentArcStrokePaint;
    private Paint warningPaint;
    private boolean warningState = false;
    private double strokeWidth = 10.0;
    private double regionSize = ARC_INIT_REGION_SIZE;
    /**
     * Transparent square of regionSize that gives the group fixed bounds, so the arcs keep their
     * position inside the pane.
     */
    private Rectangle sizeReferenceRectangle = new Rectangle(regionSize, regionSize, Color.TRANSPARENT);

    public GaugeSimpleflat() {
        // strokeWidth already holds its field value of 10 here, so the first radius is computed
        // with that width.
        setGaugeWidth(ARC_INIT_REGION_SIZE);

        gaugeValueArc.setStrokeLineCap(StrokeLineCap.SQUARE);
        warningPaint = Color.RED;
        currentArcStrokePaint = Color.web("#50E3C2");
        gaugeValueArc.setStroke(currentArcStrokePaint);
        gaugeValueArc.setFill(Color.TRANSPARENT);
        // JavaFX measures angles counter-clockwise from the three o'clock position, so 90 is the
        // top of the circle.
        gaugeValueArc.setStartAngle(90.0);
        gaugeValueArc.setLength(0.0);
        gaugeValueArc.setStrokeWidth(strokeWidth);

        backgroundArc.setStartAngle(0.0);
        backgroundArc.setLength(360.0);
        backgroundArc.setStrokeWidth(strokeWidth);
        backgroundArc.setStrokeLineCap(StrokeLineCap.SQUARE);
        backgroundArc.setStroke(Color.web("#F5F6FA"));
        backgroundArc.setFill(Color.TRANSPARENT);

        centerLabel.setTextFill(Color.web("#7D7D8A"));
        // Centres the label in the region, 10 px above the middle, and scales it so its width is
        // 60% of regionSize. Example: regionSize 100 and label width 40 give a scale of 1.5.
        centerLabel.widthProperty().addListener((observable, oldValue, newValue) -> {
            // Width is 0 before the first layout pass. This guard avoids dividing by zero in the
            // scaling.
            if (0.0 != centerLabel.getWidth()) {
                centerLabel.setTranslateX((-centerLabel.getWidth() / 2.0) + (regionSize / 2.0));
                centerLabel.setTranslateY((-centerLabel.getHeight() / 2.0) - 10.0 + (regionSize / 2.0));
                double scaling = (regionSize * 0.6) / centerLabel.getWidth();
                centerLabel.setScaleX(scaling);
                centerLabel.setScaleY(scaling);
            } else {
                centerLabel.setTranslateX(regionSize / 2.0);
                centerLabel.setTranslateY(regionSize / 2.0);
                centerLabel.setScaleX(1.0);
                centerLabel.setScaleY(1.0);
            }
        });

        Group centeredArcGroup = new Group(sizeReferenceRectangle,
                backgroundArc, gaugeValueArc, centerLabel);

        setMinSize(0.0, 0.0);
        getChildren().add(centeredArcGroup);
    }

    /**
     * Defines how wide the size of the pane is. Since a resizing of this
     * {@code StackPane} does not have any influence on the size of the circle,
     * only this method can be used to ensure that the circle has the correct
     * size.
     *
     * @param regionSize circular width/height of the pane.
     */
    public final void setGaugeWidth(double regionSize) {
        // Example: regionSize 100 and strokeWidth 10 give centre 50, inset 5 and radius 40, so the
        // outer edge of the stroke lies 45 from the centre.
        double centerPoint = regionSize / 2.0;
        double inset = regionSize / 20.0;
        double arcradius = ((regionSize - strokeWidth) / 2.0) - inset;

        gaugeValueArc.setCenterX(centerPoint);
        gaugeValueArc.setCenterY(centerPoint);
        gaugeValueArc.setRadiusX(arcradius);
        gaugeValueArc.setRadiusY(arcradius);

        backgroundArc.setCenterX(centerPoint);
        backgroundArc.setCenterY(centerPoint);
        backgroundArc.setRadiusX(arcradius);
        backgroundArc.setRadiusY(arcradius);

        setPadding(new Insets(inset));

        sizeReferenceRectangle.setWidth(regionSize);
        sizeReferenceRectangle.setHeight(regionSize);
        this.regionSize = regionSize;
    }

    /**
     * Assigns a color that indicates the percentage of completion. If this is
     * null, the method does nothing.
     *
     * @param paint filling of the indicator arc.
     */
    public void setGaugeArcColor(Paint paint) {
        if (null == paint) {
            return;
        }
        // The paint is stored even while the warning paint is shown, so it is applied again once
        // the value drops back to 360 or below.
        currentArcStrokePaint = paint;
        if (!warningState) {
            gaugeValueArc.setStroke(paint);
        }
    }

    /**
     * Assigns a alternative color that indicates 100% and a warning color for
     * feedback. If this is null, the method does nothing.
     *
     * @param paint warning color
     */
    public void setGaugeWarningArcColor(Paint paint) {
        if (null == paint) {
            return;
        }
        // The paint is stored even when not in warning state, so it is used the next time the
        // value exceeds 360.
        warningPaint = paint;
        if (warningState) {
            gaugeValueArc.setStroke(paint);
        }
    }

    /**
     * Assigns a background color for the total arc area. If this is null, the
     * method does nothing.
     *
     * @param paint background color
     */
    public void setBackgroundArcColor(Paint paint) {
        if (null == paint) {
            return;
        }
        backgroundArc.setStroke(paint);
    }

    /**
     * Assign the color for the text printed into the center label. If this is
     * null, the method does nothing.
     *
     * @param paint label color
     */
    public void setCenterLabelColor(Paint paint) {
        if (null == paint) {
            return;
        }
        centerLabel.setTextFill(paint);
    }

    /**
     * Defines how thick the arcs gets drawn. Negative values are ignored;
     * values larger than the gauge width - 10 are limited to that value.
     *
     * @param value stroke width of arc lines.
     */
    public void setArcStrokeWidth(double value) {
        if (value < 0.0) {
            return;
        }
        // Clamped to regionSize - 10. Example: regionSize 100 caps the width at 90. The arc radius
        // is only recomputed by setGaugeWidth.
        strokeWidth = value > regionSize - 10 ? regionSize - 10.0 : value;
        backgroundArc.setStrokeWidth(strokeWidth);
        gaugeValueArc.setStrokeWidth(strokeWidth);
    }

    /**
     * Sets the value of the arc indicators inside the gauge. Setting this to
     * 0.0 means that no arc gets drawn over the background. The maximum value
     * (and 100% arc length) is 1.0. Higher values are allowed, but the arc
     * length will only be shown if 1.0 is set or lower.
     *
     * @param value the arc indicator value between 0.0 and 1.0
     */
    public void setGaugeValue(double value) {
        // The cast truncates toward zero. Example: 0.5 gives 180, 1.0 gives 360, and 1.01 gives
        // 363, which triggers the warning state.
        setGaugeValueDeg((int) (value * 360));
    }

    /**
     * Sets the value of the arc indicators inside the gauge. Setting this to 0
     * means that no arc gets drawn over the background. The allowed range is
     * 0-360. Higher values will be reset to 360.
     *
     * @param degrees the arc indicator value between 0 and 360
     */
    public void setGaugeValueDeg(int degrees) {
        if (degrees < 0) {
            return;
        }

        // Values above 360 are drawn as a full circle in the warning paint. Any value from 0 to
        // 360 restores the normal paint.
        if (degrees > 360) {
            degrees = 360;
            if (!warningState) {
                warningState = true;
                gaugeValueArc.setStroke(warningPaint);
            }
        } else {
            if (warningState) {
                warningState = false;
                gaugeValueArc.setStroke(currentArcStrokePaint);
            }
        }
        // A negative length makes the arc run clockwise from the start angle.
        gaugeValueArc.setLength(-degrees);
    }

    /**
     * Sets the a displayed label inside the gauge that tells the user the value
     * of the arc indicators.
     *
     * @param text The String to be displayed
     */
    public void setCenterLabelText(String text) {
        centerLabel.setText(text);
    }
}
