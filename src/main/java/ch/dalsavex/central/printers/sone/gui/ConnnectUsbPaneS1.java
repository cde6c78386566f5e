/*
 * Builds the placeholder shown while the printer is not connected over USB: a USB icon, an
 * instruction label and a troubleshooting link, centered in a stack. Pressing the link opens a
 * separate troubleshooting window. Its checklist depends on the operating system that OsFileTools
 * reports, and its link buttons open the driver download or the support page in the system
 * browser. While that window is open, the default main pane, if one exists, is disabled. The main
 * pane is enabled again when a close of the window is requested.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.tools.file.OsFileTools;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.Insets;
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

/**
 * Pane explaining how to connect USB.
 *
 */
public class ConnnectUsbPaneS1 extends StackPane {
    /**
     * Both addresses are also printed in a fallback info dialog when the browser cannot be opened.
     */
    private static final String USB_URL =
            "https://downloads.example/software/usb-driver.zip";
    private static final String SUPPORT_URL = "http://support.example";

    private static final String GENERAL_LINK_STYLE = "general-link-button";
    private static final String TROUBLESHOOT_STYLE = "general-link-button-grey";

    /**
     * Builds only the static layout; the troubleshooting window and its buttons are created fresh
     * on every press of the link.
     */
    public ConnnectUsbPaneS1() {
        Label dragAndDropTxt = new Label("Plug in the USB cable and turn your Dalsavex S1 on");
        dragAndDropTxt.getStyleClass().add("drag-and-drop-txt-metal");

        ImageView dragAndDropSymbol =
                new ImageView(new Image(ConnnectUsbPaneS1.class.getResourceAsStream("/icon_usb128.png")));
        Button troubleshootingBtn = new Button("troubleshooting");
        troubleshootingBtn.getStyleClass().add(TROUBLESHOOT_STYLE);

        VBox dragDropTextSymbol = new VBox(dragAndDropSymbol, dragAndDropTxt, troubleshootingBtn);
        dragDropTextSymbol.setPrefHeight(VBox.USE_COMPUTED_SIZE);
        dragDropTextSymbol.setPrefWidth(VBox.USE_COMPUTED_SIZE);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box cannot grow past its
        // computed size and stays centered instead of stretching over the whole stack.
        dragDropTextSymbol.setMaxHeight(Double.NEGATIVE_INFINITY);
        dragDropTextSymbol.setMaxWidth(Double.NEGATIVE_INFINITY);
        dragDropTextSymbol.getStyleClass().add("dragdrop-txtsymbol-vbox");

        // The extra inner StackPane centers the box on its own, separate from the outer pane's
        // style class.
        this.getChildren().add(new StackPane(dragDropTextSymbol));
        this.getStyleClass().add("drag-and-drop-stack");

        troubleshootingBtn.setOnAction(event -> {
            // The Windows and Linux checklists use this one button instance, but only one switch
            // branch runs, so it is never added to two parents.
            Button winUsbDriver = new Button("Get it here.");
            winUsbDriver.getStyleClass().add(GENERAL_LINK_STYLE);
            winUsbDriver.setOnAction(evn -> {
                // When the desktop API is unsupported the click does nothing; the fallback message
                // appears only if the URI fails to parse or browsing throws.
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(new URI(USB_URL));
                    } catch (IOException | URISyntaxException ex) {
                        ShowDialog.showAndLogInfo("Please go to " + USB_URL);
                    }
                }
            });

            Button supportLink = new Button("support.");
            supportLink.getStyleClass().add(GENERAL_LINK_STYLE);
            supportLink.setOnAction(evn -> {
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(new URI(SUPPORT_URL));
                    } catch (IOException | URISyntaxException ex) {
                        ShowDialog.showAndLogInfo("Please go to " + SUPPORT_URL);
                    }
                }
            });

            VBox vbox = new VBox();
            vbox.getChildren().add(new Text("Before contacting support, please make sure...\n"));

            // Operating system types not listed fall to default and get only the intro line and
            // the support line.
            switch (OsFileTools.getOperatingSystemType()) {
                case Windows:
                    vbox.getChildren().add(new TextFlow(
                            new Text("1. a recent USB driver has been installed."), winUsbDriver,
                            new Text("\n\n2. a USB cable is plugged to your Computer and S1.\n\n"
                                    + "3. your Dalsavex S1 is turned on. The button beside the laser safety key switch "
                                    + "should be lighted. ")));
                    break;

                case MacOS:
                    // The leading blank lines stand in for the numbered gap that the driver step
                    // leaves in the other layouts.
                    vbox.getChildren()
                            .add(new TextFlow(new Text(
                                    "\n\n1. a USB cable is plugged to your Computer and S1.\n\n"
                                            + "2. your Dalsavex S1 is turned on. The button beside the laser safety key "
                                            + "switch should be lighted.")));
                    break;

                case Linux:
                    vbox.getChildren()
                            .add(new TextFlow(new Text(
                                    "1. you have the necessary permissions to access USB devices "
                                            + "(try running with admin rights)."),
                                    winUsbDriver, new Text(
                                            "\n\n2. a USB cable is plugged to your Computer and S1.\n\n"
                                                    + "3. your Dalsavex S1 is turned on. The button beside the laser safety key "
                                                    + "switch should be lighted.")));
                    break;

                default:
                    break;
            }

            vbox.getChildren().add(new TextFlow(new Text("\nIf the problem persists please contact"), supportLink));

            // May be null, which is why every use below is guarded.
            MainPane mainpane = MainPane.getDefault();
            final Stage stage = new Stage();

            StackPane.setMargin(vbox, new Insets(15.0f));
            final StackPane root = new StackPane(vbox);
            root.setStyle("-fx-background-color:white;");
            // The window opens at 600 by 450 pixels, with the checklist inset 15 pixels on every
            // side.
            final Scene scene = new Scene(root, 600, 450);
            stage.setScene(scene);

            stage.setTitle("USB Troubleshooting");
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/options.png")));
            scene.getStylesheets().add(getClass().getResource("/root.css").toExternalForm());

            // Disabling the main pane makes the window act like a modal dialog without using stage
            // modality.
            if (null != mainpane) {
                mainpane.disable(true);
            }
            // Close requests come from the window's own close control, which is the only way this
            // stage is closed here. A stage.close() from code would not fire this handler and
            // would leave the main pane disabled.
            stage.setOnCloseRequest(closeEvent -> {
                if (null != mainpane) {
                    mainpane.disable(false);
                }
            });
            stage.show();
        });
    }
}
