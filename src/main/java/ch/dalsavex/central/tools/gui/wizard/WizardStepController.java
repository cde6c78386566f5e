/*
 * Hooks a wizard step can override: enabled flags that the Previous and Next bindings follow, veto
 * checks run before a move, and enter and exit callbacks. Every default allows moving and does
 * nothing on enter or exit.
 */
package ch.dalsavex.central.tools.gui.wizard;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

public interface WizardStepController {
    /**
     * One shared, always-true read-only property, returned by both default enabled getters.
     */
    ReadOnlyBooleanProperty TRUE = new ReadOnlyBooleanWrapper(true).getReadOnlyProperty();

    default ReadOnlyBooleanProperty moveNextEnabledProperty() {
        return TRUE;
    }

    default boolean isMoveNextEnabled() {
        return moveNextEnabledProperty().get();
    }

    default ReadOnlyBooleanProperty movePreviousEnabledProperty() {
        return TRUE;
    }

    default boolean isMovePreviousEnabled() {
        return movePreviousEnabledProperty().get();
    }

    /**
     * Returning false keeps the wizard on the current step; both moveNext and moveToEnd ask this.
     */
    default boolean onMoveNext() {
        return true;
    }

    default boolean onMovePrevious() {
        return true;
    }

    default void onEnter() {
    }

    default void onExit() {
    }
}
