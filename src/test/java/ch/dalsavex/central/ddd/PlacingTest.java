/*
 * Opens the S1 window's Place tab in the running program and checks importing, automatic
 * placement, edit commands with undo and redo, volume and collision warnings, and a saved print
 * job reloaded. All tests share one PlacingPane and its PlacingWorld3D, fetched once, and
 * clearPlate empties the world before each test, so model indexes start at 0 in import order.
 * Files go through the first registered Importer3D, which loads them asynchronously, so tests poll
 * the world's model count. Edits and world queries run through onFx, and geometry is checked on
 * the facets the slicer gets from facetIterator(true).
 */
package ch.dalsavex.central.ddd;

import static ch.dalsavex.central.testsupport.Fx.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.central.ddd.history.CopyCommmand;
import ch.dalsavex.central.ddd.history.DeleteCommand;
import ch.dalsavex.central.ddd.history.MoveCommand;
import ch.dalsavex.central.ddd.history.ScaleCommand;
import ch.dalsavex.central.framework.Importer3D;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.testsupport.Fx;

import com.badlogic.gdx.math.Vector3;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Place tab of the S1 window, opened and fed as the program does.
 */
class PlacingTest {

    /**
     * The STL and job files that the tests import are written into this shared directory.
     */
    @TempDir
    static File dir;
    private static PlacingPane pane;
    private static PlacingWorld3D world;

    /**
     * The content pane must be requested before the active placing pane is fetched, since that
     * pane belongs to the S1 window.
     */
    @BeforeAll
    static void start() throws Exception {
        Fx.startProgram();
        onFx(() -> {
            MainPane.getDefault().requestContentPane("ch.dalsavex.central.printers.s1.gui");
            pane = PlacingPaneIOHandler.getActivePlacingPane();
            world = pane.getPlacingWorld3D();
            return null;
        });
    }

    @BeforeEach
    void clearPlate() throws Exception {
        onFx(() -> {
            // A copy is iterated because each removal changes the world's own collection.
            new ArrayList<>(world.getAllPrint3DModels()).forEach(world::removePrint3DModel);
            return null;
        });
    }

    /** Imports through the registered Importer3D and waits for the models to arrive. */
    static void importAndWait(File file, int expectedModels) throws Exception {
        // The call returns at once and the models arrive later, which is why the count is polled
        // below.
        ServiceLoader.load(Importer3D.class).iterator().next().import3DFileAsync(file);
        // This polls up to 100 times at 100 ms, about 10 seconds, and stops once the count is
        // reached; the assertion then fails on too few and on too many models.
        for (int i = 0; i < 100 && onFx(() -> world.getAllPrint3DModels().size()) < expectedModels; i++) {
            Thread.sleep(100);
        }
        assertEquals(expectedModels, (int) onFx(() -> world.getAllPrint3DModels().size()));
    }

    static Print3DModel model(int index) throws Exception {
        // The index follows the order of a copy of the world's collection, which the tests take to
        // be import order.
        return onFx(() -> new ArrayList<>(world.getAllPrint3DModels()).get(index));
    }

    @Test
    void importedStlFilesAreAutoplacedInsideWithoutOverlap() throws Exception {
        importAndWait(Fx.binaryBox(dir, "cube.stl", 10, 10, 10), 1);
        importAndWait(Fx.binaryBox(dir, "bar_ascii.stl", 30, 8, 5), 2);
        // a thin plate lies on the plate, not half under it
        importAndWait(Fx.binaryBox(dir, "plate.stl", 20, 20, 3), 3);
        // A 3 mm high plate resting on z = 0 has its centre at z = 1.5.
        assertEquals(1.5, model(2).getTz(), 0.1);
        onFx(() -> {
            assertEquals(3, world.getPrint3DModelsWithinPrinterCuboid().size());
            assertFalse(world.hasCollisionsWithinPrinterArea());
            assertFalse(world.isModelsOutsidePrefVolume());
            return null;
        });
    }

    /** The corners of the model's facets as they are sliced, each as x, y and z. */
    static List<List<Float>> slicedVertices(Print3DModel m) {
        List<List<Float>> vertices = new ArrayList<>();
        // The first three floats of each facet are skipped; i takes the values 3, 6 and 9, which
        // gives three corners per facet.
        FacetIterator facets = m.facetIterator(true);
        while (facets.hasNext()) {
            float[] f = facets.next();
            for (int i = 3; i < 12; i += 3) {
                vertices.add(List.of(f[i], f[i + 1], f[i + 2]));
            }
        }
        return vertices;
    }

    @Test
    void modelsStandAsInTheirFile() throws Exception {
        // a tetrahedron on its base triangle, apex up
        String[] v = {"0 0 0", "10 0 0", "0 10 0", "0 0 10"};
        StringBuilder stl = new StringBuilder("solid t\n");
        for (int[] f : new int[][]{{0, 2, 1}, {0, 1, 3}, {1, 2, 3}, {2, 0, 3}}) {
            stl.append("facet normal 0 0 0\nouter loop\n");
            for (int i : f) {
                stl.append("vertex ").append(v[i]).append('\n');
            }
            stl.append("endloop\nendfacet\n");
        }
        File tetra = new File(dir, "tetra.stl");
        Files.writeString(tetra.toPath(), stl.append("endsolid t\n"));
        importAndWait(tetra, 1);
        List<List<Float>> vertices = slicedVertices(model(0));
        // If the model stood as in the file, one distinct corner is at the top and three are at
        // the bottom, each within 0.01; a turned or flipped import changes these counts.
        float top = (float) vertices.stream().mapToDouble(p -> p.get(2)).max().getAsDouble();
        float bottom = (float) vertices.stream().mapToDouble(p -> p.get(2)).min().getAsDouble();
        assertEquals(1, vertices.stream().filter(p -> p.get(2) > top - 0.01).distinct().count());
        assertEquals(3, vertices.stream().filter(p -> p.get(2) < bottom + 0.01).distinct().count());
    }

    /** The lowest and highest x, y and z of the model's facets as they are sliced. */
    static float[][] slicedExtent(Print3DModel m) {
        // The minimum starts at the largest float and the maximum at its negative, so the first
        // vertex replaces both.
        float[][] extent = {{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE}};
        for (List<Float> vertex : slicedVertices(m)) {
            for (int axis = 0; axis < 3; axis++) {
                extent[0][axis] = Math.min(extent[0][axis], vertex.get(axis));
                extent[1][axis] = Math.max(extent[1][axis], vertex.get(axis));
            }
        }
        return extent;
    }

    @Test
    void placingButtonsKeepViewSliceAndCollisionsTogether() throws Exception {
        importAndWait(Fx.binaryBox(dir, "big.stl", 10, 10, 10), 1);
        Print3DModel a = model(0);
        PlacingPaneController buttons = onFx(() -> new PlacingPaneController(world));
        onFx(() -> {
            // Scaling from 1 to 2 makes the 10 mm box 20 mm, so the sliced mesh must reach from tx
            // - 10 in x and up to ty + 10 in y, centred on the model's translation.
            world.submitCommand(new ScaleCommand(a, 1, 2), true);
            // the second click finds the spot the model already has
            buttons.handleAutoplace(null);
            buttons.handleAutoplace(null);
            return null;
        });
        float[][] sliced = slicedExtent(a);
        assertEquals(a.getTx() - 10, sliced[0][0], 0.01);
        assertEquals(a.getTy() + 10, sliced[1][1], 0.01);

        importAndWait(Fx.binaryBox(dir, "small.stl", 10, 10, 10), 2);
        Print3DModel b = model(1);
        onFx(() -> {
            // With a 20 mm wide, b placed 8 mm from a's centre in x overlaps it, so a collision
            // must be reported.
            world.submitCommand(new MoveCommand(b, new Vector3(), new Vector3((float) a.getTx() + 8, (float) a.getTy(), 10)), true);
            assertTrue(world.hasCollisionsWithinPrinterArea());
            // The copy keeps a's scale, so it is 20 mm high, and it is the third model at index 2.
            world.submitCommand(new CopyCommmand(List.of(a), world), true);
            Print3DModel copy = new ArrayList<>(world.getAllPrint3DModels()).get(2);
            assertEquals(20, copy.getBoundingBoxSize().z, 0.5);

            // back to where the file puts it: 0 to 10 on each axis
            world.getSelectedModels().setAll(a);
            // The reset acts on the selected models, which is why a is selected first.
            buttons.handleResetPosition(null);
            return null;
        });
        sliced = slicedExtent(a);
        // Every axis spans 0 to 10 again, so the reset also undoes the scale of 2.
        for (int axis = 0; axis < 3; axis++) {
            // z is lifted by Print3DModel.Z_FUZZY
            assertEquals(0, sliced[0][axis], 0.05);
            assertEquals(10, sliced[1][axis], 0.05);
        }
    }

    @Test
    void unreadableFileGivesAnErrorMessage() throws Exception {
        File broken = new File(dir, "broken.stl");
        Files.writeString(broken.toPath(), "not an stl file");
        // An import failure adds no model, so this test cannot use importAndWait and polls for the
        // error label instead, up to about 10 seconds.
        ServiceLoader.load(Importer3D.class).iterator().next().import3DFileAsync(broken);
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            Thread.sleep(100);
            shown = onFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                    .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                    .anyMatch(n -> ((Label) n).getText() != null && ((Label) n).getText().contains("Import of broken.stl failed")));
        }
        assertTrue(shown);
        assertEquals(0, (int) onFx(() -> world.getAllPrint3DModels().size()));
    }

    /** Types into a number field of the Place tab and leaves it for another one. */
    static void typeAndLeave(TextField field, String text, TextField next) throws Exception {
        // Selecting all and replacing the selection swaps out the whole field text, and moving the
        // focus to the next field commits the value as an edit.
        onFx(() -> {
            field.requestFocus();
            field.selectAll();
            field.replaceSelection(text);
            next.requestFocus();
            return null;
        });
    }

    @Test
    void editsCanBeUndoneAndRedone() throws Exception {
        importAndWait(Fx.binaryBox(dir, "edit.stl", 10, 10, 10), 1);
        Print3DModel m = model(0);
        // x, y, z, pitch, yaw, roll and scale of the selected model
        List<TextField> fields = onFx(() -> pane.lookupAll(".text-field").stream().map(TextField.class::cast).toList());
        // Typing 7 and then 0 makes two edits, so one undo returns x to 7 and a redo brings back
        // 0.
        typeAndLeave(fields.get(0), "7", fields.get(1));
        typeAndLeave(fields.get(0), "0", fields.get(1));
        onFx(() -> {
            world.undo();
            assertEquals(7, m.getTx(), 1e-6);
            world.redo();
            assertEquals(0, m.getTx(), 1e-6);
            m.setPitch(-30);
            // A change made directly on the model, without any command, must show in the pitch
            // field as "-30".
            assertEquals("-30", fields.get(3).getText());
            return null;
        });
        Vector3 start = new Vector3((float) m.getTx(), (float) m.getTy(), (float) m.getTz());
        onFx(() -> {
            // The move keeps z and changes only x and y, to 20 and 30.
            world.submitCommand(new MoveCommand(m, start, new Vector3(20, 30, start.z)), true);
            assertEquals(20, m.getTx(), 1e-6);
            world.undo();
            assertEquals(start.x, m.getTx(), 1e-6);
            world.redo();
            assertEquals(30, m.getTy(), 1e-6);

            world.submitCommand(new ScaleCommand(m, 1, 2), true);
            assertEquals(2, m.getSx(), 1e-6);
            world.undo();
            assertEquals(1, m.getSx(), 1e-6);

            world.submitCommand(new CopyCommmand(List.of(m), world), true);
            assertEquals(2, world.getAllPrint3DModels().size());
            world.undo();
            assertEquals(List.of(m), new ArrayList<>(world.getAllPrint3DModels()));
            world.redo();
            assertEquals(2, world.getAllPrint3DModels().size());
            // a delete cannot be undone: it clears the history
            world.submitCommand(new DeleteCommand(m, world), true);
            assertFalse(world.getAllPrint3DModels().contains(m));
            assertFalse(world.undo());
            return null;
        });
    }

    @Test
    void modelsOutsideTheVolumeOrOnEachOtherAreWarnedAbout() throws Exception {
        importAndWait(Fx.binaryBox(dir, "a.stl", 10, 10, 10), 1);
        importAndWait(Fx.binaryBox(dir, "b.stl", 10, 10, 10), 2);
        Print3DModel a = model(0);
        Print3DModel b = model(1);
        onFx(() -> {
            // typing 0.5 into the Scaling field passes through 0
            world.submitCommand(new ScaleCommand(b, 1, 0), true);
            world.submitCommand(new ScaleCommand(b, 0, 0.5), true);
            world.submitCommand(new MoveCommand(b, new Vector3(), new Vector3((float) a.getTx() + 3, (float) a.getTy(), (float) a.getTz())), true);
            assertTrue(world.hasCollisionsWithinPrinterArea());
            // the S1 volume: 130 x 130, 160 high preferred and 180 at most
            world.submitCommand(new MoveCommand(b, new Vector3(), new Vector3(30, 30, 170)), true);
            assertFalse(world.hasCollisionsWithinPrinterArea());
            assertTrue(world.isModelsOutsidePrefVolume());
            assertFalse(world.isModelsOutsideMaxVolume());
            // Moving b to x 70 takes it past the maximum volume, which must now be reported.
            world.submitCommand(new MoveCommand(b, new Vector3(), new Vector3(70, 30, 20)), true);
            assertTrue(world.isModelsOutsideMaxVolume());
            return null;
        });
    }

    @Test
    void smartRotateEndsInAnUndoableRotation() throws Exception {
        // The model is 4 by 30 by 2, and smart rotate works asynchronously, so any angle change is
        // polled for up to 300 times 100 ms, about 30 seconds.
        importAndWait(Fx.binaryBox(dir, "tower.stl", 4, 30, 2), 1);
        Print3DModel m = model(0);
        double[] before = onFx(() -> new double[]{m.getRoll(), m.getPitch(), m.getYaw()});
        onFx(() -> {
            new PlacingPaneController(world).handleSmartRotate(null);
            return null;
        });
        boolean rotated = false;
        for (int i = 0; i < 300 && !rotated; i++) {
            Thread.sleep(100);
            rotated = onFx(() -> m.getRoll() != before[0] || m.getPitch() != before[1] || m.getYaw() != before[2]);
        }
        assertTrue(rotated);
        // A single undo must restore pitch and roll; yaw is not compared.
        assertTrue(onFx(world::undo));
        assertEquals(before[1], onFx(m::getPitch), 1e-6);
        assertEquals(before[0], onFx(m::getRoll), 1e-6);
    }

    @Test
    void savedPrintJobComesBackAtTheSamePoses() throws Exception {
        importAndWait(Fx.binaryBox(dir, "pose.stl", 12, 8, 6), 1);
        Print3DModel m = model(0);
        onFx(() -> {
            // partly beside the 130 mm plate
            m.setTranslation(-60, 15, 4);
            m.setRotation(0, 0, 30);
            m.setScaling(1.5, 1.5, 1.5);
            return null;
        });
        File stec = new File(dir, "job.stec");
        // The job is exported from a copy of the world's models, the plate is cleared, and the job
        // file is read back through the same importer as STL files, keeping each model's original
        // file name.
        ImportExportUtility.exportModels(onFx(() -> new ArrayList<>(world.getAllPrint3DModels())), stec);
        clearPlate();
        importAndWait(stec, 1);
        Print3DModel back = model(0);
        assertEquals("pose.stl", back.getOriginalFileName());
        assertEquals(-60, back.getTx(), 1e-6);
        assertTrue(onFx(world::isModelsOutsideMaxVolume));
        assertEquals(15, back.getTy(), 1e-6);
        assertEquals(4, back.getTz(), 1e-6);
        assertEquals(30, back.getYaw(), 1e-6);
        assertEquals(1.5, back.getSz(), 1e-6);
    }
}
