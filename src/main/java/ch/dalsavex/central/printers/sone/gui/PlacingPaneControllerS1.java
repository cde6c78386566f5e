/*
 * Turns the models placed in the placing pane into a print job. processPrintJob runs an
 * asynchronous chain on the default central executor. The chain asks the user about models outside
 * the printer volume, takes facet iterators of the models within the printer cuboid, and runs a
 * newly created build processor over them, reporting its step names and progress through the
 * execution state. On the FX thread, the result becomes the current preparing print job and the
 * completion callback runs. Failures not caused by cancellation are logged and shown in an error
 * dialog.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.api.buildprocessor.BuildProcessor;
import ch.dalsavex.build.api.buildprocessor.BuildProcessorProgress;
import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.build.api.iteration.FacetIterator;
import ch.dalsavex.central.core.BuildProcessorFactory;
import ch.dalsavex.central.ddd.ModelExporter;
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
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m5;
import ch.dalsavex.comm.sone.PrinterSpecSone;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;

import org.apache.commons.configuration2.ImmutableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for PlacingPane, also does the processing
 *
 */
public class PlacingPaneControllerS1 {
    private static final boolean DIRECT_HANDOVER_INSTEAD_STL_EXPORT = true;

    private static final Logger log = LoggerFactory.getLogger(PlacingPaneControllerS1.class);

    /**
     * Supplies the texts for the two out-of-volume confirmation dialogs.
     */
    private static final ImmutableConfiguration locale = ConfigManager.addReadOnlyConfig("localisation.ddd.config");

    private final PlacingPane placingPane;

    /**
     * Starts as a no-op so the chain always has something to run. Its current value is captured
     * when processPrintJob builds the chain, so setting a new one does not affect jobs already
     * started.
     */
    private Runnable onProcessingPrintJobDone = () -> {};

    public PlacingPaneControllerS1(PlacingPane pPane) {
        placingPane = pPane;
        // Reacts only to later changes, showing the drag-and-drop hint exactly while no models are
        // placed; the hint's initial state is left as the pane has it.
        placingPane.getPlacingWorld3D()
                .hasPrint3DModels()
                .addListener((observable, oldValue, newValue) -> placingPane.setDragAndDropIndicatorVisible(!newValue));
    }

    /**
     * Process the print job. This will tell the placingPane to verify models are
     * still all in print volume. Then it hands the facets of these models to the
     * build processor. The resulting printJob is then set as the current
     * preparing print job.
     *
     * @param config - the config to be used for processing
     */
    public void processPrintJob(BuildProcessorConfig config) {
        // With no models placed nothing is submitted: no progress task, no callback and no dialog.
        if (!placingPane.getPlacingWorld3D().getAllPrint3DModels().isEmpty()) {
            CentralExecutor executor = CentralExecutor.getDefaultExecutor();

            Promise<PrintJob> processPromise =
                    executor.produceAsync(this::verifyModelsInsidePrintVolume, true)
                            .thenApply(this::createFaceIterators)
                            .thenApply((facetIterators, executionState) ->
                                    processPrintJob(null, facetIterators, config, executionState));

            // These stages run on the FX thread, so the shared current-job property and the
            // callback are only touched there.
            Promise<?> completePromise = processPromise.thenAcceptFX(CurrentPrintJobS1::setCurrentPreparingPrintJob)
                    .thenRunFX(onProcessingPrintJobDone)
                    .thenCatchFX((throwable, executionState) -> {
                        // A user who declines the volume confirmation cancels the state, and that
                        // path ends here silently instead of as an error dialog.
                        if (!executionState.isCancelled()) {
                            log.error("Build processing exception", throwable);
                            ShowDialog.showAndLogError(0, "Print job processing failed", (Exception)throwable,
                                    false);
                        }
                    });

            // The named task carries the status and progress texts set by the stages.
            RunningTask<?> task = executor.submit(completePromise, "Processing print job");

            TaskTracker.getDefault().manageTask(task, false);
        }
    }

    /**
     * Sets a runnable to be run once processing a print job is done. This runnable
     * will be run on fx thread.
     *
     * @param r {@code Runnable} to be run on fx thread once processing a print job
     *             is done.
     */
    public void setOnProcessingPrintJobDone(Runnable r) {
        onProcessingPrintJobDone = r;
    }

    public PlacingPane getPlacingPane() {
        return placingPane;
    }

    /*
     * Asks user if models get cut if outside of printer cuboid.
     */
    private Set<Print3DModel> verifyModelsInsidePrintVolume(ExecutionState executionState) {
        // Runs on the executor thread and blocks on join until the user answers. The
        // outside-cuboid check wins; the preferred-cuboid warning is shown only when no model is
        // outside the printer cuboid.
        executionState.setStatus("Verifying models");
        CompletableFuture<Boolean> userChoice;
        if (placingPane.isModelOutsidePrinterCuboid()) {
            userChoice = ShowDialog.showAndLogConfirmation(locale.getString("outsidePrinterHelpText"));
        } else if (placingPane.isModelOutsidePrefPrinterCuboid()) {
            userChoice = ShowDialog.showAndLogConfirmation(locale.getString("outsidePrefPrinterHelpText"));
        } else {
            // Completed immediately, so join returns true without showing a dialog.
            userChoice = new CompletableFuture<>();
            userChoice.complete(true);
        }

        boolean ok = userChoice.join();
        if (!ok) {
            executionState.cancel(true);
        }

        return placingPane.getPlacingWorld3D().getPrint3DModelsWithinPrinterCuboid();
    }

    /**
     * Writes the given models into a new temporary .stl file and returns it. Creation and export
     * failures are rethrown unchecked with separate messages.
     */
    private File exportAsStl(Set<Print3DModel> modelsInsidePrinterCuboid, ExecutionState executionState) {
        executionState.setStatus("Preparing printjob");

        File toStl;
        try {
            toStl = File.createTempFile("toSlice", ".stl");
        } catch (IOException e) {
            throw new RuntimeException("Unable to create output file", e);
        }

        try {
            ModelExporter.exportManyAsSTL(modelsInsidePrinterCuboid, toStl, true);
        } catch (IOException e) {
            throw new RuntimeException("STL export failed", e);
        }

        return toStl;
    }

    /**
     * Yields one iterator per model, in the set's iteration order.
     */
    private Collection<FacetIterator> createFaceIterators(Set<Print3DModel> models) {
        return models.stream()
                .map(p3d -> p3d.facetIterator(true))
                .collect(Collectors.toList());
    }

    private PrintJob processPrintJob(
            File stlToSlice,
            Collection<FacetIterator> facetIterators,
            BuildProcessorConfig config,
            ExecutionState executionState) {

        // Needs at least one input; this is checked only when assertions are enabled, and the file
        // wins if both are given.
        assert stlToSlice != null || facetIterators != null;

        // A fresh processor per job keeps the progress listeners below from piling up across jobs.
        final BuildProcessor dalsavexBuildProcessor = new BuildProcessorFactory().createDefaultInstance();
        final BuildProcessorProgress progress = dalsavexBuildProcessor.getProgress();
        progress.currentStepNameProperty().addListener((observable, oldValue, newValue) -> {
            log.trace("Current step name: " + newValue);
            // Each new step restarts the progress, so the bar runs from empty for every step name.
            executionState.setStatus(newValue);
            executionState.resetProgress();
        });
        progress.currentStepProgressProperty().addListener((ChangeListener<Number>)(observable, oldValue, newValue) -> {
            executionState.setProgress((Double)newValue);
        });

        try {
            // The spec serves only as a print job factory; the build is filled in afterwards.
            PrintJob printJob = createProcessorOnlySpec().createPrintJob();

            if (stlToSlice != null) {
                printJob.setBuild(dalsavexBuildProcessor.processSTL(stlToSlice, config));
            } else {
                printJob.setBuild(dalsavexBuildProcessor.process(facetIterators, config));
            }

            return printJob;
        } catch (Exception e) {
            throw new RuntimeException("Build processing failed", e);
        }

    }

    /**
     * Spec used only for processing. getCof returns a new factory on each call, while the model,
     * protocol and firmware queries throw IllegalStateException so that any use of them fails
     * loudly.
     */
    private PrinterSpec createProcessorOnlySpec() {
        return new PrinterSpecSone() {
            @Override
            public CommObjectFactoryS1m5 getCof() {
                return new CommObjectFactoryS1m5();
            }

            public String getModelName() {
                throw new IllegalStateException("This is a build processor only spec");
            }

            @Override
            public int getModelNumber() {
                throw new IllegalStateException("This is a build processor only spec");
            }

            public int getSupportedCommProtocolVersion() {
                throw new IllegalStateException("This is a build processor only spec");
            }

            public int getSupportedFirmwareVersion() {
                throw new IllegalStateException("This is a build processor only spec");
            }

            public File getSupportedFirmware() throws IOException {
                throw new IllegalStateException("This is a build processor only spec");
            }
        };
    }

    /**
     * File-based variant: it passes null iterators, so the STL branch of the worker method runs.
     */
    private PrintJob processPrintJobFromFile(BuildProcessorConfig config, File file, ExecutionState executionState) {
        return processPrintJob(file, null, config, executionState);
    }
}
