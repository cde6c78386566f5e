/*
 * Builds the application window and switches its content. initWindowSystem must run once, before
 * the stage is shown. It loads configuration, font, stylesheet, icon and title, wraps the layout
 * in the FXML border, and finds TopPane services. It places one side bar and one menu bar in a
 * BorderPane and keeps the content panes for later lookup by ID. It also routes task-tracker
 * requests into a stack of grey overlays that disable the UI until every disable has been matched
 * by an enable.
 */
package ch.dalsavex.central.gui.base.windowsystem;

import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.gui.windowapi.shortcut.ShortcutHandler;
import ch.dalsavex.central.framework.threading.TaskTracker;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.TopPane;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Stack;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralMainPane extends MainPane {

	private static final Logger log = LoggerFactory.getLogger(CentralMainPane.class);

	private static final boolean UNDECORATED = true;
	private static final boolean SIDEBAR_VISIBLE_ONSTARTUP = true;

	private Stage primaryStage;
	private FXMLBorderController borderController;

	private final StackPane contentHolder = new StackPane();
	private final StackPane sideBarHolder = new StackPane();
	private final StackPane menuBarHolder = new StackPane();
	private final StackPane disabledPane = new StackPane();
	
	private HashSet<TopPane> contentPanes = new HashSet<>();
	
	private TopPane sideBar;
	private TopPane menuBar;
	private TopPane currentContentPaneAttachment = null;
	
	private final Stack<Node> disableOverlays = new Stack<>();

	private boolean initialized = false;

	public boolean initWindowSystem(Stage primaryStage) {

		// A second call returns false and changes nothing.
		if (initialized) {
			log.warn(
					"tried to call initWindowSystem again after initialization has already occurred.");
			return false;
		}

		if (null == primaryStage) {
			log.error("primary stage null");
			return false;
		}

		this.primaryStage = primaryStage;

		// This must come before the window.title lookup below, which reads from this
		// configuration.
		ConfigManager.addReadOnlyConfig("gui-base.config");

		Font uiFont = null;
		// Only closing the stream can raise the IOException here. A font that fails to load is
		// reported after the try block.
		try (InputStream fontStream = CentralMainPane.class.getResourceAsStream("/Roboto-Regular.ttf")) {
			uiFont = Font.loadFont(fontStream, -1);
		} catch (IOException e) {
			log.warn("UI font stream could not be closed", e);
		}
		if (uiFont == null) {
			log.warn("UI font cannot be loaded");
		} else {
			log.trace("UI font '{}' {} ('{}' family) loaded", uiFont.getFamily(), uiFont.getStyle(), uiFont.getName());
		}

		// highest level root node
		Pane root = this;

		Scene scene = new Scene(root, 1600, 900);
		scene.getStylesheets().add(getClass().getResource("/root.css").toExternalForm());

		Image icon = new Image(getClass().getResourceAsStream("/dalsavex-cmyk-white_362x362.png"));
		primaryStage.getIcons().add(icon);

		// This default is kept when the window.title lookup throws NoSuchElementException. A
		// configured title without the expected brand word is replaced and logged as an error.
		String title = "Dalsavex Central";
		
		try {
			title = ConfigManager.getConfig().getString("window.title");
			if(!title.contains("Dalsavex")) {
				log.error("Title indicates unauthorized Software");
				title = "unauthorized software - contact Dalsavex";
			}
		} catch(NoSuchElementException e) { 
		};
				
		primaryStage.setTitle(title);
		primaryStage.setScene(scene);

		// set a preferred size in case there's no custom undecorated border already set
		// ...on which this will have no effect
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getVisualBounds();
		// The stage size overrides the scene's initial 1600x900. For example, visual bounds of
		// 1920x1040 give a 1536x832 window.
		primaryStage.setWidth(bounds.getWidth() * 0.8);
		primaryStage.setHeight(bounds.getHeight() * 0.8);

		try {
			// load the deocrated/undecorated border
			FXMLLoader fxmlBorderLoader = new FXMLLoader();
			URL location = getClass().getResource("/FXMLBorder.fxml");
			fxmlBorderLoader.setLocation(location);
			// From here root points at the border's main layout holder, so the BorderPane built
			// below sits inside the border instead of directly on this pane.
			Pane borderNode = fxmlBorderLoader.load();

			// Initialize the border
			borderController = fxmlBorderLoader.getController();
			assert borderController != null : "Border controller is null";

			// add the (undecorated) border to the root node
			root.getChildren().add(borderNode);

			// the border has a general "node" that will house the main content
			root = borderController.getMainLayoutHolder();
		} catch (IOException ex) {
			log.error("Could not load undecorated border", ex);
		}

		// find the registered top pane windows
		ServiceLoader<TopPane> loader = ServiceLoader.load(TopPane.class);
		Collection<TopPane> topPanes = new ArrayList<>();
		try {
			Iterator<TopPane> dictionaries = loader.iterator();
			while (dictionaries.hasNext()) {
				TopPane d = dictionaries.next();
				log.info("Found toppane {}", d.getWindowID());
				topPanes.add(d);
			}
		} catch (ServiceConfigurationError serviceError) {
			log.error("Service load error when loading top panes", serviceError);
			// Returns before initialized is set, so nothing is placed and no content pane is
			// registered.
			return false;
		}

		topPanes.stream().forEach(tp -> {
			// Every top pane gets its back-reference before any of them is opened.
			tp.setMainPane(this);
		});

		sideBarHolder.setVisible(SIDEBAR_VISIBLE_ONSTARTUP);
		sideBarHolder.setManaged(SIDEBAR_VISIBLE_ONSTARTUP);

		// add topPane children to the sideBar
		try {
			// findAny picks only one SIDEBAR pane if several exist. When none exists, get throws
			// NoSuchElementException and the side bar holder stays empty.
			sideBar = topPanes.stream()
	          .filter(s -> s.getPreferredPlacement() == TopPane.WindowPlacement.SIDEBAR).findAny().get();
			sideBarHolder.getChildren().add(sideBar);
			sideBar.paneOpened();
		} catch (NoSuchElementException e) {
			log.debug("No side bar found");
		}

		// access the only (one per application) menu bar in the windowing system
		try {
			menuBar = topPanes.stream()
					  .filter(m -> m.getPreferredPlacement() == TopPane.WindowPlacement.MENUBAR).findAny().get();
			menuBarHolder.getChildren().add(menuBar);
			menuBar.paneOpened();
		} catch (NoSuchElementException e) {
			log.info("No menu bar found");
		}

		BorderPane borderPane = new BorderPane();
		
		sideBarHolder.setMaxHeight(Double.MAX_VALUE);
        // Double.MIN_VALUE is the smallest positive double, so the minimum height is effectively
        // zero.
        sideBarHolder.setMinHeight(Double.MIN_VALUE);
      
        menuBarHolder.setMaxWidth(Double.MAX_VALUE);
        
        contentHolder.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        
        BorderPane.setAlignment(sideBarHolder, Pos.CENTER);
        BorderPane.setAlignment(contentHolder, Pos.CENTER);
        BorderPane.setAlignment(menuBarHolder, Pos.CENTER);
        
        borderPane.setLeft(sideBarHolder);
        borderPane.setCenter(contentHolder);
        borderPane.setTop(menuBarHolder);
        
		// Add the main layout holder to the border
        root.getChildren().add(borderPane);

		// Create the initial undecorated border
		borderController.initBorder(primaryStage);
		
		// Show the undecorated border (for resizing or maximizing the window)
		setBorderVisible(UNDECORATED);
		if(UNDECORATED) {
            // JavaFX allows initStyle only before the stage is first shown, which is why this
            // method must run before show.
            primaryStage.initStyle(StageStyle.TRANSPARENT);
		}
		
		disabledPane.setStyle("-fx-background-color: rgba(100,100,100,0.5);");

		// Only CONTENTPANE panes are collected, and only these can later be reached through
		// requestContentPane.
		for (TopPane tp : topPanes) {
			if(tp.getPreferredPlacement() == TopPane.WindowPlacement.CONTENTPANE) {
				contentPanes.add(tp);
			
				log.info("added content pane {}", tp.getWindowID());
			}
		}
				
		log.debug("Registering task tracker control");
		// This control connects the task tracker to the overlay stack. A task with progress shows
		// the progress bar over a fading grey pane, one without progress gets the bare grey pane,
		// and each enableUi pops one level.
		TaskTracker.getDefault().registerControl(new TaskTracker.TrackingControl() {

			private final AwesomeDalsavexProgressBar progressBar = new AwesomeDalsavexProgressBar();

			public void disableUi(boolean isProgressEnabled, boolean isCancelEnabled) {
				progressBar.setCancelVisible(isCancelEnabled);
				if (isProgressEnabled) {
					disable(progressBar);
				} else {
					disable(true);
				}
			}

			public void enableUi() {
				disable(false);
			}

			public StringProperty statusProperty() {
				return progressBar.statusMessageProperty();
			}

			public DoubleProperty progressProperty() {
				return progressBar.progressProperty();
			}

			public ObjectProperty<EventHandler<ActionEvent>> onCancelProperty() {
				return progressBar.onCancelProperty();
			}

			public StringProperty titleProperty() {
				return progressBar.titleProperty();
			}
		});

		// Installs the global shortcuts now, not only when a printer pane first asks for them.
		ShortcutHandler.getDefault();

		initialized = true;

		return true;
	}
	
	@Override
	public void requestContentPane(String contentPaneName) {

		TopPane toDisplay = null;

		try {
		// The set is searched by exact window ID. An unknown ID is logged and the current content
		// pane stays in place.
		toDisplay = contentPanes.stream()
				   .filter(cp -> cp.getWindowID().equals(contentPaneName))
				   .findFirst().get(); 
		} catch (NoSuchElementException e) {
			log.error("The requested window \"{}\" could not be found", contentPaneName);
		}

		if(null != toDisplay) {

			updateContentPane(toDisplay);
		}
	}

	private void updateContentPane(TopPane toAttach) {
	
		if(null != currentContentPaneAttachment) {
			// Asking for the pane already shown does nothing, so it gets no second paneOpened.
			if(currentContentPaneAttachment.equals(toAttach)) {
				// nothing to be done
				return;
			}
			// The old pane is removed and sent paneClosed before the new one is attached and sent
			// paneOpened.
			contentHolder.getChildren().remove(currentContentPaneAttachment);
			currentContentPaneAttachment.paneClosed();			
		}
		
		currentContentPaneAttachment = toAttach;
				
		assert toAttach != null : "Trying to attach null object to content pane";
		contentHolder.getChildren().add(toAttach);
		toAttach.paneOpened();
	}

	@Override
	public Stage getPrimaryStage() {
		return primaryStage;
	}

	@Override
	public void setBorderVisible(boolean visible) {
		borderController.setBorderVisible(visible);
	}

	public String getName() {
		return "Dalsavex Central Main Pane";
	}

	@Override
	public boolean getUndecorated() {
		return UNDECORATED;
	}

	public void disable(boolean b) {
		disable(b, null);
	}

	public void disable(Node node) {
		disable(true, node);
	}

	/**
	 * Each disable(true) pushes its overlay, which may be null, and each disable(false) pops one.
	 * The grey pane stays until the stack is empty. For example, disable(progressBar) and then
	 * disable(true) give the stack [bar, null]. The first enable pops null and the grey pane
	 * stays; the second pops the bar and removes both. An enable on an empty stack is ignored.
	 */
	private void disable(boolean disabled, Node overlayNode) {
		if (disabled) {
			if (disableOverlays.empty()) {
				this.getChildren().add(disabledPane);
				if (overlayNode != null) {
					// The two-second fade-in from transparent to opaque runs only when the first
					// overlay on the stack carries a node.
					FadeTransition ft = new FadeTransition(new Duration(2000), disabledPane);
					ft.setInterpolator(Interpolator.EASE_IN);
					ft.setAutoReverse(false);
					ft.setFromValue(0); 
					ft.setToValue(1);
					ft.play();
				}
			}

			disableOverlays.push(overlayNode);
			if (overlayNode != null) {
				disabledPane.getChildren().add(overlayNode);
				StackPane.setAlignment(overlayNode, Pos.CENTER);
			}
		} else {
			if (!disableOverlays.empty()) {
				Node previousOverlay = disableOverlays.pop();
				if (previousOverlay != null) {
					disabledPane.getChildren().remove(previousOverlay);
				}
				if (disableOverlays.empty()) {
					this.getChildren().remove(disabledPane);
				}
			}
		}
	}
}
