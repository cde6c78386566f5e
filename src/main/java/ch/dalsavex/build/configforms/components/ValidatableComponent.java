package ch.dalsavex.build.configforms.components;

import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * A simple Interface for Components to implement in order to make them validatable
 * during form validation. One can either register all buttons and perform validation
 * itself or use this interface during configuration scenarios.
 *
 */
public interface ValidatableComponent {
	
	/**
	 * Perform validation of the current value
	 * 
	 * <p>This method uses isValid() currently so it does not necessarily execute
	 * specific validation routines until invoked
	 * @return true is current value is ok, false on invalid input
	 */
	public boolean validate();
	
	/**
	 * The currently stored state of validation
	 * @return true is current value is ok, false on invalid input
	 */
	public boolean isValid();
	
	/**
	 * Indicated whether the current value is ok
	 * @return true is current value is ok, false on invalid input
	 */
	public ReadOnlyBooleanProperty validProperty();
}
