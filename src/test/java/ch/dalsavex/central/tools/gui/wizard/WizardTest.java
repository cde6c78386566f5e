/*
 * Checks, with steps that record each onExit call in a shared list, that a two-step wizard, once
 * shown and advanced twice, calls the first step's exit hook and then the last step's, so that
 * finishing from the last step still runs its hook.
 */
package ch.dalsavex.central.tools.gui.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dalsavex.central.testsupport.Fx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/**
 * A wizard as the calibration wizard is built, with steps that record their hooks.
 */
class WizardTest {

    @Test
    void finishLetsTheLastStepExit() throws Exception {
        Fx.start();
        List<String> hooks = new CopyOnWriteArrayList<>();
        class Step implements WizardStepController {
            private final String name;

            Step(String name) {
                this.name = name;
            }

            @Override
            public void onExit() {
                hooks.add(name + " exit");
            }
        }
        Fx.onFx(() -> {
            Wizard wizard = new Wizard("Wizard", "Flow", new WizardEntry("First", new Pane(), new Step("first")),
                    new WizardEntry("Last", new Pane(), new Step("last")));
            wizard.show();
            // The first moveNext leaves the first step for the last one, and the second, made from
            // the last step, is the finish.
            wizard.moveNext();
            // Finish
            wizard.moveNext();
            return null;
        });
        assertEquals(List.of("first exit", "last exit"), hooks);
    }
}
