/*
 * Wraps the menu bar in a top pane. The constructor loads the FXML layout and its controller from
 * the classpath root, applies the matching stylesheet and adds the loaded tree as a child of the
 * pane. The pane reports a fixed name and ID and asks to be placed in the menu bar slot; opening
 * and closing it are only logged.
 */
package ch.dalsavex.central.gui.base.menubar;

import ch.dalsavex.central.gui.windowapi.TopPane;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuBarTopPane extends TopPane {
    private static final Logger log = LoggerFactory.getLogger(TopPane.class);

    private static final String WINDOWNAME = "Menu Bar";
    private static final String WINDOWID = "ch.dalsavex.alice.menubar.MenuBarTopPane";

    private FXMLMenuBarController controller;


    //
    // Constructor
    //

    public MenuBarTopPane()
    {
        // If loading fails with IOException, the error is logged and the pane stays empty, with
        // the controller left null.
        try
        {
            FXMLLoader fxmlLoader = new FXMLLoader();
            URL location = MenuBarTopPane.class.getResource("/FXMLMenuBar.fxml");

            // The loader opens and closes the location itself, and relative references in the
            // FXML resolve against it.
            fxmlLoader.setLocation(location);
            // load() builds the node tree and, for a controller declared in the FXML, injects its
            // fx:id fields and calls its initialize, so the menus are discovered at this point.
            Parent parent = fxmlLoader.load();
            controller = fxmlLoader.getController();
            // The stylesheet is added on the loaded root, so its rules apply to the whole menu bar
            // tree.
            parent.getStylesheets().add(MenuBarTopPane.class.getResource("/FXMLMenuBar.css").toExternalForm());

            getChildren().add(parent);

        }
        catch (IOException ex)
        {
            log.error("Could not load menu bar FXML", ex);
        }
    }

    @Override
    public void paneOpened()
    {
        log.info("Menubar opened");
    }

    @Override
    public void paneClosed()
    {
        log.info("Menubar closed");
    }

    public String getWindowName()
    {
        return WINDOWNAME;
    }

    @Override
    public String getWindowID()
    {
        return WINDOWID;
    }

    @Override
    public WindowPlacement getPreferredPlacement()
    {
        return WindowPlacement.MENUBAR;
    }

}
