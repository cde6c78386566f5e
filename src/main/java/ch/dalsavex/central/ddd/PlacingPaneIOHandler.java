/*
 * Keeps static, process-wide placing-pane state: the pane marked active and a set of registered
 * panes. The class cannot be instantiated, setters are public and reading the active pane is
 * package-private.
 */
package ch.dalsavex.central.ddd;

import java.util.HashSet;
import java.util.Set;

public final class PlacingPaneIOHandler {

    private static PlacingPane activePlacingPane;
    /**
     * A HashSet, so registering the same pane twice keeps one entry; nothing here removes panes.
     */
    private static final Set<PlacingPane> registeredPlacingPanes = new HashSet<>();
    
    private PlacingPaneIOHandler() {
        throw new AssertionError();
    }
    
    public static void setActivePlacingPane(PlacingPane panel) {
        PlacingPaneIOHandler.activePlacingPane = panel;
    }
    
    public static void registerPlacingPane(PlacingPane panel) {
        PlacingPaneIOHandler.registeredPlacingPanes.add(panel);
    }
    
    static PlacingPane getActivePlacingPane() {
        return PlacingPaneIOHandler.activePlacingPane;
    }
}
