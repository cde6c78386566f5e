/*
 * Builds the application's top bar. During FXML loading it fills the menu bar with menus and menu
 * items found through ServiceLoader, keeps only the items meant for the current operating system,
 * and takes the title text from configuration. When the main pane is undecorated, the title area
 * and its buttons replace native window decoration: pressing and dragging moves the primary stage,
 * the buttons close, maximize and minimize it, and releasing the mouse can snap the window to
 * maximized or restore it. toggleMaximized and conditionalWindowSnapping share the maximized flag
 * and the saved window bounds. setTopPane hands the owning pane to the loaded menus.
 */
package ch.dalsavex.central.gui.base.menubar;

import ch.dalsavex.central.framework.ConfigManager;
import ch.dalsavex.central.gui.windowapi.MainMenu;
import ch.dalsavex.central.gui.windowapi.MainMenuItem;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.tools.file.OsFileTools;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXMLMenuBarController
{
    private static final Logger log = LoggerFactory.getLogger(FXMLMenuBarController.class);

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    @FXML // fx:id="btnSystemExit"
    private Button btnSystemExit;

    @FXML // fx:id="titlePane"
    private StackPane titlePane;

    @FXML // fx:id="mainMenu"
    private MenuBar mainMenu;

    @FXML // fx:id="titleLabel"
    private Label titleLabel;

    @FXML // fx:id="progressHolder"
    private StackPane progressHolder;

    @FXML // fx:id="logo"
    private ImageView logo;

    @FXML // fx:id="btnMaximize"
    private Button btnMaximize;

    @FXML // fx:id="btnMinimize"
    private Button btnMinimize;

    @FXML
    private StackPane notificationHolder;

    /**
     * Filled in initialize and null before then, so setTopPane does nothing until FXML loading has
     * run.
     */
    private Collection<MainMenu> mainMenus = null;

    /**
     * True while the stage fills a screen's visual bounds through toggleMaximized; it decides
     * whether the next toggle restores the window or maximizes it.
     */
    private boolean maximized = false;
    /**
     * Stage position and size saved on maximize and reused on restore; a mouse release while
     * maximized replaces it with a rectangle centered under the cursor.
     */
    private Rectangle2D backupWindowBounds = null;
    /**
     * Cursor position inside the scene at mouse press, kept so that dragging moves the stage
     * without the grabbed point jumping away from the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    /**
     * A mouse release at a screen Y of 2 pixels or less counts as a drop on the top edge.
     */
    private static final int SNAPPINGTOLERANCE = 2;
    private MainPane mainPane;


    // JavaFX Initialization
    @FXML
    void initialize()
    {
        assert btnSystemExit != null : "fx:id=\"btnSystemExit\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert titlePane != null : "fx:id=\"titlePane\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert mainMenu != null : "fx:id=\"mainMenu\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert titleLabel != null : "fx:id=\"titleLabel\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert progressHolder != null : "fx:id=\"progressHolder\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert logo != null : "fx:id=\"logo\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert btnMaximize != null : "fx:id=\"btnMaximize\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert btnMinimize != null : "fx:id=\"btnMinimize\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        assert notificationHolder != null : "fx:id=\"notificationHolder\" was not injected: check your FXML file 'FXMLMenuBar.fxml'.";
        
        // progress indicator
        progressHolder.getChildren().add(new MenuProgress().getNode());

        // notification label
        notificationHolder.getChildren().add(new NoficiationLabel().getNode());

        // main menu
        mainMenu.getMenus().clear();


          // Main menus

        mainMenus = new ArrayList<>();
        // A faulty provider ends the iteration with ServiceConfigurationError; menus loaded before
        // it are kept and the rest are skipped.
        try{
            ServiceLoader<MainMenu> serviceLoader = ServiceLoader.load(MainMenu.class);
            Iterator<MainMenu> it = serviceLoader.iterator();
            while(it.hasNext()){
                mainMenus.add(it.next());
            }
        } catch(ServiceConfigurationError e) {
            log.error("Couldn't load a menu", e);
        }

          // Main menu Items
        Collection<MainMenuItem> mainMenuItemsLookup = new ArrayList<>();
        try{
            ServiceLoader<MainMenuItem> serviceLoader = ServiceLoader.load(MainMenuItem.class);
            Iterator<MainMenuItem> it = serviceLoader.iterator();
            while(it.hasNext()){
                mainMenuItemsLookup.add(it.next());
            }
        } catch(ServiceConfigurationError e) {
            log.error("Couldn't load a menu", e);
        }

        if(mainMenuItemsLookup != null){

            // Main Menu Items ...

            List<MainMenuItem> mainMenuItems = new ArrayList<>();
            mainMenuItemsLookup.forEach( m -> {
                if (isForThisSystem(m)) {
                    mainMenuItems.add(m);
                }
            });

            // Groups items by the ID of their target menu; items whose ID matches no loaded menu
            // are never attached anywhere.
            Map<String, List<MainMenuItem>> mainMenuItemsMap = mainMenuItems.stream().collect(Collectors.groupingBy(MainMenuItem::getTargetMainMenuID));

            mainMenus.stream().forEach(mm -> {
                List<MainMenuItem> menuItems = mainMenuItemsMap.get(mm.getMenuID());
                if(null != menuItems){
                    // Lower order priority comes first, and the stream sort is stable, so equal
                    // priorities keep discovery order. For example, priorities 20, 10, 10 give the
                    // two 10s in the order they were loaded, then the 20.
                    menuItems.stream().sorted((a, b) -> {return Integer.compare(a.getOrderPriority(), b.getOrderPriority());}).forEach(mi -> {
                        mm.getItems().add(mi.getMenuItem());        
                    });            
                }
            });

            // The menus themselves are ordered by the same ascending priority before they go into
            // the bar.
            mainMenus.stream().sorted((a, b) -> {return Integer.compare(a.getOrderPriority(), b.getOrderPriority());}).forEach(m -> {
                mainMenu.getMenus().add(m);
            });
        }


        // title label
        String title = "Dalsavex Central";
        try
        {
            // A configured title replaces the default; a missing key raises
            // NoSuchElementException, which is swallowed so the default stays.
            title = ConfigManager.getConfig().getString("window.title");
            // A configured title that lacks the required name is logged as an error and replaced
            // with a warning text.
            if ( !title.contains("Dalsavex") )
            {
                log.error("Title indicates unauthorized Software");
                title = "unauthorized software - contact Dalsavex";
            }
        }
        catch ( NoSuchElementException ex ){}

        titleLabel.setText(title);


        // bind the top pane stuff
        mainPane = MainPane.getDefault();

        // The custom window controls are wired only when a main pane exists and its stage is
        // undecorated; otherwise the else branch hides them.
        if ( (null != mainPane) && mainPane.getUndecorated() )
        {
            btnSystemExit.setOnAction(e -> {
                e.consume();
                Stage stage = MainPane.getDefault().getPrimaryStage();
                // Firing a close request instead of closing directly lets the stage's
                // close-request handlers run, as they would for a native close button.
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            });
    
            btnMaximize.setOnAction(e -> {
                toggleMaximized();
                e.consume();
            });
    
            btnMinimize.setOnAction(e -> {
                mainPane.getPrimaryStage().setIconified(true);
                e.consume();
            });
    
            // this is necessary to decorate the window ...
            titlePane.setOnMousePressed(e -> {
                // Example: a press at scene (50, 10) followed by a drag to screen (400, 300) puts
                // the stage at (350, 290), so the grabbed point stays under the cursor.
                xOffset = e.getSceneX();
                yOffset = e.getSceneY();
                e.consume();
            });
    
            titlePane.setOnMouseDragged(e -> {
                mainPane.getPrimaryStage().setX(e.getScreenX() - xOffset);
                mainPane.getPrimaryStage().setY(e.getScreenY() - yOffset);
                e.consume();
            });
    
            titlePane.setOnMouseReleased(e -> {
                conditionalWindowSnapping(e);
                e.consume();
            });
        }
        else
        {
            // if it's not undecorated, we want to remove the top decoration stuff ..
            btnSystemExit.setVisible(false); btnSystemExit.setManaged(false);
            btnMaximize.setVisible(false); btnMaximize.setManaged(false);
            btnMinimize.setVisible(false); btnMinimize.setManaged(false);
            logo.setVisible(false); logo.setManaged(false);
            titleLabel.setVisible(false); titleLabel.setManaged(false);
        }
    }


    /**
     * Switches the primary stage between the saved bounds and the full visual bounds of the screen
     * under its top-left corner; the maximize button and conditionalWindowSnapping both call it.
     */
    public void toggleMaximized()
    {
        Screen screen;
        // A negative stage Y (window pushed above the top of the screen) is clamped to 0 so that
        // the probe point can fall inside a screen.
        double yt = mainPane.getPrimaryStage().getY();
        try
        {
            // Picks the screen that contains a 1x1 probe at the stage's top-left corner; if no
            // screen contains it, the list is empty and get(0) throws.
            screen = Screen.getScreensForRectangle(
                mainPane.getPrimaryStage().getX(),
                (yt<0) ? 0 : yt,
                1,1)
                .get(0);
        }
        catch (IndexOutOfBoundsException e)
        {
            // Fallback: the screen whose bounds end highest, meaning the one with the smallest
            // maxY.
            screen = Screen.getScreens()
                        .sorted((s1,s2) -> {return Double.compare(s1.getBounds().getMaxY(), s2.getBounds().getMaxY());})
                        .get(0);
        }

        if ( maximized )
        {
            maximized = false;
            // Restoring without saved bounds only clears the flag and leaves the stage's size and
            // position unchanged.
            if ( backupWindowBounds != null )
            {
                mainPane.getPrimaryStage().setX(backupWindowBounds.getMinX());
                mainPane.getPrimaryStage().setY(backupWindowBounds.getMinY());

                mainPane.getPrimaryStage().setWidth(backupWindowBounds.getWidth());
                mainPane.getPrimaryStage().setHeight(backupWindowBounds.getHeight());
            }
        }
        else
        {
            // The current bounds are saved before they are overwritten, so the next toggle can
            // restore them.
            maximized = true;

            // backup values
            backupWindowBounds = new Rectangle2D(
                    mainPane.getPrimaryStage().getX(),
                    mainPane.getPrimaryStage().getY(),
                    mainPane.getPrimaryStage().getWidth(),
                    mainPane.getPrimaryStage().getHeight()
            );

            // set new
            mainPane.getPrimaryStage().setX(screen.getVisualBounds().getMinX());
            // Visual bounds leave out areas such as task bars, so the stage fills only the usable
            // part of the screen.
            mainPane.getPrimaryStage().setY(screen.getVisualBounds().getMinY());

            mainPane.getPrimaryStage().setWidth(screen.getVisualBounds().getWidth());
            mainPane.getPrimaryStage().setHeight(screen.getVisualBounds().getHeight());
        }

        // The pane border is hidden while maximized and shown again after a restore.
        mainPane.setBorderVisible(!maximized);
    }

    /**
     * Runs on every mouse release over the title area and decides whether to restore the window,
     * maximize it, or leave it as it is.
     */
    private void conditionalWindowSnapping(MouseEvent e)
    {
        // Any release while maximized restores the window, including a plain click on the title
        // area. Example: with a saved width of 800, a release at screen (1000, 5) gives a restore
        // rectangle at x 600, y 5, so the window comes back centered under the cursor.
        if ( maximized )
        {
            // if maximized, drop out to moving mode
            backupWindowBounds = new Rectangle2D(
                    e.getScreenX() - backupWindowBounds.getWidth() / 2,
                    e.getScreenY(),
                    backupWindowBounds.getWidth(),
                    backupWindowBounds.getHeight()
            );
            // toggleMaximized sees the maximized flag set and applies the rectangle just built.
            toggleMaximized();
        }
        else if ( e.getScreenY() <= SNAPPINGTOLERANCE )
        {
            // A release at screen Y 2 maximizes the window; a release at Y 3 or lower on the
            // screen changes nothing.
            if ( !maximized )
            {
                // snap to maximum
                toggleMaximized();
            }
            else
            {
                // check all screens
                Screen screen;
                double x = mainPane.getPrimaryStage().getX();
                double yt = mainPane.getPrimaryStage().getY();
                double y = (yt<0) ? 0 : yt;
                try
                {
                    screen = Screen.getScreensForRectangle(x, y, 1,1)
                                .get(0);
                }
                catch (IndexOutOfBoundsException ex)
                {
                    screen = Screen.getScreens()
                                .sorted((s1,s2) -> {
                                    return Double.compare(s1.getBounds().getMaxY(),
                                            s2.getBounds().getMaxY());
                                })
                                .get(0);
                }

                // set window to full screen
                mainPane.getPrimaryStage().setX(screen.getVisualBounds().getMinX());
                mainPane.getPrimaryStage().setY(screen.getVisualBounds().getMinY());

                mainPane.getPrimaryStage().setWidth(screen.getVisualBounds().getWidth());
                mainPane.getPrimaryStage().setWidth(screen.getVisualBounds().getHeight());
            }
        }
    }

    public void setTopPane(MenuBarTopPane topPane)
    {
        // Before initialize has run there are no menus, so nothing is passed on.
        if (null != mainMenus){
            for(MainMenu mainMenu : mainMenus){
                mainMenu.setParentTopPane(topPane);
            }
        }
    }

    /**
     * An item is shown only on the operating systems it is made for; on an unknown one, always.
     */
    static boolean isForThisSystem(MainMenuItem item) {
        switch (OsFileTools.getOperatingSystemType()) {
            case Windows:
                return item.forWindows();
            case MacOS:
                return item.forOSX();
            case Linux:
                return item.forLinux();
            default:
                return true;
        }
    }
}
