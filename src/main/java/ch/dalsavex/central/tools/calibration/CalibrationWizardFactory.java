/*
 * Builds the calibration wizard. One model with a 7 by 7 grid is shared by the card, laser, send
 * and review steps; each step's view and controller are loaded from FXML, and the steps are added
 * in a fixed order. Model, preprocessor and interpolator are injected before the Wizard exists.
 * Alert handlers, loading screens and wizard references are injected afterwards, because they come
 * from the Wizard instance. If asked, the wizard is closed when the printer reports a disconnect.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.Wizard;
import ch.dalsavex.central.tools.gui.wizard.WizardEntry;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.util.Pair;

import lombok.NonNull;

import org.apache.commons.math3.analysis.interpolation.PiecewiseBicubicSplineInterpolator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationWizardFactory {
	public static final String CALIBRATION_ENABLED_PROPERTY = "calibration.enabled";
	
	/**
	 * Measurement points per row and per column, giving 49 points per set.
	 */
	private static final int MEASUREMENT_POINTS_XY = 7;
	
	private final Logger log = LoggerFactory.getLogger(CalibrationWizardFactory.class);
	
	public Wizard createCalibrationWizard(@NonNull PrinterCalibrationControl calibrationControl, boolean closeOnDisconnect) throws IOException {
		// Sharing this single instance is what lets later steps read the points gathered by
		// earlier ones, and lets startOver reset them all at once.
		final CalibrationModel model = new CalibrationModel(MEASUREMENT_POINTS_XY, MEASUREMENT_POINTS_XY, calibrationControl);
		
		Pair<Node, CalibrationInfoStepController> infoStep = loadNode("calibration-wizard/CalibrationInfoStep.fxml");
		CalibrationInfoStepController infoStepController = infoStep.getValue();
		
		Pair<Node, CalibrationCardStepController> cardStep = loadNode("calibration-wizard/CalibrationCardStep.fxml");
		CalibrationCardStepController cardStepController = cardStep.getValue();
		cardStepController.setModel(model);
		
		Pair<Node, CalibrationLaserStepController> laserStep = loadNode("calibration-wizard/CalibrationLaserStep.fxml");
		CalibrationLaserStepController laserStepController = laserStep.getValue();
		laserStepController.setModel(model);
		
		Pair<Node, CalibrationSendStepController> sendStep = loadNode("calibration-wizard/CalibrationSendStep.fxml");
		CalibrationSendStepController sendStepController = sendStep.getValue();
		sendStepController.setPreprocessor(createPreprocessor());
		sendStepController.setInterpolator(createInterpolator());
		sendStepController.setModel(model);
		
		Pair<Node, CalibrationReviewStepController> reviewStep = loadNode("calibration-wizard/CalibrationReviewStep.fxml");
		CalibrationReviewStepController reviewStepController = reviewStep.getValue();
		reviewStepController.setModel(model);
		
		Wizard wizard = new Wizard(
				"Calibration Wizard",
				"Laser Calibration",
				new WizardEntry("Info", infoStep.getKey(), infoStepController),
				new WizardEntry("Calibration Card", cardStep.getKey(), cardStepController),
				new WizardEntry("Coating Blade", loadNode("calibration-wizard/CalibrationBladeStep.fxml").getKey()),
				new WizardEntry("Laser Calibration", laserStep.getKey(), laserStepController),
				new WizardEntry("Send to Printer", sendStep.getKey(), sendStepController),
				new WizardEntry("Review", reviewStep.getKey(), reviewStepController));
		
		infoStepController.setAlertHandler(wizard.createAlertHandler());
		cardStepController.setLoadingScreen(wizard.createLoadingScreen());
		sendStepController.setAlertHandler(wizard.createAlertHandler());
		laserStepController.setWizard(wizard);
		laserStepController.setAlertHandler(wizard.createAlertHandler());
		sendStepController.setWizard(wizard);
		sendStepController.setLoadingScreen(wizard.createLoadingScreen());
		reviewStepController.setWizard(wizard);
		
		// Without the flag, no disconnect callback is registered here.
		if(closeOnDisconnect) {
			calibrationControl.setDisconnectedCallback(() -> {
				log.warn("Printer disconnected while calibration wizard was still open, closing wizard");
				wizard.close();
			});
		}
		
		return wizard;
	}
	
	/**
	 * Resolves the path from the class-path root through the class loader and returns the loaded
	 * root node with its controller. The controller type is inferred from the caller, so an FXML
	 * file with a different controller class fails with a ClassCastException when getValue is
	 * used.
	 */
	private <T extends WizardStepController> Pair<Node, T> loadNode(String fxmlFileName) throws IOException {
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource(fxmlFileName));
		return new Pair<>(loader.load(), loader.getController());
	}
	
	private CalibrationPreprocessor createPreprocessor() {
		return new CalibrationPreprocessor();
	}
	
	private CalibrationInterpolator createInterpolator() {
		return new CalibrationInterpolator(new PiecewiseBicubicSplineInterpolator());
	}
}
