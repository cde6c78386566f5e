package ch.dalsavex.central.ddd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;

import com.badlogic.gdx.math.Vector2;

import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class PreviewWorld2DTest {

    /** A layer: a jump to (-20, 0), a line to (20, 0), a jump to (20, 20). */
    static VectorIterator layer() {
        float[][] points = {{-20, 0}, {20, 0}, {20, 20}};
        VectorType[] types = {VectorType.JUMP, VectorType.GO, VectorType.JUMP};
        return new VectorIterator() {
            int next = 0;

            public boolean hasNext() {
                return next < points.length;
            }

            public Vector2 next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                next++;
                return new Vector2(points[next - 1][0], points[next - 1][1]);
            }

            public Vector2 previous() {
                return next < 2 ? null : new Vector2(points[next - 2][0], points[next - 2][1]);
            }

            public VectorType vectorType() {
                return types[next - 1];
            }

            public VectorFamily vectorFamily() {
                return VectorFamily.INFILL;
            }
        };
    }

    @Test
    void drawsLinesToScaleAndJumpsOnlyWhenSwitchedOn() throws Exception {
        CompletableFuture<Color[]> pixels = new CompletableFuture<>();
        Platform.startup(() -> {
            // the platform, 130 mm, fills the 410 px canvas less 10 px margins: 3 px a mm, origin at its centre
            PreviewWorld2D preview = new PreviewWorld2D(new PrintPreviewDimension(130, 130));
            new Scene(preview, 410, 410);
            preview.applyCss();
            preview.layout();
            preview.setVectorIteratorSupplier(PreviewWorld2DTest::layer);
            preview.getCanvas().paintCrossSections();
            WritableImage off = preview.getCanvas().snapshot(null, null);
            preview.getCanvas().setDrawJumps(true);
            preview.getCanvas().paintCrossSections();
            WritableImage on = preview.getCanvas().snapshot(null, null);
            // (0, 0) mm lies on the line, (20, 10) mm on the second jump
            pixels.complete(new Color[]{off.getPixelReader().getColor(205, 205), off.getPixelReader().getColor(265, 175),
                    on.getPixelReader().getColor(265, 175)});
        });
        Color[] c = pixels.get(30, TimeUnit.SECONDS);
        // lines are drawn red, jumps blue, both antialiased over the grey platform
        assertTrue(c[0].getRed() > c[0].getGreen() + 0.1, c[0].toString());
        assertEquals(Color.rgb(235, 235, 235), c[1]);
        assertTrue(c[2].getBlue() > c[2].getRed() + 0.05, c[2].toString());
    }
}
