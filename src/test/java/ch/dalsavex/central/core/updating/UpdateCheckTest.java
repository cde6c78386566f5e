/*
 * Checks the update notice that the start-up check shows from an XML info file. The test writes
 * info files into a temporary directory, points the check at them through file URIs, and collects
 * the text and hyperlink nodes of every showing window. A notice must appear for a newer version
 * and none for the running version, a dismissed version or an unreadable file. The first check
 * runs through the service-loaded post-GUI start-up action, and later ones call checkForUpdate
 * directly. Each look closes any showing dialog with OK, so the next check starts with no window
 * open.
 */
package ch.dalsavex.central.core.updating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dalsavex.central.framework.CentralFramework;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.SystemStartupActionPostGUILaunch;
import ch.dalsavex.central.testsupport.Fx;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    /**
     * The info files of all checks are written into this one shared directory, one file per
     * version.
     */
    @TempDir
    static File dir;

    @BeforeAll
    static void startFx() throws Exception {
        Fx.start();
    }

    /**
     * This writes an info file for the given version with one segment titled New and one bullet
     * point that has a title, a description and a link, with showAgain set to true. It returns the
     * file's URI string, which is the form the check takes as a location.
     */
    static String info(String version) throws Exception {
        File file = new File(dir, version + ".xml");
        Files.writeString(file.toPath(), "<updateInfo><newversion>" + version + "</newversion><windowTitle>Update</windowTitle>"
                + "<header>New version</header><segments><segment><title>New</title><bulletpoints><bulletpoint>"
                + "<title>Faster slicing</title><description>Large plates</description><url>https://localhost/more</url>"
                + "</bulletpoint></bulletpoints></segment></segments><showAgain>true</showAgain></updateInfo>");
        return file.toURI().toString();
    }

    /** The texts of the notice that is showing, after the check had time to read the file. */
    static List<String> shownNotice() throws Exception {
        // The wait is fixed because the check runs on its own thread and gives the test no signal
        // when it has finished.
        Thread.sleep(1000);
        CompletableFuture<List<String>> texts = new CompletableFuture<>();
        // The window list and the scene graph are read on the FX thread, and the texts come back
        // to the test thread through the future.
        Platform.runLater(() -> {
            // lookupAll("*") covers each root and everything below it; text returns null for any
            // node that is neither a Text nor a Hyperlink, and those nodes are dropped.
            List<String> found = Window.getWindows().stream().filter(Window::isShowing)
                    .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream())
                    .map(UpdateCheckTest::text).filter(t -> t != null).collect(Collectors.toList());
            texts.complete(found);
            // OK closes the notice, as the user would
            Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(root -> root instanceof DialogPane).collect(Collectors.toList())
                    .forEach(pane -> ((Button) ((DialogPane) pane).lookupButton(ButtonType.OK)).fire());
        });
        return texts.get(10, TimeUnit.SECONDS);
    }

    /**
     * Only Text and Hyperlink nodes give text here; every other node gives null.
     */
    static String text(Node node) {
        return node instanceof Text ? ((Text) node).getText() : node instanceof Hyperlink ? ((Hyperlink) node).getText() : null;
    }

    static void check(String location) {
        // Each check gets its own thread, which is not joined, so the test thread can go straight
        // on to shownNotice.
        new Thread(() -> UpdateCheckStartupAction.checkForUpdate(location)).start();
    }

    @Test
    void onlyANewerVersionNotYetDismissedIsShown() throws Exception {
        // at start, as AliceApplication launches the program and its post-GUI start-up actions run;
        // a patch release over the running 0.0.0
        ConfigManager.saveValueToPublicConfig("update.infoUrl", info("0.0.1"));
        // The flag is set before the start-up action runs, which then reads the location saved
        // under update.infoUrl.
        CentralFramework.autoUpdateEnabled = true;
        // The providers are filtered by type before any is created, and only the update action is
        // instantiated and run; orElseThrow fails the test if it is not registered.
        ServiceLoader.load(SystemStartupActionPostGUILaunch.class).stream()
                .filter(action -> action.type() == UpdateCheckStartupAction.class).findFirst().orElseThrow().get().startUpAction();
        Fx.waitFor("the update notice", () -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane), 10);
        List<String> notice = shownNotice();
        // The bullet title appears as "Faster slicing - ", with the separator before the
        // description, and the link appears as "more..."; containsAll does not check the order.
        assertTrue(notice.containsAll(List.of("New", "Faster slicing - ", "Large plates", "more...")), notice.toString());

        // the running version, unpackaged, is the lowest: an equal one is not newer
        check(info(Version.MIN.toString()));
        assertEquals(List.of(), shownNotice());

        // With 3.2.0 saved as dismissed, the same version offered next must show nothing.
        ConfigManager.saveValueToPublicConfig("update.dontShowAgainVersion", "3.2.0");
        check(info("3.2.0"));
        assertEquals(List.of(), shownNotice());

        File broken = new File(dir, "broken.xml");
        // The XML is cut off after the opening tag, and the check must then open no window at all,
        // not even an error dialog, since any showing text would make the list non-empty.
        Files.writeString(broken.toPath(), "<updateInfo><newversion>");
        check(broken.toURI().toString());
        assertEquals(List.of(), shownNotice());
    }
}
