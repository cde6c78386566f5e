/*
 * FXML controller for the About window. On initialization it reads the Implementation-Version
 * manifest attribute of the application jar in the OS-specific application path. It shows that
 * version together with the JVM's os.arch value, and it hides the update history button.
 */
package ch.dalsavex.central.core.gui.menus.support;

import ch.dalsavex.tools.file.OsFileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutController  {

  @FXML
  private ResourceBundle resources;

  @FXML
  private URL location;

  @FXML
  private Label versionLbl;

  @FXML
  private Button updateHistoryBtn;

  @FXML
  void initialize() {
      System.out.println("About controller running");
      // These checks run only with assertions enabled; otherwise a missing injection shows up only
      // when the fields are used.
      assert versionLbl != null : "fx:id=\"versionLbl\" was not injected: check your FXML file 'about.fxml'.";
      assert updateHistoryBtn != null
              : "fx:id=\"updateHistoryBtn\" was not injected: check your FXML file 'about.fxml'.";

      File centralJar = new File(
              OsFileTools.getAppPath64() + File.separator + "Dalsavex_Central.jar");
      // Stays only if reading the jar throws; a missing jar or a missing attribute yields NAN
      // instead.
      String centralVersion = "(Version unavailable)";
      try {
          centralVersion = getJarImplementationVersion(centralJar);

      } catch (IOException ex) {
          log.error("Could not read central jar version", ex);
      }
      versionLbl.setText(
              "Dalsavex Central " + centralVersion + " (" + System.getProperty("os.arch") + ")");
      log.info("Showing about window ({})", versionLbl.getText());

      updateHistoryBtn.setVisible(false);
      // Unmanaged as well as invisible, so the hidden button leaves no empty gap in the layout.
      updateHistoryBtn.setManaged(false);

  }

  private static final Logger log = LoggerFactory.getLogger(AboutController.class);

  /**
   * Returns NAN when the file does not exist, the jar has no manifest, or the attribute is absent.
   * I/O errors and zip format errors propagate to the caller.
   */
  private static String getJarImplementationVersion(File jarFile) throws IOException {
      String res = "NAN";
      if (!jarFile.exists()) {
          return res;
      }
      // Closing the jar stream also closes the file stream it wraps.
      try (JarInputStream jarStream = new JarInputStream(new FileInputStream(jarFile))) {
          Manifest mf = jarStream.getManifest();
          if (null != mf) {
              String tmp = mf.getMainAttributes().getValue("Implementation-Version");
              if (tmp != null) {
                  res = tmp;
              }
          }
      }
      return res;
  }
}
