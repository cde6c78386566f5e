/*
 * Builds the S1 printer window as a tabbed workflow of placing, parameters, optional preview,
 * powder and print panes, whose back and continue buttons switch tabs. The constructor creates the
 * panes and their controllers around one shared printer property model. Its init methods then wire
 * tab navigation, a listener that hands connected S1 printers to that model, and an optional
 * calibration warning. paneOpened and paneClosed are meant to run in pairs: opening registers
 * drag-and-drop and temporary shortcuts and restores the last tab, and closing undoes each of
 * these and clears the active placing pane.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.ddd.PlacingPane;
import ch.dalsavex.central.ddd.PlacingPaneIOHandler;
import ch.dalsavex.central.ddd.PreviewWorld3DConfig;
import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.framework.Importer3D;
import ch.dalsavex.central.framework.threading.CentralExecutor;
import ch.dalsavex.central.framework.threading.Promise;
import ch.dalsavex.central.gui.windowapi.DragAndDropHandler;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.gui.windowapi.TopPane;
import ch.dalsavex.central.gui.windowapi.shortcut.ShortcutHandler;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.central.gui.windowapi.tools.TabbedPane;
import ch.dalsavex.central.printers.sone.ConnectedPrinterPropertyModelS1;
import ch.dalsavex.central.printers.sone.S1CalibrationControl;
import ch.dalsavex.central.tools.calibration.CalibrationWizardFactory;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.sone.CommObjectFactoryS1m7;
import ch.dalsavex.comm.sone.ConnectedPrinterS1;
import ch.dalsavex.comm.sone.PrinterSpecSone;

import com.sun.javafx.binding.SetExpressionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.SetChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

import org.apache.commons.configuration2.ex.ConversionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPaneSone extends TopPane {

  private static final Logger log = LoggerFactory.getLogger(TopPaneSone.class);
  private static final String WINDOWNAME = "S1 Window";
  private static final String WINDOWID = "ch.dalsavex.central.printers.s1.gui";
  /**
   * Warning number passed to the calibration dialog and its log messages.
   */
  private static final int WARNING_NO_CALIBRATION = 101;

  /**
   * Shared by the parameters, powder and print controllers and by the calibration control; it
   * holds the managed printer and its set of warning numbers.
   */
  private final ConnectedPrinterPropertyModelS1 connectedPrinterPropertyModelS1 =
      new ConnectedPrinterPropertyModelS1();

  private final PlacingPane placingPane;
  private final PlacingPaneControllerS1 placingController;
  private final ParametersPaneS1 parametersPane;
  private final PreviewPaneS1 previewPane;
  private final PreviewPaneControllerS1 previewPaneController;
  private final PowderPaneS1 powderPane;
  private final PowderPaneControllerS1 powderPaneController;
  private final PrintPaneS1 printPane;
  private final PrintPaneController printPaneController;
  private final TabbedPane tabbedPane;

  private final PreviewWorld3DConfig previewWorld3DConfigSone;
  private final ParametersPaneS1New parametersPaneS1New;
  /**
   * Print height estimate as a fraction in 0..1, written on the FX thread each time the powder
   * pane opens and read by the powder controller.
   */
  private final DoubleProperty estimatedPrintHeightRelativeProperty = new SimpleDoubleProperty();

  /**
   * Takes the first Importer3D provider; if there is none, iterator().next() throws
   * NoSuchElementException and construction of this pane fails.
   */
  private final Importer3D importer3D = ServiceLoader.load(Importer3D.class).iterator().next();
  private final EventHandler<DragEvent> dragAndDrop3DFileHandler =
      event -> {
        Dragboard db = event.getDragboard();
        boolean foundSTL = false;
        if (db.hasFiles()) {
          for (File file : db.getFiles()) {
            // The import call comes before the || so every dropped file is imported, even after an
            // earlier one returned true.
            foundSTL = importer3D.import3DFileAsync(file) || foundSTL;
          }
          // Jumps to the placing pane only if at least one import call returned true.
          if (foundSTL) {
            getTabbedPane().switchContent(getPlacingPane());
          }
        }
      };

  public TopPaneSone() {
    super();
    log.info("instantiating S1 pane");

    PrinterSpec.PrintCube defaultMaxDimensions = PrinterSpecSone.getDefaultPrintCubeMaxDimensions();
    PrinterSpec.PrintCube defaultPreferredDimensions =
        PrinterSpecSone.getDefaultPrintCubePreferredDimensions();
    // The first three values are the default maximum print cube lengths and the next three the
    // preferred ones; getPrintcuboidDZ of this config later scales the height estimate.
    previewWorld3DConfigSone =
        new PreviewWorld3DConfig(
            defaultMaxDimensions.getXLength(),
            defaultMaxDimensions.getYLength(),
            defaultMaxDimensions.getZLength(),
            defaultPreferredDimensions.getXLength(),
            defaultPreferredDimensions.getYLength(),
            defaultPreferredDimensions.getZLength(),
            .5,
            10,
            .5,
            .05,
            450);

    placingPane = new PlacingPane(previewWorld3DConfigSone);
    placingController = new PlacingPaneControllerS1(placingPane);
    // the parameters pane reads printparameters.allowCustomParameters
    ConfigManager.addReadOnlyConfig("defaultprintparameters.conf", ',');
    parametersPane = new ParametersPaneS1(connectedPrinterPropertyModelS1);
    previewPane = new PreviewPaneS1();
    previewPaneController = new PreviewPaneControllerS1(previewPane);
    powderPane = new PowderPaneS1();
    powderPaneController =
        new PowderPaneControllerS1(
            connectedPrinterPropertyModelS1,
            powderPane,
            estimatedPrintHeightRelativeProperty,
            placingPane);
    printPane = new PrintPaneS1();
    printPaneController =
        new PrintPaneController(connectedPrinterPropertyModelS1, printPane, placingController);
    parametersPaneS1New = new ParametersPaneS1New();

    this.getStylesheets().add(getClass().getResource("/KitGui.css").toExternalForm());

    // The five sub-panes handed to the TabbedPane; the preview pane is among them but is hidden
    // below until the show-preview checkbox asks for it.
    ArrayList<SubContentPane> subContentPanes = new ArrayList<>();
    subContentPanes.add(placingPane);
    subContentPanes.add(parametersPane);
    subContentPanes.add(previewPane);
    subContentPanes.add(powderPane);
    subContentPanes.add(printPane);
    tabbedPane = new TabbedPane(subContentPanes);

    // Runs after all panes and tabbedPane exist, because the handlers installed here refer to
    // them.
    initPlacingPane();
    initParameterPane();
    initPreviewPane();
    initPowderPane();
    initPrintPane();
    initConnectionControlMonitor();
    initMissingCalibrationWarning();

    // Selects the placing pane and then closes it, the same close call paneClosed makes, so the
    // window starts closed and paneOpened restores from there.
    tabbedPane.hideContent(previewPane, true);
    getChildren().add(tabbedPane);
    tabbedPane.switchContent(placingPane);
    tabbedPane.closeCurrentActiveContent();

    // The placing pane is registered, but the active pane is left null here.
    PlacingPaneIOHandler.registerPlacingPane(placingPane);
    PlacingPaneIOHandler.setActivePlacingPane(null);
  }

  private void initPlacingPane() {
    // Continue on the placing pane leads to the parameters tab.
    placingPane
        .getPlaceContinueButton()
        .setOnAction(event -> tabbedPane.switchContent(parametersPane));
  }

  private void initParameterPane() {
    parametersPane.setPropertyModelHack(connectedPrinterPropertyModelS1);
    ParametersControllerS1 paramsController = parametersPane.getParametersController();
    paramsController.setContinueTabAction(event -> tabbedPane.switchContent(powderPane));
    paramsController.setBackAction(event -> tabbedPane.switchContent(placingPane));
    paramsController.setPlacingPaneController(placingController);
    // The checkbox switches the route between parameters and powder: when selected, continue from
    // parameters and back from powder both go through the preview tab, which is shown; when
    // cleared, they skip it and the tab is hidden again.
    paramsController.setShowPrevieCkBxAction(
        event -> {
          if (paramsController.getShowPreviewCkBx().isSelected()) {
            paramsController.setContinueTabAction(e -> tabbedPane.switchContent(previewPane));
            powderPane.getBackBtn().setOnAction(e -> tabbedPane.switchContent(previewPane));
            tabbedPane.hideContent(previewPane, false);
          } else {
            paramsController.setContinueTabAction(e -> tabbedPane.switchContent(powderPane));
            powderPane.getBackBtn().setOnAction(e -> tabbedPane.switchContent(parametersPane));
            tabbedPane.hideContent(previewPane, true);
          }
        });
  }

  private void initPreviewPane() {
    previewPane.getBackBtn().setOnAction(event -> tabbedPane.switchContent(parametersPane));
    previewPane.getContinueBtn().setOnAction(event -> tabbedPane.switchContent(powderPane));
  }

  private void initPowderPane() {
    // Default back target without preview; the show-preview checkbox handler replaces this action
    // when toggled.
    powderPane.getBackBtn().setOnAction(event -> tabbedPane.switchContent(parametersPane));
    powderPane.getContinueBtn().setOnAction(event -> tabbedPane.switchContent(printPane));
    // Each opening of the powder pane starts a new estimate off the FX thread and writes it back
    // on the FX thread. The estimate is divided by the cuboid Z length and clamped to 0..1: with a
    // Z length of 60, an estimate of 30 gives 0.5, 90 gives 1 and a negative estimate gives 0.
    powderPane.setOnPaneOpened(
        () -> {
          CentralExecutor centralExecutor = CentralExecutor.getDefaultExecutor();
          Promise<?> heightcalculation =
              centralExecutor
                  .produceAsync(placingPane::calculatePrintheightEstimate)
                  .thenAcceptFX(
                      estimate -> {
                        double relativeEstimate =
                            Math.max(
                                0,
                                Math.min(
                                    estimate.doubleValue()
                                        / previewWorld3DConfigSone.getPrintcuboidDZ(),
                                    1));
                        estimatedPrintHeightRelativeProperty.set(relativeEstimate);
                      });
          // The promise built above is handed to the executor here with a label.
          centralExecutor.submit(heightcalculation, "estimating print height");
        });
    // An open printer door sends the user straight to the print tab.
    powderPaneController.setDoorIsOpenAction(() -> tabbedPane.switchContent(printPane));
  }

  private void initPrintPane() {
    // When the print pane finds no slicing result, an info dialog names the parameters tab by its
    // current title, and its callback switches to that tab.
    printPaneController.setNotYetSlicedAction(
        () ->
            ShowDialog.showAndLogInfo(
                "Please press \"Continue\" under the " + "\"" + parametersPane.getTitle()
                    + "\" tab",
                de -> tabbedPane.switchContent(parametersPane)));
    printPaneController.setShowPlacingPaneAction(() -> tabbedPane.switchContent(placingPane));
  }

  private void initConnectionControlMonitor() {
    // Manage an S1 that is already connected, then follow changes of the ConnectionControl list
    // of connected printers:
    if (!ConnectionControl.getConnectedPrinters().isEmpty()) {
      // Every S1 already in the list is passed to managePrinter in list order; printers of other
      // types are ignored.
      for (ConnectedPrinter cp : ConnectionControl.getConnectedPrinters()) {
        if (cp instanceof ConnectedPrinterS1) {
          log.debug("Assuming management of new S1 that already was in ConnectionControl");
          connectedPrinterPropertyModelS1.managePrinter(cp);
        }
      }
    }

    ConnectionControl.getConnectedPrinters()
        .addListener(
            (ListChangeListener<ConnectedPrinter>) c -> {
              // Only the first sub-change of a change event is inspected. A removal clears the
              // managed printer only if that printer is among the removed ones. For additions,
              // only the first added printer is considered.
              if (c.next()) {
                if (c.getRemovedSize() > 0
                    && c.getRemoved().contains(connectedPrinterPropertyModelS1.getConnectedPrinter())) {
                  log.debug("ConnectionControl list decreased, setting printerPropertyModel null");
                  connectedPrinterPropertyModelS1.managePrinter(null);
                } else if (c.getAddedSize() > 0) {
                  ConnectedPrinter cp = c.getAddedSubList().iterator().next();
                  if (cp instanceof ConnectedPrinterS1) {
                    log.debug("Assuming management of new S1 found in ConnectionControl");
                    connectedPrinterPropertyModelS1.managePrinter(cp);
                    connectedPrinterPropertyModelS1
                        .getConnectedPrinter()
                        .getSpec()
                        .getPrintCubePreferredDimensions();
                  }
                }
              }
            });
  }

  /**
   * The warning is only set up when calibration.enabled is true; a missing key gives false, and a
   * value that is not a boolean is logged and also treated as false.
   */
  private void initMissingCalibrationWarning() {
    boolean isCalibrationEnabled;
    try {
      isCalibrationEnabled =
          ConfigManager.getConfig().getBoolean("calibration.enabled", false);
    } catch (ConversionException e) {
      log.warn(
          "Key {} found in settings with invalid format (expected boolean)",
          "calibration.enabled");
      isCalibrationEnabled = false;
    }

    if (!isCalibrationEnabled) {
      log.debug(
          "Skipping setup of warning {} because calibration is disabled",
          WARNING_NO_CALIBRATION);
    } else {
      SetChangeListener<Integer> calibrationWarningListener =
          change -> {
            // Reacts only to the addition of warning value 99; other values and removals are
            // ignored.
            if (change.wasAdded() && change.getElementAdded() == 99) {
              // Printers whose comm object factory is not CommObjectFactoryS1m7 only get a debug
              // log, with no dialog.
              if (!(connectedPrinterPropertyModelS1
                  .getConnectedPrinter()
                  .getSpec()
                  .getCof() instanceof CommObjectFactoryS1m7)) {
                log.debug(
                    "Skipping notification of warning {} because the printer (model {}) does not support calibration it",
                    WARNING_NO_CALIBRATION,
                    connectedPrinterPropertyModelS1
                        .getConnectedPrinter()
                        .getSpec()
                        .getModelNumber());
              } else {
                ShowDialog.showAndLogWarning(
                    WARNING_NO_CALIBRATION,
                    "Your printer is not yet calibrated and will be unable to print. Please calibrate it now.",
                    event -> {
                      try {
                        // The dialog callback opens the calibration wizard over the shared model
                        // and waits until it closes; if the wizard cannot be created, the
                        // IOException is logged and nothing is shown.
                        new CalibrationWizardFactory()
                            .createCalibrationWizard(
                                new S1CalibrationControl(connectedPrinterPropertyModelS1), true)
                            .showAndWait();
                      } catch (IOException e) {
                        log.error("Calibration wizard could not be created", e);
                      }
                    });
              }
            }
          };
      connectedPrinterPropertyModelS1.getWarnings().addListener(calibrationWarningListener);

      // and make sure we react on warnings already present at initialization time:
      for (Integer presentWarning : connectedPrinterPropertyModelS1.getWarnings()) {
        // Builds an add change for each warning already in the set, so the listener's wasAdded and
        // getElementAdded checks see it as if it had just been added.
        calibrationWarningListener.onChanged(
            new SetExpressionHelper.SimpleChange<Integer>(
                    connectedPrinterPropertyModelS1.getWarnings())
                .setAdded(presentWarning));
      }
    }
  }

  /** The handler registered in paneOpened, from which paneClosed unregisters. */
  private DragAndDropHandler dragAndDropHandler;

  @Override
  public void paneOpened() {
    log.info("TopPane S1 opened - registering drag and drop handler");
    // Reset on each opening so that a handler from an earlier opening is not reused when no
    // provider is found now; paneClosed relies on this null check.
    dragAndDropHandler = null;
    try {
      // Only the first provider is used; a ServiceConfigurationError while loading is logged and
      // leaves no handler registered.
      ServiceLoader<DragAndDropHandler> serviceLoader = ServiceLoader.load(DragAndDropHandler.class);
      Iterator<DragAndDropHandler> it = serviceLoader.iterator();
      if (it.hasNext()) {
        dragAndDropHandler = it.next();
      }
    } catch (ServiceConfigurationError e) {
      log.error("Couldn't load DragAndDropHandler", e);
    }
    if (null != dragAndDropHandler) {
      dragAndDropHandler.registerDragAndDropEvent(dragAndDrop3DFileHandler);
    }

    ShortcutHandler shortcutHandler = ShortcutHandler.getDefault();
    if (shortcutHandler != null) {
      // The print controller's key handlers are added for as long as this pane is open; paneClosed
      // removes the same handlers.
      shortcutHandler.addTemporaryShortcut(printPaneController.getKeyEventhandlers());
    }
    // Brings back the tab that was active when the pane was last closed.
    tabbedPane.restoreLastActiveContent();
  }

  @Override
  public void paneClosed() {
    log.info("TopPane S1 closed - deregistering drag and drop handler");
    // Without a provider nothing was registered in paneOpened.
    if (null != dragAndDropHandler) {
      dragAndDropHandler.unregisterDragAndDropEvent(dragAndDrop3DFileHandler);
    }

    ShortcutHandler shortcutHandler = ShortcutHandler.getDefault();
    if (shortcutHandler != null) {
      shortcutHandler.removeTemporaryShortcut(printPaneController.getKeyEventhandlers());
    }
    // Closes the active tab so that restoreLastActiveContent can reopen it on the next paneOpened.
    tabbedPane.closeCurrentActiveContent();
    // No placing pane is active while this window is closed.
    PlacingPaneIOHandler.setActivePlacingPane(null);
  }

  @Override
  public String getWindowName() {
    return WINDOWNAME;
  }

  @Override
  public String getWindowID() {
    return WINDOWID;
  }

  @Override
  public WindowPlacement getPreferredPlacement() {
    // The window asks to be placed as the content pane.
    return WindowPlacement.CONTENTPANE;
  }

  /**
   * Read by the drag-and-drop lambda, which is set up in a field initializer.
   */
  private TabbedPane getTabbedPane() {
    return tabbedPane;
  }

  private PlacingPane getPlacingPane() {
    return placingPane;
  }
}
