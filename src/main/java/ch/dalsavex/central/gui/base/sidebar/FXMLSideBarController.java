/*
 * Controls the side bar layout. After FXMLLoader injects the two link buttons, initialize makes
 * each one ask the default main pane for a content pane by its window ID.
 */
package ch.dalsavex.central.gui.base.sidebar;

import ch.dalsavex.central.gui.windowapi.MainPane;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

public class FXMLSideBarController {

	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private Button partsLibraryLink; // Value injected by FXMLLoader

	@FXML
	private Button bobLink; // Value injected by FXMLLoader

	private MainPane mainPane;

	@FXML
	void initialize() {
		assert partsLibraryLink != null : "fx:id=\"partsLibraryLink\" was not injected: check your FXML file 'FXMLSideBar.fxml'.";
		assert bobLink != null : "fx:id=\"bobLink\" was not injected: check your FXML file 'FXMLSideBar.fxml'.";

		// The main pane is fetched once and shared by both handlers. Each string passed to
		// requestContentPane must equal a registered content pane's getWindowID. With
		// CentralMainPane, an unknown ID is only logged and the current content stays.
		mainPane = MainPane.getDefault();
		assert mainPane != null : "Could not find implementation of DisplayManager.";

		// partsLibraryTopPane
		partsLibraryLink.setOnAction((ActionEvent) -> {			
				mainPane.requestContentPane("ch.dalsavex.central.printers.kit.gui");					
		});

		// bobTopPane
		bobLink.setOnAction((ActionEvent) -> {
				mainPane.requestContentPane("ch.dalsavex.central.gui.printeroverview");
		});
	}

}
