/*
 * Lets the user draw or engrave a calibration pattern on the printer, shows the model's heatmap
 * through a read-only property, and can restart the whole wizard. One flag records whether a
 * pattern is running, so each button works as a toggle: when a pattern is active, either button
 * stops it by leaving calibration mode; otherwise it starts its own pattern. Leaving the step
 * exits calibration mode and clears the flag.
 */
package ch.dalsavex.central.tools.calibration;

import ch.dalsavex.central.tools.gui.wizard.ButtonFlasher;
import ch.dalsavex.central.tools.gui.wizard.Wizard;
import ch.dalsavex.central.tools.gui.wizard.WizardStepController;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for showing the measurement results as a heatmap and drawing or
 * engraving the calibration pattern for review.
 */
public class CalibrationReviewStepController implements WizardStepController {
	/**
	 * True only after drawCalibrationPattern returned without throwing; reset each time this
	 * controller exits calibration mode.
	 */
	private final ReadOnlyBooleanWrapper patternActive;
	private final ReadOnlyObjectWrapper<Image> heatmap;
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private CalibrationModel model;
	
	private Wizard wizard;
	
	@FXML
	private Button drawButton;
	@FXML
	private Button engraveButton;
	
	public CalibrationReviewStepController() {
		this.patternActive = new ReadOnlyBooleanWrapper(false);
		this.heatmap = new ReadOnlyObjectWrapper<>();
	}
	
	void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}
	
	void setModel(CalibrationModel model) {
		this.model = model;
		// The heatmap follows the model's image, so an image set by the send step shows here;
		// until setModel runs it stays null.
		this.heatmap.bind(model.heatmapImageProperty());
	}
	
	@Override
	public void onExit() {
		this.model.getCalibrationControl().exitCalibrationMode();
		this.patternActive.set(false);
	}
	
	@FXML
	public void drawPattern(ActionEvent e) {
		if(isPatternActive()) {
			this.model.getCalibrationControl().exitCalibrationMode();
			this.patternActive.set(false);
		} else {
			try {
				this.model.getCalibrationControl().drawCalibrationPattern(false);
				this.patternActive.set(true);
			} catch(IllegalStateException ex) {
				log.error("Could not draw calibration pattern", ex);
				new ButtonFlasher().flashButtonRed(this.drawButton);
			}
		}
	}
	
	@FXML
	public void engravePattern(ActionEvent e) {
		if(isPatternActive()) {
			this.model.getCalibrationControl().exitCalibrationMode();
			this.patternActive.set(false);
		} else {
			try {
				this.model.getCalibrationControl().drawCalibrationPattern(true);
				this.patternActive.set(true);
			} catch(IllegalStateException ex) {
				log.error("Could not engrave calibration pattern", ex);
				new ButtonFlasher().flashButtonRed(this.engraveButton);
			}
		}
	}
	
	@FXML
	public void startOver(ActionEvent e) {
		// Resets the model to one fresh measurement set before jumping back to the first step.
		this.model.clearMeasurements();
		this.wizard.moveToStart();
	}
	
	public boolean isPatternActive() {
		return this.patternActive.get();
	}
	
	public ReadOnlyBooleanProperty patternActiveProperty() {
		return this.patternActive.getReadOnlyProperty();
	}
	
	public Image getHeatmap() {
		return this.heatmap.get();
	}
	
	public ReadOnlyObjectProperty<Image> heatmapProperty() {
		return this.heatmap.getReadOnlyProperty();
	}
}
