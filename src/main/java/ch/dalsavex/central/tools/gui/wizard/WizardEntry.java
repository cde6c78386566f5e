/*
 * Pairs a step's display name, its content node and the controller consulted during navigation.
 * toString returns the name, so the step list and the active-step title show it.
 */
package ch.dalsavex.central.tools.gui.wizard;

import javafx.scene.Node;

public class WizardEntry {
    private final String name;
    private final Node contentNode;
    private final WizardStepController controller;

    /**
     * Without an explicit controller the step gets one that uses every interface default: it can
     * always move and does nothing on enter or exit.
     */
    public WizardEntry(final String name, final Node node) {
        this(name, node, new WizardStepController() {
        });
    }

    public WizardEntry(final String name, final Node contentNode, final WizardStepController controller) {
        this.name = name;
        this.contentNode = contentNode;
        this.controller = controller;
    }

    String getName() {
        return name;
    }

    Node getContentNode() {
        return contentNode;
    }

    WizardStepController getController() {
        return controller;
    }

    @Override
    public String toString() {
        return name;
    }
}
