package ch.dalsavex.central.ddd;

import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;

import com.badlogic.gdx.math.Vector2;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * 2D preview of one layer: draws the supplied layer's vectors to scale on the
 * print platform. GO is an exposed line from the previous point, JUMP a move
 * that is drawn only while jumps are on.
 */
public class PreviewWorld2D extends Pane {

    private final ResizableLayerDrawingCanvas canvas;

    public PreviewWorld2D(PrintPreviewDimension dimension) {
        canvas = new ResizableLayerDrawingCanvas(dimension);
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());
        getChildren().add(canvas);
    }

    public void setVectorIteratorSupplier(Supplier<VectorIterator> supplier) {
        canvas.vectorIteratorSupplier = supplier;
    }

    public ResizableLayerDrawingCanvas getCanvas() {
        return canvas;
    }

    public static class ResizableLayerDrawingCanvas extends Canvas {

        private static final double MARGIN = 10;

        private final PrintPreviewDimension dimension;
        private Supplier<VectorIterator> vectorIteratorSupplier;
        private boolean drawJumps = false;

        ResizableLayerDrawingCanvas(PrintPreviewDimension dimension) {
            this.dimension = dimension;
            widthProperty().addListener(observable -> paintCrossSections());
            heightProperty().addListener(observable -> paintCrossSections());
        }

        @Override
        public boolean isResizable() {
            return true;
        }

        public void setDrawJumps(boolean drawJumps) {
            this.drawJumps = drawJumps;
        }

        /**
         * Clears the canvas and draws frame, platform and the supplied layer.
         */
        public void paintCrossSections() {
            clear();
            paintFrame();
            paintPlatform();
            drawLayer();
        }

        /**
         * Draws all vectors of the supplied layer on top of what is drawn.
         */
        public void drawLayer() {
            if (vectorIteratorSupplier == null) {
                return;
            }
            VectorIterator iterator = vectorIteratorSupplier.get();
            // Read as the print jobs do, until next() throws: hasNext() can pass over the GO that
            // closes a contour.
            try {
                while (true) {
                    paintNextVector(iterator);
                }
            } catch (NoSuchElementException e) {
                // end of the layer
            }
        }

        public void clear() {
            getGraphicsContext2D().clearRect(0, 0, getWidth(), getHeight());
        }

        public void paintFrame() {
            GraphicsContext gc = getGraphicsContext2D();
            gc.setStroke(Color.GRAY);
            gc.setLineWidth(1);
            gc.strokeRect(0.5, 0.5, Math.max(0, getWidth() - 1), Math.max(0, getHeight() - 1));
        }

        public void paintPlatform() {
            GraphicsContext gc = getGraphicsContext2D();
            gc.setFill(Color.rgb(235, 235, 235));
            gc.fillRect(toX(-dimension.getPrintPlatformXdim() / 2), toY(dimension.getPrintPlatformYdim() / 2),
                    dimension.getPrintPlatformXdim() * scale(), dimension.getPrintPlatformYdim() * scale());
        }

        /**
         * Draws the iterator's next point: a GO line from the previous point,
         * a JUMP only while jumps are drawn.
         *
         * @throws NoSuchElementException when the layer has no more vectors
         */
        public void paintNextVector(VectorIterator iterator) {
            Vector2 to = iterator.next();
            Vector2 from = iterator.previous();
            boolean go = iterator.vectorType() == VectorType.GO;
            if (from == null || (!go && !drawJumps)) {
                return;
            }
            GraphicsContext gc = getGraphicsContext2D();
            gc.setStroke(go ? Color.rgb(200, 40, 30) : Color.rgb(60, 120, 220));
            gc.setLineWidth(go ? 1 : 0.5);
            gc.strokeLine(toX(from.x), toY(from.y), toX(to.x), toY(to.y));
        }

        /** Pixels per millimetre, the platform fitted into the canvas. */
        private double scale() {
            double sx = (getWidth() - 2 * MARGIN) / dimension.getPrintPlatformXdim();
            double sy = (getHeight() - 2 * MARGIN) / dimension.getPrintPlatformYdim();
            return Math.max(0, Math.min(sx, sy));
        }

        /** The platform's centre, the origin of the print coordinates, is the canvas centre. */
        private double toX(double mm) {
            return getWidth() / 2 + mm * scale();
        }

        private double toY(double mm) {
            return getHeight() / 2 - mm * scale();
        }
    }
}
