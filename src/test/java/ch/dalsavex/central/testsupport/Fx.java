package ch.dalsavex.central.testsupport;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.core.gui.GUIHandlerCore;
import ch.dalsavex.central.framework.CentralFramework;
import ch.dalsavex.central.framework.Importer3D;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import standin.printer.SimulatedPrinter;

/**
 * Starts JavaFX or the whole program as AliceApplication does, and works with what is on screen.
 */
public final class Fx {

    private Fx() {
    }

    /** Starts JavaFX only. */
    public static void start() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> started.complete(null));
        started.get(30, TimeUnit.SECONDS);
        // as in the program, whose main window stays open, closing a dialog does not end JavaFX
        Platform.setImplicitExit(false);
    }

    /** Starts the program with its main window; returns that window. */
    public static Stage startProgram() throws Exception {
        CompletableFuture<Stage> started = new CompletableFuture<>();
        Platform.startup(() -> {
            Stage stage = new Stage();
            CentralFramework.launch(List.of(), new GUIHandlerCore(stage), false);
            started.complete(stage);
        });
        return started.get(60, TimeUnit.SECONDS);
    }

    public static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(String what, BooleanSupplier condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (onFx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Call on the FX thread: the nodes on screen (visible up to their window) that match the selector. */
    public static List<Node> nodes(String selector) {
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(w -> w.getScene().getRoot().lookupAll(selector).stream())
                .filter(Fx::onScreen).collect(Collectors.toList());
    }

    /** Call on the FX thread: all nodes on screen. */
    public static List<Node> allNodes() {
        List<Node> all = new ArrayList<>();
        Window.getWindows().stream().filter(Window::isShowing).forEach(w -> collect(w.getScene().getRoot(), all));
        return all;
    }

    private static void collect(Node node, List<Node> all) {
        if (node.isVisible()) {
            all.add(node);
            if (node instanceof Parent) {
                ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, all));
            }
        }
    }

    private static boolean onScreen(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** Call on the FX thread: is a node of this type on screen. */
    public static boolean showing(Class<?> type) {
        return allNodes().stream().anyMatch(type::isInstance);
    }

    /** Call on the FX thread: the labeled control on screen with this text, or null. */
    public static Labeled labeled(String text) {
        return allNodes().stream().filter(n -> n instanceof Labeled && text.equals(((Labeled) n).getText()))
                .map(n -> (Labeled) n).findFirst().orElse(null);
    }

    /** Waits for the button with this text and clicks it, without waiting for what it opens. */
    public static void click(String text) throws Exception {
        waitFor("\"" + text + "\" on screen", () -> labeled(text) != null, 20);
        Button button = (Button) onFx(() -> labeled(text));
        Platform.runLater(button::fire);
    }

    /** Waits for a dialog that says this text and presses its OK. */
    public static void confirmDialog(String text) throws Exception {
        waitFor("a dialog saying " + text, () -> nodes(".dialog-pane").stream()
                .anyMatch(p -> ((DialogPane) p).getContentText() != null && ((DialogPane) p).getContentText().contains(text)), 20);
        Platform.runLater(() -> nodes(".dialog-pane").stream().map(p -> (DialogPane) p)
                .filter(p -> p.getContentText() != null && p.getContentText().contains(text)).findFirst()
                .ifPresent(p -> ((Button) p.lookupButton(ButtonType.OK)).fire()));
    }

    /** Call on the FX thread: is a text on screen that contains this. */
    public static boolean textShown(String contains) {
        return allNodes().stream().anyMatch(n -> n instanceof Text && ((Text) n).getText() != null && ((Text) n).getText().contains(contains));
    }

    /** Pulls the stand-in printer's cable, waits for the program to notice, and plugs in a printer as configured now. */
    public static void replug() throws Exception {
        SimulatedPrinter.unplug();
        waitFor("the printer removed", () -> ConnectionControl.getConnectedPrinters().isEmpty(), 20);
        SimulatedPrinter.plugIn();
        waitFor("the printer connected", () -> !ConnectionControl.getConnectedPrinters().isEmpty(), 20);
    }

    /** Writes a box STL into dir: ASCII where the name contains "ascii", else binary. */
    public static File binaryBox(File dir, String name, float x, float y, float z) throws IOException {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) {
            c[i] = new float[]{(i & 1) * x, ((i >> 1) & 1) * y, ((i >> 2) & 1) * z};
        }
        int[][] faces = {{0, 2, 1}, {1, 2, 3}, {4, 5, 6}, {5, 7, 6}, {0, 1, 4}, {1, 5, 4},
                {2, 6, 3}, {3, 6, 7}, {0, 4, 2}, {2, 4, 6}, {1, 3, 5}, {3, 7, 5}};
        ByteBuffer bytes = ByteBuffer.allocate(84 + 12 * 50).order(ByteOrder.LITTLE_ENDIAN);
        bytes.position(80);
        bytes.putInt(12);
        StringBuilder ascii = new StringBuilder("solid box\n");
        for (int[] f : faces) {
            bytes.putFloat(0).putFloat(0).putFloat(0);
            ascii.append("facet normal 0 0 0\nouter loop\n");
            for (int v : f) {
                bytes.putFloat(c[v][0]).putFloat(c[v][1]).putFloat(c[v][2]);
                ascii.append("vertex ").append(c[v][0]).append(' ').append(c[v][1]).append(' ').append(c[v][2]).append('\n');
            }
            bytes.putShort((short) 0);
            ascii.append("endloop\nendfacet\n");
        }
        File file = new File(dir, name);
        if (name.contains("ascii")) {
            Files.writeString(file.toPath(), ascii.append("endsolid box\n"));
        } else {
            Files.write(file.toPath(), bytes.array());
        }
        return file;
    }

    /** On a printer window: imports a 10 mm cube on its Place tab and waits until it stands on the plate. */
    public static void placeCube(File dir) throws Exception {
        File cube = binaryBox(dir, "cube.stl", 10, 10, 10);
        click("1. Place ");
        onFx(() -> ServiceLoader.load(Importer3D.class).iterator().next().import3DFileAsync(cube));
        waitFor("the model on the plate", () -> labeled("cube.stl") != null, 20);
    }

    /** Call on the FX thread: the pixels of the canvas on screen, the layer preview. */
    private static int[] previewPicture() {
        WritableImage image = allNodes().stream().filter(n -> n instanceof Canvas).findFirst().orElseThrow().snapshot(null, null);
        int width = (int) image.getWidth();
        int[] pixels = new int[width * (int) image.getHeight()];
        image.getPixelReader().getPixels(0, 0, width, (int) image.getHeight(), PixelFormat.getIntArgbInstance(), pixels, 0, width);
        return pixels;
    }

    /**
     * On a printer window: ticks "show preview" on its Parameters tab, continues, moves the preview
     * to a layer and back to layer 1, which must look as it did first.
     */
    public static void sliceAndPreview(int layers, int layer) throws Exception {
        click("2. Parameters");
        waitFor("the preview option", () -> !nodes("#showPreviewCkBx").isEmpty(), 10);
        onFx(() -> {
            ((CheckBox) nodes("#showPreviewCkBx").get(0)).fire();
            return null;
        });
        click("Continue");
        waitFor("the preview of " + layers + " layers", () -> labeled("Layer 1/" + layers) != null, 30);
        // the first picture, once the canvas is laid out and the picture stays the same
        int[][] first = new int[1][];
        waitFor("the first picture", () -> {
            int[] now = previewPicture();
            boolean same = now.length > 1 && Arrays.equals(now, first[0]);
            first[0] = now;
            return same;
        }, 10);
        onFx(() -> {
            ((Slider) nodes(".slider").get(0)).setValue(layer);
            return null;
        });
        waitFor("layer " + layer + " shown", () -> labeled("Layer " + layer + "/" + layers) != null, 10);
        onFx(() -> {
            ((Slider) nodes(".slider").get(0)).setValue(1);
            return null;
        });
        waitFor("the first picture of layer 1 again", () -> Arrays.equals(first[0], previewPicture()), 10);
    }

    /** On a printer window: chooses TPE on its Parameters tab and confirms the three questions. */
    public static void switchToTpe() throws Exception {
        click("2. Parameters");
        waitFor("the TPE option", () -> !nodes("#flexRBtn").isEmpty(), 10);
        Platform.runLater(() -> ((ToggleButton) nodes("#flexRBtn").get(0)).fire());
        confirmDialog("Are you sure you want to switch to Dalsavex TPE?");
        confirmDialog("If you press OK again");
        confirmDialog("successfully initialized for Dalsavex TPE");
    }

    /** On a printer window's Print tab: starts a print, waits until it runs, aborts it, waits until idle. */
    public static void printAndAbort() throws Exception {
        click("4. Print");
        click("Start Print");
        waitFor("printing", () -> labeled("Abort Print") != null, 30);
        click("Abort Print");
        waitFor("idle again", () -> labeled("Idle") != null, 30);
    }

    /**
     * In the live parameters dialog: sets the first slider (the surface heat-up target), sends,
     * confirms the warning above 150 °C and waits until the dialog has closed.
     */
    public static void sendLiveParameters(String sendButton, double surfaceWarmup, String confirmation) throws Exception {
        click("Parameters");
        waitFor("the live parameters", () -> labeled(sendButton) != null, 10);
        onFx(() -> {
            ((Slider) nodes(".slider").get(0)).setValue(surfaceWarmup);
            return null;
        });
        click(sendButton);
        confirmDialog(confirmation);
        waitFor("the dialog closed", () -> labeled(sendButton) == null, 10);
    }
}
