/*
 * Turns nine injected panes around a holder pane into drag handles that resize an undecorated
 * JavaFX stage. initBorder must run before any drag: it stores the stage and installs, for each
 * handle, a cursor change on hover, a press handler that snapshots the stage bounds and mouse
 * position, and a drag handler that computes new bounds from that snapshot. Width and height are
 * clamped to minWidth and minHeight. setBorderVisible and setBorderWidth show or hide the handles
 * by setting their preferred thickness to the border size or to zero.
 */
package ch.dalsavex.central.gui.base.windowsystem;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class FXMLBorderController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Pane sBorder;

    @FXML
    private Pane seBorder;

    @FXML
    private Pane nBorder;

    @FXML
    private StackPane wBorder;

    @FXML
    private StackPane eBorder;

    @FXML
    private Pane neBorder;

    @FXML
    private StackPane mainLayoutHolder;

    @FXML
    private Pane nwBorder;

    @FXML
    private Pane swBorder;

    @FXML
    private BorderPane rootNode;
    
    private Stage stage;
    /**
     * Static, so a value set through setBorderWidth is shared by every instance of this
     * controller; 5 is the thickness used until then.
     */
    private static double  border=5;

    // Offset during the movement of the mouse.
    private double oldStageX;
    private double oldStageY;
    private double oldScreenX;
    private double oldScreenY;
    private double oldStageWidth;
    private double oldStageHeight;
    /**
     * Records the last value passed to setBorderVisible, so that setBorderWidth can reapply the
     * new thickness only when the handles are shown.
     */
    private boolean visible = false;
    /**
     * Lower limits for drag resizing; the drag handlers read them on each event, so a setter call
     * takes effect from the next drag.
     */
    private double minHeight = 500;
    private double minWidth = 990;

    @FXML
    void initialize() {
        // These assertions run only when the JVM has assertions enabled; otherwise a missing fx:id
        // shows up later as a NullPointerException in initBorder or setBorderVisible.
        assert sBorder != null : "fx:id=\"sBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert seBorder != null : "fx:id=\"seBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert nBorder != null : "fx:id=\"nBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert wBorder != null : "fx:id=\"wBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert eBorder != null : "fx:id=\"eBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert neBorder != null : "fx:id=\"neBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert mainLayoutHolder != null : "fx:id=\"mainLayoutHolder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert nwBorder != null : "fx:id=\"nwBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert swBorder != null : "fx:id=\"swBorder\" was not injected: check your FXML file 'FXMLBorder.fxml'.";
        assert rootNode != null : "fx:id=\"rootNode\" was not injected: check your FXML file 'FXMLBorder.fxml'.";


    }
    
    /**
     * Exposes the injected holder pane; nothing in this controller adds children to it.
     */
    public StackPane getMainLayoutHolder() {
		return mainLayoutHolder;
	}

	/**
	 * Must be called once the stage has a scene, because the hover handlers set the cursor on
	 * stage.getScene(). Until this runs, setBorderVisible only stores its flag.
	 */
	public  void initBorder(Stage primaryStage) {
        // Initialize the borders to create window resizing

        stage = primaryStage;
        
        // Top left border.
        nwBorder.setOnMouseEntered(event -> {
            // The cursor is set on the whole scene and reset to DEFAULT on exit, so it changes
            // only while the pointer is over this handle.
            stage.getScene().setCursor(Cursor.NW_RESIZE);
            event.consume();
        });

        nwBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        // Each handle gets its own BorderEventHandler, but all of them write the same snapshot
        // fields of this controller.
        nwBorder.setOnMousePressed(new BorderEventHandler());
        nwBorder.setOnMouseDragged(event -> {
        	// Offsets are taken from the press snapshot, not the previous event, so rounding
        	// cannot build up. Example: old width 1200, press at screen x 100, mouse now at 150,
        	// so width = max(990, 1200 - 50) = 1150 and x moves 50 right.
        	stage.setWidth(Math.max(minWidth, oldStageWidth - (event.getScreenX() - oldScreenX)));
        	// The left edge moves only while the width is above the minimum. When the width is
        	// clamped, x keeps the value from the last unclamped event, which stops the window
        	// from sliding.
        	if(stage.getWidth()!=minWidth)   stage.setX(oldStageX + (event.getScreenX() - oldScreenX));
        	stage.setHeight(Math.max(minHeight, oldStageHeight - (event.getScreenY() - oldScreenY)));
        	if(stage.getHeight()!=minHeight)stage.setY(oldStageY + (event.getScreenY() - oldScreenY));
        	
        	event.consume();
        	
        });
      //the upper border.
        nBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.N_RESIZE);
            event.consume();
        });
        nBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        nBorder.setOnMousePressed(new BorderEventHandler());
        nBorder.setOnMouseDragged(event -> {
        	// Dragging upward gives a negative delta, so the height grows. Example: old height
        	// 800, mouse moves 30 up, height becomes 830 and y moves 30 up.
        	stage.setHeight(Math.max(minHeight, oldStageHeight - (event.getScreenY() - oldScreenY)));
        	// JavaFX 21 on GTK resizes only when width and height are both set (JDK-8344372).
        	stage.setWidth(stage.getWidth());
        	if(stage.getHeight()!=minHeight)stage.setY(oldStageY + (event.getScreenY() - oldScreenY));
        	
        	event.consume();
        	
        });

       // Top corner right border.
        neBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.NE_RESIZE);
            event.consume();
        });
        neBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        neBorder.setOnMousePressed(new BorderEventHandler());
        neBorder.setOnMouseDragged(event -> {
        	// This corner grows rightward from a fixed left edge, so x is never changed. Only the
        	// top edge needs moving, and only while the height is above minHeight.
        	stage.setWidth(Math.max(minWidth, oldStageWidth + (event.getScreenX() - oldScreenX)));
        	stage.setHeight(Math.max(minHeight, oldStageHeight - (event.getScreenY() - oldScreenY)));
        	if(stage.getHeight()!=minHeight) stage.setY(oldStageY + (event.getScreenY() - oldScreenY));
        	event.consume();
        });

        // Border on the right.
        eBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.E_RESIZE);
            event.consume();
        });
        eBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        eBorder.setOnMousePressed(new BorderEventHandler());
        eBorder.setOnMouseDragged(event -> {
        	// Dragging right adds the delta to the snapshot width, and the left edge stays put.
        	stage.setWidth(Math.max(minWidth, oldStageWidth + (event.getScreenX() - oldScreenX)));
        	// JavaFX 21 on GTK resizes only when width and height are both set (JDK-8344372).
        	stage.setHeight(stage.getHeight());
        	event.consume();
        });

        // Bottom right corner border.
        seBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.SE_RESIZE);
            event.consume();
        });
        seBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        seBorder.setOnMousePressed(new BorderEventHandler());
        seBorder.setOnMouseDragged(event -> {
        	// This corner's edges both grow away from the stage origin, so neither x nor y
        	// changes.
        	stage.setWidth(Math.max(minWidth, oldStageWidth + (event.getScreenX() - oldScreenX)));
        	stage.setHeight(Math.max(minHeight, oldStageHeight + (event.getScreenY() - oldScreenY)));
            event.consume();
        });

        // Bottom border.
        sBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.S_RESIZE);
            event.consume();
        });
        sBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        sBorder.setOnMousePressed(new BorderEventHandler());
        sBorder.setOnMouseDragged(event -> {
        	// Dragging down adds to the snapshot height; y is never touched because the top edge
        	// stays fixed.
        	stage.setHeight(Math.max(minHeight, oldStageHeight + (event.getScreenY() - oldScreenY)));
        	// JavaFX 21 on GTK resizes only when width and height are both set (JDK-8344372).
        	stage.setWidth(stage.getWidth());
            event.consume();
        });


        // Border bottom left corner.
        swBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.SW_RESIZE);
            event.consume();
        });
        swBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        swBorder.setOnMousePressed(new BorderEventHandler());
        swBorder.setOnMouseDragged(event -> {
        	// Height grows downward as for the bottom handle. Width grows leftward as for the
        	// top-left handle, so only x needs moving.
        	stage.setHeight(Math.max(minHeight, oldStageHeight + (event.getScreenY() - oldScreenY)));
        	stage.setWidth(Math.max(minWidth, oldStageWidth - (event.getScreenX() - oldScreenX)));
            if(stage.getWidth()!=minWidth) stage.setX(oldStageX + (event.getScreenX() - oldScreenX));
        	event.consume();
        });

        // Left border.
        wBorder.setOnMouseEntered(event -> {
            stage.getScene().setCursor(Cursor.W_RESIZE);
            event.consume();
        });
        wBorder.setOnMouseExited(event -> {
            stage.getScene().setCursor(Cursor.DEFAULT);
            event.consume();
        });
        wBorder.setOnMousePressed(new BorderEventHandler());
        wBorder.setOnMouseDragged(event -> {
	        	// As with the top-left handle, a 40-pixel drag left from a 1200 width gives 1240
	        	// and moves x 40 left.
	        	stage.setWidth(Math.max(minWidth, oldStageWidth - (event.getScreenX() - oldScreenX)));
	        	// JavaFX 21 on GTK resizes only when width and height are both set (JDK-8344372).
	        	stage.setHeight(stage.getHeight());
	            if(stage.getWidth()!=minWidth) stage.setX(oldStageX + (event.getScreenX() - oldScreenX));
            event.consume();
        });
    }

    /**
     * Sets the size of the border.
     * @param width the width to set.
     */
    public void setBorderWidth(double width) {

        // Sets the static field, so the new thickness applies to every instance the next time it
        // shows its handles.
        border = width;
        //If the border is displayed, show it again to apply the new size of the border.

        if (visible) {
            // If the handles are hidden, nothing is resized here; the new thickness is used the
            // next time setBorderVisible(true) is called.
            setBorderVisible(true);
        }
    }

    
    public void setMinSizingWidh(double minSizingWidth) {

        // Affects only drag resizing done by these handles; the stage's own minimum size is not
        // set here.
        minWidth = minSizingWidth;

    }


    public void setMinSizingHeight(double minSizingHeight) {

        minHeight = minSizingHeight;

    }
    
    /**
     * Sets the style of the border.
     * @param style The style of the border.
     */
    public void setBorderStyle(String style) {

        // Applies the same inline CSS to every handle, corners included, replacing any inline
        // style they had.
        nwBorder.setStyle(style);
        nBorder.setStyle(style);
        nBorder.setStyle(style);
        neBorder.setStyle(style);
        eBorder.setStyle(style);
        seBorder.setStyle(style);
        sBorder.setStyle(style);
        swBorder.setStyle(style);
        wBorder.setStyle(style);

    }

    /**
     * Displays or hides the borders.
     *
     * @param visible <b>true</b> to display the borders <b>false</b> to hide them.
     */
    public void setBorderVisible(boolean visible) {

        // The flag is stored even when no stage is set yet, but the sizes are applied only once
        // initBorder has run.
        this.visible = visible;
        if (null != stage) {
            if (visible) {

                // Corner handles get both dimensions. Edge handles get only their thickness across
                // the edge, and the layout stretches them along it.
                nwBorder.setPrefHeight(border);
                nwBorder.setPrefWidth(border);
                nBorder.setPrefHeight(border);
                neBorder.setPrefHeight(border);
                neBorder.setPrefWidth(border);
                eBorder.setPrefWidth(border);
                seBorder.setPrefHeight(border);
                seBorder.setPrefWidth(border);
                sBorder.setPrefHeight(border);
                swBorder.setPrefHeight(border);
                swBorder.setPrefWidth(border);
                wBorder.setPrefWidth(border);
            } else {
                // Zero thickness hides the handles, so they cannot be hovered or dragged.
                nwBorder.setPrefHeight(0);
                nwBorder.setPrefWidth(0);
                nBorder.setPrefHeight(0);
                neBorder.setPrefHeight(0);
                neBorder.setPrefWidth(0);
                eBorder.setPrefWidth(0);
                seBorder.setPrefHeight(0);
                seBorder.setPrefWidth(0);
                sBorder.setPrefHeight(0);
                swBorder.setPrefHeight(0);
                swBorder.setPrefWidth(0);
                wBorder.setPrefWidth(0);
            }
        }


    }

    // Remembers the stage bounds and mouse position when a resize drag starts.
    private class BorderEventHandler implements EventHandler<MouseEvent> {



        /**
         * Runs on mouse press on any handle and stores the stage position, size and screen
         * coordinates of the press. The drag handlers measure every movement against these values,
         * so a drag without a prior press would use stale numbers from the previous drag.
         */
        @Override
        public void handle(MouseEvent event) {
            oldStageX = stage.getX();
            oldStageY = stage.getY();
            oldScreenX = event.getScreenX();
            oldScreenY = event.getScreenY();
            oldStageWidth = stage.getWidth();
            oldStageHeight = stage.getHeight();

        }
    }
}
