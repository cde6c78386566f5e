/*
 * Drives the wizard screen from two pieces of shared state: an observable list of steps and the
 * active index. Bindings derive from them the active entry, its title, the Next/Finish label and
 * whether each direction is enabled. Changing the index is the route for all navigation; listeners
 * then select the list row, swap the content pane, and run the old step's onExit and the new
 * step's onEnter. Overlay and loading-indicator visibility are reference-counted, so nested
 * show/hide pairs reveal and conceal them only at the outermost level.
 */
package ch.dalsavex.central.tools.gui.wizard;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.Pane;

public class WizardController {
    private final StringProperty flowTitle = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    /**
     * Starts at -1, meaning no active step; addEntries moves it to 0.
     */
    private final IntegerProperty activeStepIndex = new SimpleIntegerProperty(-1);
    private final StringProperty activeStepTitle = new SimpleStringProperty();
    private final ReadOnlyBooleanWrapper canMoveNext = new ReadOnlyBooleanWrapper();
    private final ReadOnlyBooleanWrapper canMovePrevious = new ReadOnlyBooleanWrapper();
    private final ListProperty<WizardEntry> flowEntries = new SimpleListProperty<>(FXCollections.observableArrayList());

    /**
     * Bound to the entry at activeStepIndex; Bindings.valueAt yields null for an out-of-range
     * index such as -1.
     */
    private final ReadOnlyObjectWrapper<WizardEntry> activeEntry = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper continueButtonText = new ReadOnlyStringWrapper();

    private Wizard wizard;
    /**
     * Counts showOverlay calls not yet matched by hideOverlay; the overlay pane is visible while
     * this is above zero.
     */
    private int overlaysCount = 0;
    private int loadingImageCount = 0;

    @FXML
    private ListView<WizardEntry> flowList;
    @FXML
    private ScrollPane stepPane;
    @FXML
    private Pane overlayPane;
    @FXML
    private ProgressIndicator loadingImage;

    @FXML
    public void initialize() {
        flowList.getSelectionModel().selectionModeProperty().setValue(SelectionMode.SINGLE);

        activeStepIndex.addListener(this::updateDisplayedStep);
        // The title is the entry's toString, which is its name.
        activeStepTitle.bind(Bindings.valueAt(flowEntries, activeStepIndex).asString());

        // Every change of the active entry calls onExit on the old step before onEnter on the new
        // one. This includes the first change, from null to step 0, when entries are added.
        activeEntry.addListener((prop, oldEntry, newEntry) -> {
            if (oldEntry != null) {
                oldEntry.getController().onExit();
            }

            if (newEntry != null) {
                newEntry.getController().onEnter();
            }
        });
        activeEntry.bind(Bindings.valueAt(flowEntries, activeStepIndex));
        // Rebinds the enabled flags to the new step's properties on each change. canMovePrevious
        // also requires an index above 0, so Previous is off on step 0 whatever the step reports.
        activeEntry.addListener((prop, oldEntry, newEntry) -> {
            canMovePrevious.bind(activeStepIndex.greaterThan(0).and(activeEntry.get().getController().movePreviousEnabledProperty()));
            canMoveNext.bind(activeEntry.get().getController().moveNextEnabledProperty());
        });

        // With 3 steps the label reads "Next" at indices 0 and 1 and "Finish" at index 2, matching
        // moveNext, which closes the wizard there.
        continueButtonText.bind(Bindings.when(activeStepIndex.lessThan(flowEntries.sizeProperty().subtract(1))).then("Next")
                                        .otherwise("Finish"));
    }

    @FXML
    public void handleNextButtonClick(final ActionEvent e) {
        moveNext();
    }

    @FXML
    public void handlePreviousButtonClick(final ActionEvent e) {
        movePrevious();
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    void moveNext() {
        // On the last step, moving next closes the wizard without calling the step's onMoveNext.
        // The step's onExit runs first, as on a window close.
        if (activeStepIndex.get() < (flowEntries.size() - 1)) {
            // A false result from onMoveNext keeps the wizard on the current step.
            if (activeEntry.get().getController().onMoveNext()) {
                activeStepIndex.set(activeStepIndex.get() + 1);
            }
        } else {
            handleClose();
            wizard.close();
        }
    }

    void movePrevious() {
        // At index 0 nothing happens and the step is not asked.
        if (activeStepIndex.get() > 0) {
            if (activeEntry.get().getController().onMovePrevious()) {
                activeStepIndex.set(activeStepIndex.get() - 1);
            }
        }
    }

    /**
     * Moves to first step in wizard
     */
    void moveToStart() {
        // Only the current step's onMovePrevious is consulted; steps in between are neither asked
        // nor entered. So from index 3, a true result jumps straight to 0, firing onExit on step 3
        // and onEnter on step 0.
        if (activeStepIndex.get() > 0 && activeEntry.get().getController().onMovePrevious()) {
            activeStepIndex.set(0);
        }
    }

    /**
     * Moves to last step in wizard
     */
    void moveToEnd() {
        // Works like moveToStart in reverse: only the current step's onMoveNext is asked. Unlike
        // moveNext, this does nothing on the last step rather than closing the wizard.
        if (activeStepIndex.get() < (flowEntries.size() - 1) && activeEntry.get().getController().onMoveNext()) {
            activeStepIndex.set(flowEntries.size()-1);
        }
    }

    /**
     * The active entry is null while no step is active, for example while the index is still -1;
     * then nothing runs.
     */
    void handleClose() {
        if (activeEntry.get() != null) {
            activeEntry.get().getController().onExit();
        }
    }

    void addEntries(final WizardEntry[] entries) {
        flowEntries.addAll(entries);
        // After appending, the index resets to 0 when any entry exists, otherwise to -1. The index
        // and active-entry listeners do the display and enter/exit work.
        activeStepIndex.set(flowEntries.size() > 0 ? 0 : -1);
    }

    /**
     * Only the transition from 0 to 1 makes the pane visible; nested callers just increase the
     * count.
     */
    void showOverlay() {
        if (overlaysCount == 0) {
            overlayPane.setVisible(true);
        }
        overlaysCount++;
    }

    /**
     * Each call should match an earlier showOverlay; the pane hides only when the count returns to
     * 0.
     */
    void hideOverlay() {
        overlaysCount--;
        if (overlaysCount == 0) {
            overlayPane.setVisible(false);
        }
    }

    /**
     * Takes an overlay reference first and releases it last in hideLoadingImage, so the overlay
     * stays up as long as the indicator does.
     */
    void showLoadingImage() {
        showOverlay();
        if (loadingImageCount == 0) {
            loadingImage.setVisible(true);
        }
        loadingImageCount++;
    }

    void hideLoadingImage() {
        loadingImageCount--;
        if (loadingImageCount == 0) {
            loadingImage.setVisible(false);
        }
        hideOverlay();
    }

    private void updateDisplayedStep(final ObservableValue<? extends Number> prop,
                                     final Number oldIndex,
                                     final Number newIndex) {
        // Skipped while the list is empty. Otherwise the new index must point at an existing
        // entry, which the assert checks only when assertions are enabled.
        if (flowEntries.size() > 0) {
            assert newIndex.intValue() < flowEntries.size() && newIndex.intValue() >= 0;

            flowList.getSelectionModel().select(newIndex.intValue());
            stepPane.setContent(flowEntries.get(newIndex.intValue()).getContentNode());
        }
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    void setTitle(String title) {
        this.title.set(title);
    }

    public String getFlowTitle() {
        return flowTitle.get();
    }

    public StringProperty flowTitleProperty() {
        return flowTitle;
    }

    void setFlowTitle(final String flowTitle) {
        this.flowTitle.set(flowTitle);
    }

    public ObservableList<WizardEntry> getFlowEntries() {
        return flowEntries.get();
    }

    public ListProperty<WizardEntry> flowEntriesProperty() {
        return flowEntries;
    }

    public String getActiveStepTitle() {
        return activeStepTitle.get();
    }

    public StringProperty activeStepTitleProperty() {
        return activeStepTitle;
    }

    public boolean isCanMoveNext() {
        return canMoveNext.get();
    }

    public ReadOnlyBooleanProperty canMoveNextProperty() {
        return canMoveNext.getReadOnlyProperty();
    }

    public boolean isCanMovePrevious() {
        return canMovePrevious.get();
    }

    public ReadOnlyBooleanProperty canMovePreviousProperty() {
        return canMovePrevious.getReadOnlyProperty();
    }

    public String getContinueButtonText() {
        return continueButtonText.get();
    }

    public ReadOnlyStringProperty continueButtonTextProperty() {
        return continueButtonText.getReadOnlyProperty();
    }
}
