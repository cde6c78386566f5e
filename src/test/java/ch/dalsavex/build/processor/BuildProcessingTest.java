/*
 * Runs box-shaped meshes through the default build processor with the S1 and kit presets and
 * checks the layers it produces. box and concat build facet lists, iterator wraps them as a
 * FacetIterator, and process hands them over as separate models. layer reads one cross-section
 * into {family, type, x, y} rows, from which rings, hatchDirection and hatchSpacing derive what
 * the tests assert. startFx runs once before all tests, as JavaFX Platform.startup throws if the
 * toolkit is already running.
 */
package ch.dalsavex.build.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.build.api.Build;
import ch.dalsavex.build.api.Placement;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.build.api.iteration.VectorFamily;
import ch.dalsavex.build.api.iteration.VectorIterator;
import ch.dalsavex.build.api.iteration.VectorType;
import ch.dalsavex.central.core.BuildProcessorFactory;
import ch.dalsavex.central.printers.kit.config.presets.KitPA12CB_Z100;
import ch.dalsavex.central.printers.sone.config.presets.S1PA12CB_Z100;
import ch.dalsavex.comm.sone.PrintJobS1;

import com.badlogic.gdx.math.Vector2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Processes models through the program's build processor (BuildProcessorFactory, ServiceLoader).
 */
public class BuildProcessingTest {

    @BeforeAll
    static void startFx() {
        // the processor reports its progress on the FX thread, as in the program
        Platform.startup(() -> {});
    }

    /** The 12 facets of an axis-aligned box, normal then three corners each. */
    public static FacetIterator box(float x0, float y0, float x1, float y1, float z1) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks the x, bit 1 the y and bit 2 the z coordinate, e.g. i = 5 (binary
            // 101) gives (x1, y0, z1); the bottom always lies at z = 0.
            c[i] = new float[]{(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? 0 : z1};
        }
        // Each triple lists corner indices counterclockwise seen from outside, e.g. bottom face 0,
        // 2, 1 gives a normal of (0, 0, -1) by the right-hand rule.
        int[][] faces = {{0, 2, 1}, {1, 2, 3}, {4, 5, 6}, {5, 7, 6}, {0, 1, 4}, {1, 5, 4},
                {2, 6, 3}, {3, 6, 7}, {0, 4, 2}, {2, 4, 6}, {1, 3, 5}, {3, 7, 5}};
        List<float[]> facets = new ArrayList<>();
        for (int[] f : faces) {
            // Slots 0 to 2 hold the normal and stay 0; the three corners fill slots 3 to 11.
            float[] facet = new float[12];
            for (int v = 0; v < 3; v++) {
                System.arraycopy(c[f[v]], 0, facet, 3 + 3 * v, 3);
            }
            facets.add(facet);
        }
        return iterator(facets);
    }

    static Build process(BuildProcessorConfig config, FacetIterator... models) throws Exception {
        return new BuildProcessorFactory().createDefaultInstance().process(Arrays.asList(models), config);
    }

    /** The points of one layer, each with its family and type. */
    static List<Object[]> layer(Build build, int z) {
        List<Object[]> points = new ArrayList<>();
        // The iterator ends by throwing NoSuchElementException, which the catch turns into the
        // return of the collected points.
        VectorIterator it = build.crossSectionVectorIterator(z);
        try {
            while (true) {
                Vector2 v = it.next();
                // Family and type are read after next, so they describe the point just returned;
                // the helpers index each row as 0 family, 1 type, 2 x, 3 y.
                points.add(new Object[]{it.vectorFamily(), it.vectorType(), v.x, v.y});
            }
        } catch (NoSuchElementException end) {
            return points;
        }
    }

    /** The rings of one family in a layer, each as its x extent {min, max}, in drawing order. */
    static List<float[]> rings(List<Object[]> points, VectorFamily family) {
        List<float[]> rings = new ArrayList<>();
        for (Object[] p : points) {
            if (p[0] != family) {
                continue;
            }
            // A JUMP opens a new ring whose extent starts inverted, so its first point sets both
            // min and max.
            if (p[1] == VectorType.JUMP) {
                rings.add(new float[]{Float.MAX_VALUE, -Float.MAX_VALUE});
            }
            // Assumes the family's first point is a JUMP; otherwise the list is empty and get(-1)
            // throws.
            float[] ring = rings.get(rings.size() - 1);
            ring[0] = Math.min(ring[0], (float) p[2]);
            ring[1] = Math.max(ring[1], (float) p[2]);
        }
        return rings;
    }

    static void assertRing(float min, float max, float[] ring) {
        assertEquals(min, ring[0], 1e-3);
        assertEquals(max, ring[1], 1e-3);
    }

    /** Direction of the layer's first hatch line in degrees, 0 to 180. */
    static double hatchDirection(List<Object[]> points) {
        Object[] from = null;
        for (Object[] p : points) {
            // The heading runs from the preceding row, of any family, to the first infill GO
            // point; an infill GO as the very first row would leave from null.
            if (p[0] == VectorFamily.INFILL && p[1] == VectorType.GO) {
                double angle = Math.toDegrees(Math.atan2((float) p[3] - (float) from[3], (float) p[2] - (float) from[2]));
                // Folds opposite headings together: -135 becomes 225 % 180 = 45, the same line as
                // 45.
                return (angle + 360) % 180;
            }
            from = p;
        }
        throw new AssertionError("no hatch line");
    }

    /** Distance between the first two parallel hatch lines of a layer. */
    static double hatchSpacing(List<Object[]> points) {
        List<float[]> starts = new ArrayList<>();
        for (Object[] p : points) {
            if (p[0] == VectorFamily.INFILL && starts.size() < 4) {
                starts.add(new float[]{(float) p[2], (float) p[3]});
            }
        }
        // the line through the first segment, and the start of the next segment
        double dx = starts.get(1)[0] - starts.get(0)[0], dy = starts.get(1)[1] - starts.get(0)[1];
        double cx = starts.get(2)[0] - starts.get(0)[0], cy = starts.get(2)[1] - starts.get(0)[1];
        // Cross product over segment length is the distance of the third point from the line of
        // the first segment, e.g. d = (10, 0), c = (10, 0.1) gives 1 / 10 = 0.1.
        return Math.abs(dx * cy - dy * cx) / Math.hypot(dx, dy);
    }

    @Test
    void cubeWithTheS1PresetGivesOffsetRingsAndTurningHatches() throws Exception {
        Build build = process(new S1PA12CB_Z100(), box(0, 0, 10, 10, 10));
        // At the 0.1 step the next test's comment uses, a top at 10 leaves planes 0 to 99.
        assertEquals(99, build.findMaximumZ());
        List<Object[]> layer = layer(build, 50);
        List<float[]> offsets = rings(layer, VectorFamily.BOUNDARY_OFFSET);
        assertEquals(2, offsets.size());
        // The first drawn ring is the inner one, inset 0.24 from the walls at 0 and 10; the second
        // is inset 0.22.
        assertRing(0.24f, 9.76f, offsets.get(0));
        assertRing(0.22f, 9.78f, offsets.get(1));
        assertEquals(VectorFamily.INFILL, layer.get(0)[0]);
        assertEquals(0.1, hatchSpacing(layer), 1e-3);
        double[] directions = new double[4];
        for (int z = 0; z < 4; z++) {
            directions[z] = hatchDirection(layer(build, 10 + z));
        }
        // Directions turn by 90 degrees each layer, repeat every two layers and sit at 45 or 135
        // degrees.
        assertEquals(90, Math.abs(directions[0] - directions[1]), 1e-2);
        assertEquals(directions[0], directions[2], 1e-2);
        assertEquals(directions[1], directions[3], 1e-2);
        assertEquals(45, directions[0] % 90, 1e-2);
    }

    @Test
    void aTopOnALayerPlaneKeepsTheLayerBelowIt() throws Exception {
        // 5.7 / 0.1 is just below 57 in float: planes 0 to 56 lie below the top
        assertEquals(56, process(new KitPA12CB_Z100(), box(0, 0, 10, 10, 5.7f)).findMaximumZ());
    }

    @Test
    void kitPresetDrawsOneRingBeforeItsHatches() throws Exception {
        List<Object[]> layer = layer(process(new KitPA12CB_Z100(), box(0, 0, 10, 10, 10)), 50);
        List<float[]> offsets = rings(layer, VectorFamily.BOUNDARY_OFFSET);
        assertEquals(1, offsets.size());
        assertRing(0.2f, 9.8f, offsets.get(0));
        // Unlike the S1 preset, whose layer starts with infill, this one starts with its contour.
        assertEquals(VectorFamily.BOUNDARY_OFFSET, layer.get(0)[0]);
        assertEquals(0.12, hatchSpacing(layer), 1e-3);
    }

    @Test
    void twoModelsAndAHoleGiveTheirOwnContours() throws Exception {
        // Both boxes form one model, the inner one giving the hole; the box at x 20 to 25 is a
        // second model.
        FacetIterator frame = concat(box(0, 0, 10, 10, 10), box(3, 3, 7, 7, 10));
        List<Object[]> layer = layer(process(new KitPA12CB_Z100(), frame, box(20, 0, 25, 5, 10)), 50);
        List<float[]> offsets = rings(layer, VectorFamily.BOUNDARY_OFFSET);
        // Sorted by min x so the test does not depend on the order in which models are drawn.
        offsets.sort((a, b) -> Float.compare(a[0], b[0]));
        assertEquals(3, offsets.size());
        assertRing(0.2f, 9.8f, offsets.get(0));
        // The ring of the hole lies 0.2 outside it, e.g. edge 3 becomes 2.8.
        assertRing(2.8f, 7.2f, offsets.get(1));
        assertRing(20.2f, 24.8f, offsets.get(2));
    }

    @Test
    void stlFileGivesTheSameLayersAndAPrintFile(@TempDir File dir) throws Exception {
        File stl = new File(dir, "cube.stl");
        // Binary STL layout: 80-byte header, 4-byte facet count, then 50 bytes per facet (12
        // floats and a 2-byte attribute), so 84 + 12 * 50 = 684 bytes, little-endian.
        ByteBuffer bytes = ByteBuffer.allocate(84 + 12 * 50).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(80);
        bytes.putInt(12);
        box(0, 0, 10, 10, 10).forEachRemaining(facet -> {
            for (float f : facet) {
                bytes.putFloat(f);
            }
            bytes.putShort((short) 0);
        });
        Files.write(stl.toPath(), bytes.array());

        BuildProcessorConfig config = new S1PA12CB_Z100();
        Build fromFile = new BuildProcessorFactory().createDefaultInstance().processSTL(stl, config);
        Build fromFacets = process(config, box(0, 0, 10, 10, 10));
        assertEquals(fromFacets.findMaximumZ(), fromFile.findMaximumZ());
        // Points are compared as strings of their rows, so family, type and coordinates must all
        // match.
        assertEquals(layer(fromFacets, 50).stream().map(Arrays::toString).collect(Collectors.toList()),
                layer(fromFile, 50).stream().map(Arrays::toString).collect(Collectors.toList()));

        PrintJobS1 job = new PrintJobS1();
        job.setBuild(fromFile);
        File out = new File(dir, "job.bin");
        job.writeOut(out);
        assertTrue(out.length() > 100 * 10, "a record per layer at least");
    }

    public static FacetIterator concat(FacetIterator a, FacetIterator b) {
        List<float[]> facets = new ArrayList<>();
        // Drains both iterators, so a and b cannot be reused afterwards.
        a.forEachRemaining(facets::add);
        b.forEachRemaining(facets::add);
        return iterator(facets);
    }

    static FacetIterator iterator(List<float[]> facets) {
        Iterator<float[]> it = facets.iterator();
        return new FacetIterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public float[] next() {
                return it.next();
            }

            public Collection<Placement> getPlacements() {
                return List.of(Placement.NO_TRANSFORMS);
            }

            public int remainingEstimate() {
                // Returns the full list size even after facets have been taken.
                return facets.size();
            }
        };
    }
}
