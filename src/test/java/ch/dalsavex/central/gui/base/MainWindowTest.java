/*
 * Starts the whole program once with no printer plugged in, then checks its main window from the
 * test thread. Scene lookups run on the JavaFX thread through Fx.onFx. All tests share one Stage,
 * and JUnit fixes no order among them. So a test that leaves the overview, like
 * chooseModelAndTheSideBarRequestThePanes, waits until the overview is shown again before it ends.
 * The shortcut handler is read once, right after start, because a later printer window would
 * install one anyway and hide whether the start did.
 */
package ch.dalsavex.central.gui.base;

import static ch.dalsavex.central.testsupport.Fx.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.central.gui.windowapi.error.ErrorDescriptionsLoaderProvider;
import ch.dalsavex.central.gui.windowapi.shortcut.ShortcutHandler;
import ch.dalsavex.central.printers.kit.gui.TopPaneKit;
import ch.dalsavex.central.testsupport.Fx;
import ch.dalsavex.tools.file.OsFileTools;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as AliceApplication does and looks at its main window.
 */
class MainWindowTest {

    /**
     * Set once in start and used by every test; it is the window the program launched into.
     */
    private static Stage stage;
    private static Object shortcutHandlerAtStart;

    @BeforeAll
    static void start() throws Exception {
        // no printer connected
        System.setProperty("standin.plugged", "false");
        // The property is set before the program starts so the start already sees no printer.
        stage = Fx.startProgram();
        // read right after the start, before a test opens a printer window, which installs them too
        Field handler = ShortcutHandler.class.getDeclaredField("defaultShortcutHandler");
        // getDeclaredField also finds non-public fields, and setAccessible lets get read it
        // whatever its access; get(null) works because the field is static.
        handler.setAccessible(true);
        shortcutHandlerAtStart = handler.get(null);
    }

    private static List<String> texts(List<? extends MenuItem> items) {
        return items.stream().map(MenuItem::getText).collect(Collectors.toList());
    }

    /** Call on the FX thread. */
    private static Menu menu(String text) {
        // The first MenuBar by style class; orElseThrow fails the calling test with
        // NoSuchElementException if no menu has this text.
        return ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().stream()
                .filter(m -> m.getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void windowShowsMenusOverviewAndWritesLog() throws Exception {
        assertTrue(onFx(stage::isShowing));
        assertEquals(List.of("File", "View", "Support"),
                onFx(() -> texts(((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus())));
        // Texts of all buttons with the overviewbutton style class; containsAll lets other buttons
        // be there too.
        List<String> buttons = onFx(() -> stage.getScene().getRoot().lookupAll(".overviewbutton").stream()
                .map(n -> ((Button) n).getText()).collect(Collectors.toList()));
        assertTrue(buttons.containsAll(List.of("Dalsavex S1", "Dalsavex Kit")), buttons.toString());
        // A non-empty log file shows the start wrote to the program's log folder.
        assertTrue(new File(OsFileTools.getLogPath64(), "central.log").length() > 0);
    }

    @Test
    void supportMenuShowsOnlyItemsForThisSystem() throws Exception {
        List<String> items = onFx(() -> texts(menu("Support").getItems()));
        assertTrue(items.containsAll(List.of("About", "Dalsavex Academy")), items.toString());
        // Asserts the Windows-only item is absent, so this test expects to run on a system where
        // that item is not offered.
        assertFalse(items.contains("USB Driver for Windows"));
    }

    @Test
    void aboutOpensTheVersionDialog() throws Exception {
        MenuItem about = onFx(() -> menu("Support").getItems().stream()
                .filter(i -> i.getText().equals("About")).findFirst().orElseThrow());
        // Fired with runLater instead of onFx, so the test thread never waits on the menu handler
        // itself; the loop below polls for the dialog instead.
        Platform.runLater(about::fire);
        Node versionLabel = null;
        // Up to 50 tries 100 ms apart, about 5 s, looking in every window other than the main one
        // for the version label.
        for (int i = 0; i < 50 && versionLabel == null; i++) {
            Thread.sleep(100);
            versionLabel = onFx(() -> Stage.getWindows().stream()
                    .filter(w -> w != stage && w.getScene() != null)
                    .map(w -> w.getScene().lookup("#versionLbl"))
                    .filter(n -> n != null).findFirst().orElse(null));
        }
        assertTrue(versionLabel != null, "About dialog with its version label");
    }

    @Test
    void globalShortcutsAreInstalledAtStart() {
        assertTrue(shortcutHandlerAtStart != null);
    }

    @Test
    void errorHelpFindsTheDescriptionOfItsCode() {
        var loader = new ErrorDescriptionsLoaderProvider().loadErrorDescriptionsLoader();
        // Code 97 is the one SingleInstanceEnforcerTest expects for a refused second start.
        assertEquals("Already running", loader.getErrorDescriptionForCode(97).orElseThrow().getTitle());
        // An unknown code gives an empty Optional rather than an exception.
        assertTrue(loader.getErrorDescriptionForCode(12345).isEmpty());
    }

    @Test
    void maximizeFillsTheScreenAndRestores() throws Exception {
        // Read before the first click so the second click can be checked against it.
        double width = onFx(stage::getWidth);
        onFx(() -> {
            ((Button) stage.getScene().lookup("#btnMaximize")).fire();
            return null;
        });
        // Compared with the visual bounds, which leave out task bars, within 1 px.
        Fx.waitFor("the full screen width", () -> Math.abs(Screen.getPrimary().getVisualBounds().getWidth() - stage.getWidth()) < 1, 5);
        onFx(() -> {
            ((Button) stage.getScene().lookup("#btnMaximize")).fire();
            return null;
        });
        Fx.waitFor("the width before", () -> Math.abs(width - stage.getWidth()) < 1, 5);
    }

    @Test
    void chooseModelAndTheSideBarRequestThePanes() throws Exception {
        // Fx.click waits for a button whose text is exactly "Kit".
        Fx.click("Kit");
        Fx.waitFor("the Kit window", () -> Fx.showing(TopPaneKit.class), 10);
        onFx(() -> {
            menu("View").getItems().stream().filter(i -> i.getText().equals("Choose Model")).findFirst().orElseThrow().fire();
            return null;
        });
        // Both must hold: the overview button is shown again and no TopPaneKit is left on screen.
        Fx.waitFor("the printer overview", () -> Fx.labeled("Dalsavex S1") != null && !Fx.showing(TopPaneKit.class), 10);
    }
}
