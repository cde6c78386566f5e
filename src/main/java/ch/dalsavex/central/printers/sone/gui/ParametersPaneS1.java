package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane that allows for parameters to be set.
 *
 */
public class ParametersPaneS1 extends SubContentPane {

    private static final Logger log = LoggerFactory.getLogger(ParametersPaneS1.class);

    private static final boolean NEVER_SHOW_CONNECT_USB = false;

    private ParametersControllerS1 parametersController;

    private StackPane connectUSBInfoStack;

    private static final String TITLE = "2. Parameters";

    private boolean connectVisible = false;

    /**
     * Leaves the controller and the USB overlay unset. Only the other constructor creates them.
     */
    public ParametersPaneS1() {

    }

    public ParametersPaneS1(ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1) {
        // parameter fxml
        try {
            final FXMLLoader fxmlLoader = new FXMLLoader();
            final URL location = getClass().getResource("/ParametersS1FXML.fxml");
            fxmlLoader.setLocation(location);

            // The loader opens and closes the location itself, and relative references in the
            // FXML resolve against the file.
            final Pane root = fxmlLoader.load();
            parametersController = fxmlLoader.getController();
            parametersController.setConnectedPrinterPropertyModelS1(connectedPrinterPropertyModelS1);
            this.getChildren().add(root);
        } catch (IOException ex) {
            log.error("Couldn't load paramter S1 pane", ex);
            throw new UncheckedIOException(ex);
        }

        //connect USB pane
        connectUSBInfoStack = new ConnnectUsbPaneS1();

        // Uses the controller created by the FXML load above.
        parametersController.registerShortCuts();
    }

    /**
     * Sets USB as visible or not visible, depending on given parameter
     *
     * @param visible if true sets USB as visible, otherwise not visble
     */
    public final void setConnectUSBVisible(Boolean visible) {
        // visible is unboxed, so it must not be null. connectVisible keeps adds and removes
        // paired, so the overlay is never added to the children twice. While
        // NEVER_SHOW_CONNECT_USB is true, neither branch runs.
        if (visible & !connectVisible & !NEVER_SHOW_CONNECT_USB) {
            // Added last, so the overlay stacks above the parameters content.
            this.getChildren().add(connectUSBInfoStack);
            connectVisible = true;
        } else if (!visible & connectVisible & !NEVER_SHOW_CONNECT_USB) {
            this.getChildren().remove(connectUSBInfoStack);
            connectVisible = false;
        }
    }

    /**
     * Returns parameters controller
     *
     * @return parameters controller
     */
    public ParametersControllerS1 getParametersController() {
        return parametersController;
    }

    /**
    * Required for reusing existing code.
    */
    void setPropertyModelHack(ConnectedPrinterPropertyModelS1 propertyModel) {
        // Applies the current state first, because the listener fires only on later changes.
        setConnectUSBVisible(!propertyModel.connectedProperty().get());

        propertyModel.connectedProperty().addListener((observable, oldValue, newValue) -> {
            this.setConnectUSBVisible(!newValue);
        });
    }

    @Override
    public void paneOpened() {
        parametersController.paneOpened();
    }

    @Override
    public void paneClosed() {
        parametersController.paneClosed();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

}
