package ch.dalsavex.central.ddd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;
import ch.dalsavex.build.processor.BuildProcessingTest;
import ch.dalsavex.central.core.BuildProcessorFactory;
import ch.dalsavex.central.printers.kit.config.presets.KitPA12CB_Z100;
import ch.dalsavex.central.testsupport.Fx;

import com.badlogic.gdx.math.Vector2;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import javafx.scene.Scene;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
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

    @BeforeAll
    static void start() throws Exception {
        Fx.start();
    }

    /** Paints a layer as the preview tabs do, on a 410 px canvas: the 130 mm platform less 10 px margins, 3 px a mm, origin at its centre. */
    static PixelReader paint(Supplier<VectorIterator> layer, boolean drawJumps) throws Exception {
        return Fx.onFx(() -> {
            PreviewWorld2D preview = new PreviewWorld2D(new PrintPreviewDimension(130, 130));
            new Scene(preview, 410, 410);
            preview.applyCss();
            preview.layout();
            preview.setVectorIteratorSupplier(layer);
            preview.getCanvas().setDrawJumps(drawJumps);
            preview.getCanvas().paintCrossSections();
            return preview.getCanvas().snapshot(null, null).getPixelReader();
        });
    }

    static boolean red(Color c) {
        return c.getRed() > c.getGreen() + 0.1;
    }

    @Test
    void drawsLinesToScaleAndJumpsOnlyWhenSwitchedOn() throws Exception {
        PixelReader off = paint(PreviewWorld2DTest::layer, false);
        PixelReader on = paint(PreviewWorld2DTest::layer, true);
        // lines are drawn red, jumps blue, both antialiased over the grey platform; (0, 0) mm lies
        // on the line, (20, 10) mm on the second jump
        assertTrue(red(off.getColor(205, 205)), off.getColor(205, 205).toString());
        assertEquals(Color.rgb(235, 235, 235), off.getColor(265, 175));
        Color jump = on.getColor(265, 175);
        assertTrue(jump.getBlue() > jump.getRed() + 0.05, jump.toString());
    }

    @Test
    void contoursOfALayerAreClosedAndNotJoined() throws Exception {
        // one model of two boxes
        Build build = new BuildProcessorFactory().createDefaultInstance().process(List.of(BuildProcessingTest.concat(
                BuildProcessingTest.box(-15, -10, -5, 10, 10), BuildProcessingTest.box(5, -10, 15, 10, 10))), new KitPA12CB_Z100());
        PixelReader picture = paint(() -> build.crossSectionVectorIterator(50), false);
        // nothing is drawn in the gap from x -5 to 5 mm
        for (int x = 195; x <= 215; x++) {
            for (int y = 160; y <= 250; y++) {
                assertFalse(red(picture.getColor(x, y)), x + ", " + y);
            }
        }
        // each contour is closed by its right edge, at x -5.2 and 14.8 mm
        assertTrue(red(picture.getColor(189, 205)) && red(picture.getColor(249, 205)));
    }
}
