/*
 * Binds a TextField to a typed value through a StringConverter. Typed text is parsed into the
 * value, and value changes are formatted back into the text; the updating flag stops each
 * direction from re-triggering the other. A parse that throws IllegalArgumentException marks the
 * value invalid. On focus loss a valid value is formatted again, so the text shows the converter's
 * form.
 */
package ch.dalsavex.build.configforms.components;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

import lombok.NonNull;

public class ConfigTextField<T> extends ConfigInputBase<T> {

	private final TextField textField;
	private final ObjectProperty<StringConverter<T>> converter;
	private boolean updating = false;

	public ConfigTextField() {
		this(null);
	}

	public ConfigTextField(T value) {
		super(new SimpleObjectProperty<T>());

		this.textField = new TextField();
		getChildren().add(textField);
		this.converter = new SimpleObjectProperty<StringConverter<T>>();

		textField.textProperty().addListener(this::handleTextChange);

		valueProperty().addListener((o, old, newval) -> {
			if (!updating) {
				updating = true;
				textField.setText(getConverter().toString(newval));
				updating = false;
			}
		});
		// A new converter re-parses the current text.
		converterProperty().addListener(this::handleTextChange);

		// Runs only for valid input, so invalid text stays visible for correction.
		textField.focusedProperty().addListener((o, old, focused) -> {
			if (!focused && isValid()) {
				assert !updating;
				updating = true;
				textField.setText(getConverter().toString(getValue()));
				updating = false;
			}
		});

		// The default converter turns every value and every text into null, so getConverter is
		// non-null from construction onward.
		setConverter(new StringConverter<T>() {
			@Override
			public String toString(@SuppressWarnings("rawtypes") Object object) {
				return null;
			}
			@Override
			public T fromString(String string) {
				return null;
			}
		});

		setValue(value);
	}

	private void handleTextChange(Observable o) {
		if (!updating) {
			updating = true;
			try {
				T oldValue = getValue();
				setValue(getConverter().fromString(textField.getText()));
				// When the parse yields the same object, no change event fires, so validation is
				// run directly; for example, two texts that both parse to null.
				if (getValue() == oldValue) {
					validateValue(o);
				}
			} catch (IllegalArgumentException e) {
				// The value keeps its last parsed state but is flagged invalid.
				setValueValid(false);
			}
			updating = false;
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

	public TextField getTextField() {
		return textField;
	}

}
