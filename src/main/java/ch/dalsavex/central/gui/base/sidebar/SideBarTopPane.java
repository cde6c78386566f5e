/*
 * Side bar window that loads its layout from FXMLSideBar.fxml and reports SIDEBAR as its preferred
 * placement, so CentralMainPane places it in the side bar holder and opens it. Opening and closing
 * are only logged.
 */
package ch.dalsavex.central.gui.base.sidebar;

import ch.dalsavex.central.gui.windowapi.TopPane;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideBarTopPane extends TopPane {
	private static final Logger log = LoggerFactory.getLogger(SideBarTopPane.class);

	private static final String WINDOWNAME = "SideBarSimple";
	private static final String WINDOWID = "ch.dalsavex.alice.sidebar.SideBarTopPane";

	public Parent rootBox = null;
	
	
	public SideBarTopPane() {
		
		try {
			// The path is resolved relative to this class's package. If loading fails, the error
			// is logged, rootBox stays null and the pane stays empty; the constructor does not
			// throw.
			rootBox = FXMLLoader.load(getClass().getResource("FXMLSideBar.fxml"));
			getChildren().add(rootBox);			
		} catch (IOException e) {
			log.error("Failed to load sidebar FXML", e);
		}		
	}
	
	@Override
	public void paneOpened() {
		log.info("Sidebar opened");
	}

	@Override
	public void paneClosed() {
		log.info("Sidebar closed");
	}

	public String getWindowName() {
		return WINDOWNAME;
	}

	@Override
	public String getWindowID() {
		return WINDOWID;
	}

	@Override
	public WindowPlacement getPreferredPlacement() {
		return TopPane.WindowPlacement.SIDEBAR;
	}	

}
