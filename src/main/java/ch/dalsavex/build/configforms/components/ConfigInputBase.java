/*
 * Base pane for config inputs: it holds a value property, runs a validation function whenever the
 * value or the function changes, and exposes a read-only valid flag that also switches the valid
 * and invalid CSS pseudo-classes. The function's result goes into valueValid, and valid is derived
 * from it, so turning validation off forces valid to true while keeping the last check. Subclasses
 * pass their value property to the constructor. They may call setValueValid to mark input invalid
 * that the function never sees.
 */
package ch.dalsavex.build.configforms.components;

import java.util.function.Function;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.layout.Pane;

import lombok.NonNull;

public abstract class ConfigInputBase<T> extends Pane implements ValidatableComponent {

	protected static final PseudoClass CLASS_VALID = PseudoClass.getPseudoClass("valid");
	protected static final PseudoClass CLASS_INVALID = PseudoClass.getPseudoClass("invalid");

	private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper();
	/**
	 * Starts true because the default function accepts everything and no check has run yet.
	 */
	private final ReadOnlyBooleanWrapper valueValid = new ReadOnlyBooleanWrapper(true);
	private final BooleanProperty validationEnabled = new SimpleBooleanProperty(true);
	private final Property<T> valueProperty;

	private final ObjectProperty<Function<? super T, Boolean>> validationFunction;

	protected ConfigInputBase(@NonNull Property<T> valueProperty) {
		// The default function accepts every value, including null.
		validationFunction = new SimpleObjectProperty<Function<? super T,Boolean>>(value -> true);

		this.valueProperty = valueProperty;

		// Validation runs only on changes, so the initial value is not checked until it or the
		// function changes.
		valueProperty().addListener(this::validateValue);

		validationFunctionProperty().addListener(this::validateValue);

		// Keeps the CSS pseudo-classes in step with every later change of the derived valid flag.
		valid.addListener((o, old, newval) -> {
			pseudoClassStateChanged(CLASS_VALID, newval);
			pseudoClassStateChanged(CLASS_INVALID, !newval);
		});

		pseudoClassStateChanged(CLASS_VALID, true);

		// Example: with validation disabled, valid is true even when valueValid is false;
		// re-enabling it makes valid follow valueValid again.
		valid.bind(validationEnabledProperty().not().or(valueValid));
	}

	/**
	 * Validate the value using the validation function
	 */
	protected void validateValue(Observable o) {
		setValueValid(getValidationFunction().apply(getValue()));
	}

	public T getValue() {
		return valueProperty.getValue();
	}

	public void setValue(T v) {
		valueProperty.setValue(v);
	}

	public Property<T> valueProperty() {
		return valueProperty;
	}

	public Function<? super T,Boolean> getValidationFunction() {
		return validationFunction.get();
	}

	public ObjectProperty<Function<? super T,Boolean>> validationFunctionProperty() {
		return validationFunction;
	}

	public void setValidationFunction(Function<? super T, Boolean> validationFunction) {
		this.validationFunction.set(validationFunction);
	}

	/**
	 * @see ch.dalsavex.build.configforms.components.ValidatableComponent#validate()
	 */
	public boolean validate() {
		// validation enabled is handled by the binding of the valid property
		return isValid();
	}

	/**
	 * @see ch.dalsavex.build.configforms.components.ValidatableComponent#isValid()
	 */
	public boolean isValid() {
		return valid.get();
	}

	/**
	 * @see ch.dalsavex.build.configforms.components.ValidatableComponent#validProperty()
	 */
	public ReadOnlyBooleanProperty validProperty() {
		return valid.getReadOnlyProperty();
	}

	/**
	 * Lets subclasses record results the function does not produce, such as a parse failure; the
	 * next value or function change overwrites it.
	 */
	protected void setValueValid(boolean valueValid) {
		this.valueValid.set(valueValid);
	}

	public boolean isValidationEnabled() {
		return validationEnabled.get();
	}

	public BooleanProperty validationEnabledProperty() {
		return validationEnabled;
	}

	public void setValidationEnabled(boolean validationEnabled) {
		this.validationEnabled.set(validationEnabled);
	}
}
