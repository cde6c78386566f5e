/*
 * Wraps a CheckBox as a Boolean config input; its checked state and the base value are bound both
 * ways, and the label text passes straight through to the inner box.
 */
package ch.dalsavex.build.configforms.components;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.CheckBox;

public class ConfigCheckBox extends ConfigInputBase<Boolean>{

	private final CheckBox checkBox = new CheckBox();

	public ConfigCheckBox() {
		// The box starts unchecked, so the value is false, not null.
		super(new SimpleBooleanProperty(false));

		getChildren().add(checkBox);

		checkBox.selectedProperty().bindBidirectional(valueProperty());
	}
	
	public String getText() {
		return checkBox.getText();
	}
	
	public StringProperty textProperty() {
		return checkBox.textProperty();
	}

	public void setText(String text) {
		checkBox.setText(text);
	}
}
