/*
 * Loads the parameters FXML into a sub-content pane titled "2. Parameters", hands its controller
 * the printer property model and forwards paneOpened to it. A separate connect-USB overlay is
 * stacked on top while the printer is disconnected, and setPropertyModelHack keeps it in step with
 * the model's connected property.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.central.printers.kit.ConnectedPrinterPropertyModelKit;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParametersPaneKit extends SubContentPane {

    private static final Logger log = LoggerFactory.getLogger(ParametersPaneKit.class);

    /**
     * While false, this flag never blocks either branch of setConnectUSBVisible. Setting it true
     * would keep the overlay from ever being added or removed.
     */
    private static final boolean NEVER_SHOW_CONNECT_USB = false;

    /**
     * controller of the loaded FXML pane
     */
    private ParametersController parametersController;

    /**
     * @see ConnnectUsbPaneKit
     */
    private final StackPane connectUSBInfoStack;

    private static final String TITLE = "2. Parameters";

    /**
     * @see #setConnectUSBVisible(Boolean)
     */
    private boolean connectVisible = false;

    /**
     * If the FXML fails to load, the error is logged and the pane is left without content or
     * controller. The overlay is created either way.
     */
    public ParametersPaneKit(final ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit) {
		/* load fxml and controller */
	try {
	    FXMLLoader fxmlLoader = new FXMLLoader();
	    URL location = this.getClass().getResource("/ParametersFXML.fxml");
	    fxmlLoader.setLocation(location);
	    Pane root = fxmlLoader.load();

	    parametersController = fxmlLoader.getController();
	    parametersController.setConnectedPrinterPropertyModelKit(connectedPrinterPropertyModelKit);
	    getChildren().add(root);

	} catch (final IOException ex) {
	    log.error("Couldn't load paramter kit pane", ex);
	}

	connectUSBInfoStack = new ConnnectUsbPaneKit();
    }

    public final void setConnectUSBVisible(final Boolean visible) {
	// connectVisible stops the same node from being added twice or removed when absent. The
	// argument is unboxed, so it must not be null.
	if (visible & !this.connectVisible & !NEVER_SHOW_CONNECT_USB) {
	    getChildren().add(connectUSBInfoStack);
	    connectVisible = true;
	} else if (!visible & connectVisible & !NEVER_SHOW_CONNECT_USB) {
	    getChildren().remove(connectUSBInfoStack);
	    connectVisible = false;
	}
    }

    public ParametersController getParametersController() {
	return this.parametersController;
    }

    /**
     * Sets the overlay to match the current connection state, then follows every change:
     * disconnected shows it and connected hides it.
     */
    void setPropertyModelHack(final ConnectedPrinterPropertyModelKit propertyModel) {

	setConnectUSBVisible(!propertyModel.connectedProperty().get());
	propertyModel.connectedProperty()
		.addListener((obs, old, newValue) -> setConnectUSBVisible(!newValue));

    }

    @Override
    public void paneOpened() {
	parametersController.paneOpened();
    }

    @Override
    public void paneClosed() {
    }

    @Override
    public String getTitle() {
	return TITLE;
    }

}
