/*
 * Edits an observable list value in a ListView loaded from FXML, with this object as both root and
 * controller. Each cell shows an item as text and edits it with a ConfigTextField bound to the
 * shared converter, item rule and validation switch. The list first passes the base validation
 * function; validateItems then marks it invalid if any item fails the item rule. The add and
 * remove actions change the list directly, and removeDisabled tracks whether it is empty.
 */
package ch.dalsavex.build.configforms.components;

import java.io.IOException;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.StringConverter;

import lombok.NonNull;

public class ConfigListInput<T> extends ConfigInputBase<ObservableList<T>> {

	@FXML
	private ListView<T> inputListView;

	private final ObjectProperty<StringConverter<T>> converter;
	private final ObjectProperty<Function<? super T,Boolean>> itemValidationFunction;
	private final BooleanProperty removeDisabled;

	public ConfigListInput() {
		// The list property starts with an empty list, so getValue is non-null unless the value is
		// replaced.
		super(new SimpleListProperty<>(FXCollections.observableArrayList()));
		this.converter = new SimpleObjectProperty<>();
		this.itemValidationFunction = new SimpleObjectProperty<>(t -> true);
		this.removeDisabled = new SimpleBooleanProperty();

		// The layout is looked up from the classpath root, and a load failure surfaces as
		// IllegalStateException from the constructor.
		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("ConfigArrayInput.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			throw new IllegalStateException("Could not load FXML", e);
		}

	}

	@FXML
	private void initialize() {
		inputListView.setEditable(true);
		inputListView.setCellFactory((l) -> new ValidatableListCell());

		removeDisabled.bind(Bindings.createBooleanBinding(() -> {
			// A list property also reports changes inside its list, so adding or removing items
			// recomputes this flag.
			return getValue() == null || getValue().size() == 0;
		}, valueProperty()));

		// Added after the base class's own listener, so the item check sees the fresh list-level
		// result.
		valueProperty().addListener((o, old, newval) -> validateItems());
		itemValidationFunctionProperty().addListener(this::validateValue);
		// Runs after the list-level check, so entries are checked against the new item rule
		itemValidationFunctionProperty().addListener((o, oldFunction, newFunction) -> validateItems());
	}

	/**
	 * Example: for a valid list [a, b] where b fails the item rule, valueValid becomes false. This
	 * method only ever sets false; a true result comes from the next base validation.
	 */
	private void validateItems() {
		// Check the entries only while the list itself is valid
		if (isValid() && !getValue().stream().allMatch(item -> getItemValidationFunction().apply(item))) {
			// ensure validation of entries
			setValueValid(false);
		}
	}

	@FXML
	public void addValue() {
		// The converter must be set before this runs; fromString(null) supplies the new item,
		// which may be null.
		getValue().add(getConverter().fromString(null));
	}

	@FXML
	public void removeValue() {
		if (getValue().size() == 0) {
			throw new IllegalStateException("No values present, cannot remove");
		}
		// With no selection, the last item is removed.
		if (inputListView.getSelectionModel().getSelectedIndex() < 0) {
			getValue().remove(getValue().size()-1);
		} else {
			getValue().remove(inputListView.getSelectionModel().getSelectedIndex());
		}
	}

	public StringConverter<T> getConverter() {
		return converter.get();
	}

	public ObjectProperty<StringConverter<T>> converterProperty() {
		return converter;
	}

	public void setConverter(@NonNull StringConverter<T> converter) {
		this.converter.set(converter);
	}

	public Function<? super T,Boolean> getItemValidationFunction() {
		return itemValidationFunction.get();
	}

	public ObjectProperty<Function<? super T,Boolean>> itemValidationFunctionProperty() {
		return itemValidationFunction;
	}

	public void setItemValidationFunction(Function<? super T, Boolean> itemValidationFunction) {
		this.itemValidationFunction.set(itemValidationFunction);
	}

	public boolean isRemoveDisabled() {
		return removeDisabled.get();
	}

	public BooleanProperty removeDisabledProperty() {
		return removeDisabled;
	}

	private class ValidatableListCell extends ListCell<T> {

		private final ConfigTextField<T> textField;

		private ValidatableListCell() {
			this.textField = new ConfigTextField<>();
			// Each cell's editor follows the list's converter, item rule and validation switch
			// through bindings.
			textField.converterProperty().bind(ConfigListInput.this.converterProperty());
			textField.validationFunctionProperty().bind(ConfigListInput.this.itemValidationFunctionProperty());
			textField.validationEnabledProperty().bind(ConfigListInput.this.validationEnabledProperty());

			// Pressing Enter commits the field's current parsed value back into the list.
			textField.getTextField().setOnAction(e -> commitEdit(textField.getValue()));

			textField.validProperty().addListener((o, oldValid, isValid) -> {
				pseudoClassStateChanged(CLASS_VALID, isValid);
				pseudoClassStateChanged(CLASS_INVALID, !isValid);
			});

			pseudoClassStateChanged(CLASS_VALID, textField.isValid());
			pseudoClassStateChanged(CLASS_INVALID, !textField.isValid());
		}

		@Override
		public void startEdit() {
			if (!isEditable() || !getListView().isEditable()) {
				return;
			}
			super.startEdit();

			// super.startEdit may refuse to start, for example for an empty cell, so the editor is
			// shown only if editing began.
			if (isEditing()) {
				setText(null);
				setGraphic(textField);
				textField.getTextField().requestFocus();
			}
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			setGraphic(null);
			// Resets the editor text from the stored item, so discarded typing does not reappear.
			textField.getTextField().setText(getConverter().toString(getItem()));
			setText(textField.getTextField().getText());
		}

		@Override
		public void updateIndex(int i) {
			super.updateIndex(i);
			// A reused cell whose index now lies past the end of the list is forced empty, so it
			// no longer shows an old item.
			if (i >= getValue().size() && !isEmpty()) {
				assert getItem() == null;
				updateItem(null, true);
			}
		}

		@Override
		public void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			if (isEmpty()) {
				setGraphic(null);
				setText(null);
				// Clearing the editor's value keeps a reused cell from carrying the previous
				// item's text and validity.
				textField.setValue(null);
			} else {
				textField.setValue(item);
				if (isEditing()) {
					setText(null);
					setGraphic(textField);
				} else {
					setGraphic(null);
					// The display text is the editor's text, which the converter produced from the
					// item.
					setText(textField.getTextField().getText());
				}
			}
		}
	}

}
