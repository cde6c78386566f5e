/*
 * Shows a ChoiceBox over an observable list of choices and mirrors its selection into the base
 * value and back again. The updating flag keeps each change from echoing through the other
 * listener.
 */
package ch.dalsavex.build.configforms.components;

import javafx.beans.Observable;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ChoiceBox;

public class ConfigChoiceBox<T> extends ConfigInputBase<T> {

	private final ObservableList<T> choices = FXCollections.observableArrayList();

	private final ChoiceBox<T> choiceBox;
	
	/**
	 * Set while one side pushes into the other, so the resulting change event is ignored rather
	 * than looping.
	 */
	private boolean updating = false;

	public ConfigChoiceBox() {
		super(new SimpleObjectProperty<T>());
		choiceBox = new ChoiceBox<>();
		
		getChildren().add(choiceBox);
				
		choiceBox.setItems(getChoices());
		
		valueProperty().addListener((o, old, newval) -> {
			if (!updating) {
				updating = true;
				choiceBox.getSelectionModel().select(newval);
				updating = false;
			}
		});
		choiceBox.getSelectionModel().selectedItemProperty().addListener((o, old, newval) -> {
			if (!updating) {
				updating = true;
				setValue(newval);
				updating = false;
			}
		});
		
		// Any change to the choices selects the first item, and the selection listener then copies
		// it into the value.
		getChoices().addListener((Observable o) -> {
			choiceBox.getSelectionModel().selectFirst();
		});

	}
	
	public ObservableList<T> getChoices() {
		return choices;
	}
}
