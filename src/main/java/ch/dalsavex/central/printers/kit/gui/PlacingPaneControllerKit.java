/*
 * Turns the models on the Kit's placing pane into a print job in a background task. The chain
 * checks the print volume, which may wait on a user confirmation, builds facet iterators, runs a
 * build processor and mirrors its progress into the task status. On the FX thread it then stores
 * the job as the current preparing print job and runs the done callback. A failure is logged and
 * shown unless the task was cancelled.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.build.api.buildprocessor.BuildProcessor;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorProgress;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.central.core.BuildProcessorFactory;
import ch.dalsavex.central.ddd.PlacingPane;
import ch.dalsavex.central.ddd.Print3DModel;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.ExecutionState;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.framework.threading.RunningTask;
import ch.dalsavex.central.framework.threading.TaskTracker;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.comm.PrintJob;
import ch.dalsavex.comm.kit.PrintJobKit;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Kit's PlacingPane, also does the processing into a
 * {@link PrintJobKit}.
 */
public class PlacingPaneControllerKit {

    private static final Logger log = LoggerFactory.getLogger(PlacingPaneControllerKit.class);

    /**
     * Supplies the texts of the two out-of-volume confirmation dialogs.
     */
    private static final ImmutableConfiguration locale = ConfigManager.addReadOnlyConfig("localisation.ddd.config");

    private final PlacingPane placingPane;

    /**
     * The default does nothing, so thenRunFX never gets a null runnable when no callback was set.
     */
    private Runnable onProcessingPrintJobDone = () -> {};

    public PlacingPaneControllerKit(PlacingPane pPane) {
        placingPane = pPane;
        // The drag-and-drop hint is shown only while the 3D world holds no models.
        placingPane.getPlacingWorld3D()
                .hasPrint3DModels()
                .addListener((observable, oldValue, newValue) -> placingPane.setDragAndDropIndicatorVisible(!newValue));
    }

    /**
     * Processes the models inside the print volume into a print job that
     * becomes the current preparing print job of the Kit.
     *
     * @param config - the config to be used for processing
     */
    public void processPrintJob(BuildProcessorConfig config) {
        // An empty plate starts no task and leaves the current print job unchanged.
        if (!placingPane.getPlacingWorld3D().getAllPrint3DModels().isEmpty()) {
            CentralExecutor executor = CentralExecutor.getDefaultExecutor();

            // Each stage receives the previous stage's result: the set of models, then their facet
            // iterators, then the finished print job.
            Promise<PrintJob> processPromise =
                    executor.produceAsync(this::verifyModelsInsidePrintVolume, true)
                            .thenApply(this::createFaceIterators)
                            .thenApply((facetIterators, executionState) ->
                                    processPrintJob(facetIterators, config, executionState));

            // These stages run on the FX thread, so the current job is set before
            // onProcessingPrintJobDone runs.
            Promise<?> completePromise = processPromise.thenAcceptFX(CurrentPrintJobKit::setCurrentPreparingPrintJob)
                    .thenRunFX(onProcessingPrintJobDone)
                    .thenCatchFX((throwable, executionState) -> {
                        // A cancelled task, for example after the user declined a confirmation,
                        // ends silently.
                        if (!executionState.isCancelled()) {
                            log.error("Build processing exception", throwable);
                            ShowDialog.showAndLogError(0, "Print job processing failed", (Exception) throwable,
                                    false);
                        }
                    });

            RunningTask<?> task = executor.submit(completePromise, "Processing print job");
            TaskTracker.getDefault().manageTask(task, false);
        }
    }

    /**
     * Sets a runnable to be run on the fx thread once processing a print job is done.
     */
    public void setOnProcessingPrintJobDone(Runnable r) {
        // The runnable is read when processPrintJob builds its chain, so setting it later does not
        // affect a run already started.
        onProcessingPrintJobDone = r;
    }

    public PlacingPane getPlacingPane() {
        return placingPane;
    }

    /*
     * Asks user if models get cut if outside of printer cuboid.
     */
    private Set<Print3DModel> verifyModelsInsidePrintVolume(ExecutionState executionState) {
        executionState.setStatus("Verifying models");
        CompletableFuture<Boolean> userChoice;
        // Being outside the printer cuboid is checked before the preferred cuboid, so at most one
        // dialog is shown.
        if (placingPane.isModelOutsidePrinterCuboid()) {
            userChoice = ShowDialog.showAndLogConfirmation(locale.getString("outsidePrinterHelpText"));
        } else if (placingPane.isModelOutsidePrefPrinterCuboid()) {
            userChoice = ShowDialog.showAndLogConfirmation(locale.getString("outsidePrefPrinterHelpText"));
        } else {
            userChoice = CompletableFuture.completedFuture(true);
        }

        // join blocks this worker thread until the user answers. A refusal cancels the task
        // through its execution state.
        if (!userChoice.join()) {
            executionState.cancel(true);
        }

        // Only the models the placing world reports within the printer cuboid go to the next
        // stage.
        return placingPane.getPlacingWorld3D().getPrint3DModelsWithinPrinterCuboid();
    }

    private Collection<FacetIterator> createFaceIterators(Set<Print3DModel> models) {
        return models.stream()
                .map(p3d -> p3d.facetIterator(true))
                .collect(Collectors.toList());
    }

    private PrintJob processPrintJob(Collection<FacetIterator> facetIterators, BuildProcessorConfig config,
            ExecutionState executionState) {
        // Each run creates a fresh processor, so the progress listeners below never pile up across
        // runs.
        final BuildProcessor buildProcessor = new BuildProcessorFactory().createDefaultInstance();
        final BuildProcessorProgress progress = buildProcessor.getProgress();
        // A new step name resets the task progress, so each step's progress starts from zero.
        progress.currentStepNameProperty().addListener((observable, oldValue, newValue) -> {
            executionState.setStatus(newValue);
            executionState.resetProgress();
        });
        progress.currentStepProgressProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) ->
                executionState.setProgress((Double) newValue));

        try {
            PrintJob printJob = new PrintJobKit();
            // Any checked exception from process is wrapped unchecked, so the promise fails and
            // the catch stage reports it.
            printJob.setBuild(buildProcessor.process(facetIterators, config));
            return printJob;
        } catch (Exception e) {
            throw new RuntimeException("Build processing failed", e);
        }
    }
}
