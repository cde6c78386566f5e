/*
 * Builds the panel that asks the user to plug in the kit over USB, with a centered icon, a prompt
 * and a troubleshooting button. Each button click builds a separate troubleshooting window. That
 * window shows a checklist chosen by operating system, plus link buttons that open download,
 * upgrade-guide and support pages in the system browser. While the window is open, the shared main
 * pane is disabled, and it is re-enabled when the user closes the window.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.tools.file.OsFileTools;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class ConnnectUsbPaneKit extends StackPane
{

  private static final String USB_URL = "https://downloads.example/software/Central64_1.1/USB_Driver_1.zip";
  private static final String SUPPORT_URL = "http://portal.example";
  private static final String GENERAL_LINK_STYLE = "general-link-button";
  private static final String UPGRADE_CROWD_KIT_URL = "http://www.info.example/#!crowdfunding-kit-upgrade/l6cc4";
  private static final String TROUBLESHOOT_STYLE = "general-link-button-grey";

  public ConnnectUsbPaneKit()
  {
    Label dragAndDropTxt = new Label("Plug in the USB cable and turn your Dalsavex Kit on");
    dragAndDropTxt.getStyleClass().add("drag-and-drop-txt-metal");
    ImageView dragAndDropSymbol = new ImageView(new Image(ConnnectUsbPaneKit.class.getResourceAsStream("/icon_usb128.png")));
    Button troubleshootingBtn = new Button("troubleshooting");
    troubleshootingBtn.getStyleClass().add(TROUBLESHOOT_STYLE);
    VBox dragDropTextSymbol = new VBox(dragAndDropSymbol, dragAndDropTxt, troubleshootingBtn);
    // A computed preferred size capped as the maximum keeps the box at its content size, so the
    // surrounding stack pane centers it instead of stretching it.
    dragDropTextSymbol.setPrefHeight(VBox.USE_COMPUTED_SIZE);
    dragDropTextSymbol.setPrefWidth(VBox.USE_COMPUTED_SIZE);
    dragDropTextSymbol.setMaxHeight(VBox.USE_PREF_SIZE);
    dragDropTextSymbol.setMaxWidth(VBox.USE_PREF_SIZE);
    dragDropTextSymbol.getStyleClass().add("dragdrop-txtsymbol-vbox");

    getChildren().add(new StackPane(dragDropTextSymbol));
    getStyleClass().add("drag-and-drop-stack");

    // Every node below is created anew on each click, so each link button gets exactly one parent:
    // only one switch case runs and attaches it.
    troubleshootingBtn.setOnAction((ActionEvent event) -> {
      Button winUsbDriver = new Button("Get it here.");
      winUsbDriver.getStyleClass().add(GENERAL_LINK_STYLE);
      winUsbDriver.setOnAction((ActionEvent evn) -> {
        // When the desktop API is unsupported, the click does nothing and shows no message; the
        // URL is shown only when browsing throws.
        if (Desktop.isDesktopSupported())
        {
          try
          {
            Desktop.getDesktop().browse(new URI(USB_URL));
          }
          catch (IOException | URISyntaxException ex)
          {
            // The browser could not be opened or the URI was invalid, so the address is shown for
            // the user to open by hand.
            ShowDialog.showAndLogInfo("Please go to " + USB_URL);
          }
        }
      });

      Button upgradeOldKit = new Button("Follow this guide.");
      upgradeOldKit.getStyleClass().add(GENERAL_LINK_STYLE);
      upgradeOldKit.setOnAction((ActionEvent evn) -> {
        if (Desktop.isDesktopSupported())
        {
          try
          {
            Desktop.getDesktop().browse(new URI(UPGRADE_CROWD_KIT_URL));
          }
          catch (IOException | URISyntaxException ex)
          {
            ShowDialog.showAndLogInfo("Please go to " + UPGRADE_CROWD_KIT_URL);
          }
        }
      });

      Button supportLink = new Button("support.");
      supportLink.getStyleClass().add(GENERAL_LINK_STYLE);
      supportLink.setOnAction((ActionEvent evn) -> {
        if (Desktop.isDesktopSupported())
        {
          try
          {
            Desktop.getDesktop().browse(new URI(SUPPORT_URL));
          }
          catch (IOException | URISyntaxException ex)
          {
            ShowDialog.showAndLogInfo("Please go to " + SUPPORT_URL);
          }
        }
      });

      VBox vbox = new VBox();
      vbox.getChildren().add(new Text("Before contacting support, please make sure...\n"));
      // On Windows the first item is the driver link. On macOS that item and its link are left
      // out. On Linux the driver link follows the permissions item. Any other OS value gets no
      // checklist, only the header and the support line.
      switch (OsFileTools.getOperatingSystemType())
      {
        case Windows:
          vbox.getChildren().add(new TextFlow(new Text("1. a recent USB driver has been installed."), winUsbDriver,
            new Text("\n\n2. a USB cable is plugged to your Computer and Kit.\n\n3. your Dalsavex Kit is turned on. The reset button left to the laser safety key switch should be blinking, otherwise double check your wiring according to the assembly guide. \n\n4. if you have a crowdfunding Dalsavex Kit unit, you need to manually upgrade its firmware once."),
            upgradeOldKit));
          break;
        case MacOS:
          vbox.getChildren().add(new TextFlow(
            new Text("\n\n1. a USB cable is plugged to your Computer and Kit.\n\n2. your Dalsavex Kit is turned on and the reset button left to the laser safety key switch is blinking.\n\n3. if you have a Crowdfunding Dalsavex Kit unit, you need to manually upgrade its firmware once."),
            upgradeOldKit));
          break;
        case Linux:
          vbox.getChildren().add(new TextFlow(new Text("1. you have the necessary permissions to access USB devices (try running with admin rights)."), winUsbDriver,
            new Text("\n\n2. a USB cable is plugged to your Computer and Kit.\n\n3. your Dalsavex Kit is turned on and the reset button left to the laser safety key switch is blinking.\n\n4. if you have a crowdfunding Dalsavex Kit unit, you need to manually upgrade its firmware once."),
            upgradeOldKit));
          break;
        default:
          break;
      }
      vbox.getChildren().add(new TextFlow(new Text("\nIf the problem persists please contact"), supportLink));

      // This may be null, so both the disable and re-enable steps check it.
      MainPane mainpane = MainPane.getDefault();
      Stage stage = new Stage();

      StackPane.setMargin(vbox, new Insets(15));
      StackPane root = new StackPane(vbox);
      root.setStyle("-fx-background-color:white;");

      // The window has a fixed starting size of 600 by 450, and the margin set above pads the text
      // by 15 on each side.
      Scene scene = new Scene(root, 600, 450);
      stage.setScene(scene);
      stage.setTitle("USB Troubleshooting");
      // Both the icon and the stylesheet are loaded from the classpath root, and a missing
      // resource makes the lookup fail when the window is built.
      stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/options.png")));
      scene.getStylesheets().add(this.getClass().getResource("/root.css").toExternalForm());
      // keep the main window disabled while the troubleshooting window is open
      if (null != mainpane)
      {
        mainpane.disable(true);
      }
      // A close request fires only when the user closes the window, not when it is hidden by code,
      // so this is the single place where the main pane is re-enabled.
      stage.setOnCloseRequest((WindowEvent closeEvent) -> {
        if (null != mainpane)
        {
          mainpane.disable(false);
        }
      });
      stage.show();
    });
  }

}
