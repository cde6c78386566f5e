/*
 * Builds the kit printer window as a tabbed workflow of placing, parameters, an optional preview,
 * powder and print panes, linked by back and continue actions that switch tabs. The constructor
 * creates one shared property model with the panes and controllers around it, wires the
 * navigation, and then watches the connected-printers list so that the model follows kit printers
 * as they connect and disconnect. paneOpened and paneClosed work as a pair. Opening registers a
 * drag-and-drop handler that imports dropped 3D files and restores the last tab; closing
 * unregisters it, closes the current tab and clears the active placing pane.
 */
package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.ddd.PlacingPane;
import ch.dalsavex.central.ddd.PlacingPaneIOHandler;
import ch.dalsavex.central.ddd.PreviewWorld3DConfig;
import ch.dalsavex.central.framework.Importer3D;
import ch.dalsavex.central.gui.windowapi.DragAndDropHandler;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.gui.windowapi.TopPane;
import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;
import ch.dalsavex.central.gui.windowapi.tools.TabbedPane;
import ch.dalsavex.central.printers.kit.ConnectedPrinterPropertyModelKit;
import ch.dalsavex.comm.ConnectedPrinter;
import ch.dalsavex.comm.PrinterSpec;
import ch.dalsavex.comm.kit.ConnectedPrinterKit;
import ch.dalsavex.comm.kit.PrinterSpecKit;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.DialogEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPaneKit extends TopPane {

	private final static Logger log = LoggerFactory.getLogger(TopPaneKit.class);

	private static final String WINDOWNAME = "Kit Window";
	private static final String WINDOWID = "ch.dalsavex.central.printers.kit.gui";

	/**
	 * One model shared by the parameters, powder and print panes and their controllers;
	 * initConnectionControlMonitor decides which printer it manages.
	 */
	private final ConnectedPrinterPropertyModelKit connectedPrinterPropertyModelKit = new ConnectedPrinterPropertyModelKit();

	private final PlacingPane placingPane;
	private final PlacingPaneControllerKit placingController;
	private final PreviewWorld3DConfig previewWorld3DConfig;

	private final ParametersPaneKit parametersPane = new ParametersPaneKit(this.connectedPrinterPropertyModelKit);

	private final PreviewPane previewPane = new PreviewPane();
	private final PreviewPaneController previewPaneController = new PreviewPaneController(this.previewPane);

	private final PowderPaneKit powderPane = new PowderPaneKit();
	private final PowderPaneControllerKit powderPaneController = new PowderPaneControllerKit(
			this.connectedPrinterPropertyModelKit, this.powderPane);

	private final PrintPane printPane = new PrintPane();
	private final PrintPaneController printPaneController;

	private final TabbedPane tabbedPane;

	/**
	 * Takes the first Importer3D provider during construction; if no provider is registered,
	 * next() throws NoSuchElementException and the window cannot be built.
	 */
	private final Importer3D importer3D = ServiceLoader.load(Importer3D.class).iterator().next();
	private final EventHandler<DragEvent> dragAndDrop3DFileHandler = event -> {
		Dragboard db = event.getDragboard();
		boolean foundSTL = false;
		if (db.hasFiles()) {
			for (File file : db.getFiles()) {
				// The import call comes before || so that every dropped file reaches the importer;
				// with foundSTL first, short-circuiting would skip all files after the first
				// accepted one.
				foundSTL = this.importer3D.import3DFileAsync(file) || foundSTL;
			}
			if (foundSTL) {
				this.getTabbedPane().switchContent(this.getPlacingPane());
			}
		}
	};

	public TopPaneKit() {
		log.info("instantiating TopPaneKit");

		PrinterSpec.PrintCube defaultMaxDimensions = PrinterSpecKit.getDefaultPrintCubeMaxDimensions();
		PrinterSpec.PrintCube defaultPreferredDimensions = PrinterSpecKit.getDefaultPrintCubePreferredDimensions();
		// The maximum print-cube sizes come first and the preferred sizes second, each in X, Y, Z
		// order, both taken from the kit defaults.
		this.previewWorld3DConfig = new PreviewWorld3DConfig(defaultMaxDimensions.getXLength(),
				defaultMaxDimensions.getYLength(), defaultMaxDimensions.getZLength(),
				defaultPreferredDimensions.getXLength(), defaultPreferredDimensions.getYLength(),
				defaultPreferredDimensions.getZLength(), 0.5, 10.0, 0.5, 0.05, 450.0);

		this.placingPane = new PlacingPane(this.previewWorld3DConfig);
		this.placingController = new PlacingPaneControllerKit(this.placingPane);

		// Needs the placing controller, so it must be built after it.
		this.printPaneController = new PrintPaneController(this.connectedPrinterPropertyModelKit, this.printPane,
				this.placingController);

		getStylesheets().add(this.getClass().getResource("/KitGui.css").toExternalForm());

		List<SubContentPane> subContentPanes = new ArrayList<>();
		subContentPanes.add(this.placingPane);
		subContentPanes.add(this.parametersPane);
		subContentPanes.add(this.previewPane);
		subContentPanes.add(this.powderPane);
		subContentPanes.add(this.printPane);
		this.tabbedPane = new TabbedPane(subContentPanes);

		this.initPlacingPane();
		this.initParameterPane();
		this.initPreviewPane();
		this.initPowderPane();
		this.initPrintPane();

		this.initConnectionControlMonitor();

		// The preview tab starts hidden, matching the show-preview checkbox's initial unselected
		// handling; only that checkbox's action unhides it.
		this.tabbedPane.hideContent(this.previewPane, true);

		// Add the tabbed pane
		getChildren().add(this.tabbedPane);
		// Selecting the placing pane and then closing it leaves the tabs closed until paneOpened
		// calls restoreLastActiveContent.
		this.tabbedPane.switchContent(this.placingPane);
		this.tabbedPane.closeCurrentActiveContent();

		// Register the placing pane on the IO handler.
		PlacingPaneIOHandler.registerPlacingPane(this.placingPane);
		// The pane is registered but not made active at construction, the same state paneClosed
		// returns to.
		PlacingPaneIOHandler.setActivePlacingPane(null);
	}

	private void initPlacingPane() {
		this.placingPane.getPlaceContinueButton().setOnAction(e -> this.tabbedPane.switchContent(this.parametersPane));
	}

	private void initParameterPane() {
		this.parametersPane.setPropertyModelHack(this.connectedPrinterPropertyModelKit);

		ParametersController paramsController = this.parametersPane.getParametersController();
		paramsController.setContinueTabAction(e -> this.tabbedPane.switchContent(this.powderPane));
		paramsController.setBackAction(e -> this.tabbedPane.switchContent(this.placingPane));
		paramsController.setPlacingPaneController(this.placingController);
		// The checkbox rewires both ends of the preview detour. When selected, continue from
		// parameters and back from powder go through the preview tab, which is shown. When
		// cleared, they link parameters and powder directly again and the preview is hidden.
		paramsController.setShowPrevieCkBxAction(e -> {
			if (paramsController.getShowPreviewCkBx().isSelected()) {
				paramsController.setContinueTabAction(ev -> this.tabbedPane.switchContent(this.previewPane));
				this.powderPane.getBackBtn().setOnAction(ev -> this.tabbedPane.switchContent(this.previewPane));
				this.tabbedPane.hideContent(this.previewPane, false);
			} else {
				paramsController.setContinueTabAction(ev -> this.tabbedPane.switchContent(this.powderPane));
				this.powderPane.getBackBtn().setOnAction(ev -> this.tabbedPane.switchContent(this.parametersPane));
				this.tabbedPane.hideContent(this.previewPane, true);
			}
		});
	}

	private void initPreviewPane() {
		this.previewPane.getBackBtn().setOnAction(e -> this.tabbedPane.switchContent(this.parametersPane));
		this.previewPane.getContinueBtn().setOnAction(e -> this.tabbedPane.switchContent(this.powderPane));
	}

	private void initPowderPane() {
		// This back target matches the unchecked preview state; the checkbox action replaces it
		// later.
		this.powderPane.getBackBtn().setOnAction(e -> this.tabbedPane.switchContent(this.parametersPane));
		this.powderPane.getContinueBtn().setOnAction(e -> this.tabbedPane.switchContent(this.printPane));
	}

	private void initPrintPane() {
		// When printing is requested before slicing, an info dialog names the parameters tab, and
		// its dialog event switches to that tab.
		printPaneController
				.setNotYetSlicedAction(() -> ShowDialog.showAndLogInfo("Please press \"Continue\" under the \""
						+ this.parametersPane.getTitle() + "\" tab",
						(DialogEvent e) -> this.tabbedPane.switchContent(parametersPane)));
		printPaneController.setShowPlacingPaneAction(() -> this.tabbedPane.switchContent(this.placingPane));
	}

	/**
	 * Existing kit printers are passed to managePrinter one by one in list order, so when several
	 * are connected the last kit in the list is the last one passed.
	 */
	private void initConnectionControlMonitor() {
		// Take over kit printers that are already in ConnectionControl
		if (!ConnectionControl.getConnectedPrinters().isEmpty()) {
			for (ConnectedPrinter cp : ConnectionControl.getConnectedPrinters()) {
				if (cp instanceof ConnectedPrinterKit) {
					log.debug("Assuming management of new kit that already was in ConnectionControl");
					this.connectedPrinterPropertyModelKit.managePrinter(cp);
				}
			}
		}

		// Also register a changelistener to catch any printer changes (e.g.
		// disconnect, connect)
		ConnectionControl.getConnectedPrinters().addListener((ListChangeListener<ConnectedPrinter>) c -> {
			// Only the first change block from next() is inspected. If it has both removals and
			// additions, only the removal branch runs.
			if (c.next()) {
				if (c.getRemovedSize() > 0) {
					log.debug("ConnectionControl list decreased, setting printerPropertyModel null");
					// A removal clears the managed printer only if that printer is among the
					// removed ones.
					if (c.getRemoved().contains(this.connectedPrinterPropertyModelKit.getConnectedPrinter())) {
						this.connectedPrinterPropertyModelKit.managePrinter(null);
					}
				} else if (c.getAddedSize() > 0) {
					// Only the first added printer is examined; if it is not a kit, nothing is
					// adopted even if later entries are kits.
					ConnectedPrinter cp = c.getAddedSubList().iterator().next();
					if (cp instanceof ConnectedPrinterKit) {
						log.debug("Assuming management of new kit found in ConnectionControl");
						this.connectedPrinterPropertyModelKit.managePrinter(cp);
					}
				}
			}
		});
	}

	/**
	 * The handler registered in paneOpened, from which paneClosed unregisters.
	 */
	private DragAndDropHandler dragAndDropHandler;

	/**
	 * The handler field is reset to null before lookup, so a failed lookup leaves no handler from
	 * an earlier opening. A ServiceConfigurationError is logged, drop support stays off, and the
	 * tab is still restored.
	 */
	@Override
	public void paneOpened() {
		log.info("TopPane kit opened - registering drag and drop handler");
		// Register on drag and drop
		dragAndDropHandler = null;

		try {
			ServiceLoader<DragAndDropHandler> serviceLoader = ServiceLoader.load(DragAndDropHandler.class);
			Iterator<DragAndDropHandler> it = serviceLoader.iterator();
			if (it.hasNext())
				dragAndDropHandler = it.next();
		} catch (ServiceConfigurationError e) {
			log.error("Couldn't load DragAndDropHandler", e);
		}

		if (null != dragAndDropHandler) {
			dragAndDropHandler.registerDragAndDropEvent(this.dragAndDrop3DFileHandler);
		}

		this.tabbedPane.restoreLastActiveContent();
	}

	@Override
	public void paneClosed() {
		log.info("TopPane kit closed - deregistering drag and drop handler");

		// Deregister on drag and drop
		if (null != dragAndDropHandler) {
			// Removes the same handler instance that paneOpened registered; the handler is a final
			// field, so the registered and removed objects match.
			dragAndDropHandler.unregisterDragAndDropEvent(this.dragAndDrop3DFileHandler);
		}

		// Close current tab and clear the active placing pane.
		this.tabbedPane.closeCurrentActiveContent();
		// Returns the IO handler to the no-active-pane state set in the constructor.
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
		return WindowPlacement.CONTENTPANE;
	}

	/**
	 * Used by the drag-and-drop lambda to switch to the placing tab after an accepted import.
	 */
	private TabbedPane getTabbedPane() {
		return this.tabbedPane;
	}

	private PlacingPane getPlacingPane() {
		return this.placingPane;
	}

}
