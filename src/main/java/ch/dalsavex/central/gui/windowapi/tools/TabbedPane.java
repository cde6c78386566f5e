/*
 * Shows one SubContentPane at a time below a horizontal bar with one button per pane, built once
 * from the list given to the constructor. The currently shown pane and the most recently opened
 * one are tracked separately. switchContent is the single path that restyles the buttons, swaps
 * the content child and calls paneClosed on the old pane and paneOpened on the new one.
 * hideContent hides buttons and may move the selection through switchContent. The bar's button
 * order follows the list order, and the nearest-tab search in hideContent relies on that order.
 */
package ch.dalsavex.central.gui.windowapi.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class TabbedPane extends StackPane {

    private static final String PRINTERGUI_TAB_BTN_STYLE = "tabbedpane-tab-button";
    private static final String PRINTERGUI_BAR_HBOX_STYLE = "tabbedpane-bar-hbox";
    private static final String PRINTERGUI_TAB_BTN_SELECTED_STYLE = "tabbedpane-tab-button-selected";
    private static final String PRINTERGUI_TOP_PANE_STYLE = "tabbedpane";

    private final StackPane contentPane = new StackPane();
    /**
     * Same order as subcontentPanes; index positions are what hideContent walks to find a
     * neighbouring tab.
     */
    private final ArrayList<TabButton> tabButtons = new ArrayList<>();
    private final List<SubContentPane> subcontentPanes;
    private SubContentPane currentActivePane = null;
    /**
     * Unlike currentActivePane, this is never cleared by closing, so restoreLastActiveContent can
     * reopen it.
     */
    private SubContentPane lastActiveContent = null;

    /**
     * Each button's action switches to its own pane; nothing is selected or shown until
     * switchContent is first called.
     */
    public TabbedPane(List<SubContentPane> subcontentPanes) {
        getStyleClass().add(PRINTERGUI_TOP_PANE_STYLE);
        this.subcontentPanes = subcontentPanes;
        for (SubContentPane sp : subcontentPanes) {
            TabButton tabButton = new TabButton(sp.getTitle(), sp);
            tabButton.setOnAction((event) -> switchContent(sp));
            tabButtons.add(tabButton);
        }

        HBox tabHBox = new HBox();
        tabHBox.getChildren().setAll(tabButtons);
        tabHBox.setMaxWidth(Double.MAX_VALUE);
        tabHBox.getStyleClass().add(PRINTERGUI_BAR_HBOX_STYLE);

        VBox.setVgrow(contentPane, Priority.ALWAYS);
        getChildren().add(new VBox(tabHBox, contentPane));
    }

    /**
     * The old pane is always closed first, even when it is the target, so re-selecting the active
     * tab calls paneClosed and then paneOpened on it.
     */
    public void switchContent(SubContentPane toSwitchTo) throws NoSuchElementException {
        if (null != currentActivePane) {
            currentActivePane.paneClosed();
            currentActivePane = null;
        }
        if (null != toSwitchTo) {
            boolean foundsubContentPane = false;
            for (TabButton tb : tabButtons) {
                // Panes are matched with equals, not identity; every button is restyled in this
                // loop, so exactly the matching one ends up marked selected.
                if (tb.getSubContentPane().equals(toSwitchTo)) {
                    foundsubContentPane = true;
                    tb.getStyleClass().clear();
                    tb.getStyleClass().add(PRINTERGUI_TAB_BTN_SELECTED_STYLE);
                } else {
                    tb.getStyleClass().clear();
                    tb.getStyleClass().add(PRINTERGUI_TAB_BTN_STYLE);
                }
            }
            contentPane.getChildren().clear();
            // On an unknown pane the previous content is already closed and removed and every
            // button shows as unselected before the exception is thrown.
            if (!foundsubContentPane) {
                throw new NoSuchElementException();
            } else {
                contentPane.getChildren().add(toSwitchTo);
                currentActivePane = toSwitchTo;
                toSwitchTo.paneOpened();
                lastActiveContent = toSwitchTo;
            }
        } else {
            // Passing null deselects every tab and empties the content area without opening
            // anything.
            tabButtons.stream().forEach((t) -> {
                t.getStyleClass().clear();
                t.getStyleClass().add(PRINTERGUI_TAB_BTN_STYLE);
            });
            contentPane.getChildren().clear();
        }
    }

    /**
     * Hiding removes the button from layout as well, so the bar closes the gap. If the hidden pane
     * was active, the nearest shown tab before it, or else after it, becomes active. With no other
     * shown tab, the content is simply closed. Requests that match the current state do nothing.
     */
    public void hideContent(SubContentPane toHide, boolean hide) {
        // Index of the current button, kept in step with the loop so the neighbour search can step
        // left and right from it.
        int idx = 0;
        for (TabButton tb : tabButtons) {
            if (tb.getSubContentPane().equals(toHide)) {
                if (hide && !tb.isHidden) {
                    tb.setVisible(false);
                    tb.setManaged(false);
                    tb.isHidden = true;
                    if (toHide.equals(currentActivePane)) {
                        // the nearest shown tab before it, else the nearest shown tab after it
                        int other = idx - 1;
                        while (other >= 0 && tabButtons.get(other).isHidden) {
                            other--;
                        }
                        // Example: tabs A, B, C with B active and A hidden: the left search ends
                        // at -1, the right search starts at 2 and selects C.
                        if (other < 0) {
                            other = idx + 1;
                            while (other < tabButtons.size() && tabButtons.get(other).isHidden) {
                                other++;
                            }
                        }
                        // If the search ran past the last index, no shown tab remains on either
                        // side.
                        if (other < tabButtons.size()) {
                            switchContent(tabButtons.get(other).getSubContentPane());
                        } else {
                            // Closing is done here directly because switchContent(null) would also
                            // restyle the buttons.
                            toHide.paneClosed();
                            contentPane.getChildren().clear();
                            currentActivePane = null;
                        }
                    }
                } else if (!hide && tb.isHidden) {
                    tb.setVisible(true);
                    tb.setManaged(true);
                    tb.isHidden = false;
                }
                break;
            }
            idx++;
        }
    }

    /**
     * Only the active pane reference is cleared; the pane stays displayed, button styles are
     * untouched and lastActiveContent is kept.
     */
    public void closeCurrentActiveContent() {
        if (currentActivePane != null) {
            currentActivePane.paneClosed();
            currentActivePane = null;
        }
    }

    /**
     * If nothing was ever opened, lastActiveContent is null and this deselects all tabs and
     * empties the content.
     */
    public void restoreLastActiveContent() {
        switchContent(lastActiveContent);
    }

    private static class TabButton extends Button {

        /**
         * Tracks hiding separately from visibility so hideContent can ignore repeated requests.
         */
        private boolean isHidden = false;
        private final SubContentPane subContentPane;

        public TabButton(String text, SubContentPane subContentPane) {
            super(text);
            this.subContentPane = subContentPane;
            getStyleClass().add(PRINTERGUI_TAB_BTN_STYLE);
        }

        private SubContentPane getSubContentPane() {
            return subContentPane;
        }
    }
}
