/*
 * Opens the About window from its FXML resource while a one-permit semaphore limits it to a single
 * open instance. The permit is taken before loading and released by the window's close request, or
 * at once if loading fails.
 */
package ch.dalsavex.central.core.gui.menus.support;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Semaphore;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public final class AboutView {

  private final static Semaphore aboutWindowSemaphore = new Semaphore(1);
  private static AboutController aboutController;

  private static boolean flag = false;
  private static boolean secondFlag = false;
  private static boolean thirdFlag = false;
  private static boolean fourthFlag = false;

  /**
   * Throws even when reached through reflection, so the class serves only as a holder of static
   * members.
   */
  private AboutView() {
      throw new AssertionError();
  }

  public static void showAboutWindow() {
      // tryAcquire does not block: a request made while the window is open returns without doing
      // anything.
      if (aboutWindowSemaphore.tryAcquire()) {
          try {
              FXMLLoader fxmlLoader = new FXMLLoader();
              URL location = AboutView.class.getResource("/about.fxml");
              fxmlLoader.setLocation(location);

              Pane root = fxmlLoader.load();
              // Replaced on each successful open; it holds the controller of the most recent
              // window.
              aboutController = fxmlLoader.getController();

              Stage stage = new Stage();
              stage.setTitle("About");
              stage.setScene(new Scene(root, 300, 80));
              stage.getIcons().add(new Image(AboutView.class.getResourceAsStream("/options.png")));
              stage.setOnCloseRequest(event -> aboutWindowSemaphore.release());
              stage.show();
          } catch (IOException ex) {
              // No window was opened, so allow another attempt
              aboutWindowSemaphore.release();
          }
      }
  }
}
