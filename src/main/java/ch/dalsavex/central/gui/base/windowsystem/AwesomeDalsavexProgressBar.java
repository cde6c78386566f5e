package ch.dalsavex.central.gui.base.windowsystem;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Shows the user the progress of a task as well as the ability for the user to cancel the task
 */
public class AwesomeDalsavexProgressBar extends VBox
{
  // The status/title of the progress operation
  private final Text title;
  // The button to cancel the operation
  private final Button cancelButton;
  // The message to display
  private final Text statusMessage;
  // The progress bar
  private final ProgressBar progressBar;
  

  public AwesomeDalsavexProgressBar()
  {
	// 3 is the vertical spacing between the children of this VBox.
	super(3);
    this.title = new Text();
    this.statusMessage = new Text();
    this.cancelButton = new Button("Cancel");
    this.progressBar = new ProgressBar(0);

    statusMessage.setStyle("-fx-fill: #7D7D8A;");
    title.setStyle("-fx-text-fill: #FFFFFF;");
    // A Text node is coloured through its fill, which is set here to near-white.
    title.fillProperty().set(Color.rgb(245, 246, 250));
    cancelButton.getStyleClass().add("printpane-progress-bar-cancel-button");

    // Allow the progress bar to resize to all available space in the parent
    progressBar.setMaxWidth(Double.MAX_VALUE);
    progressBar.getStyleClass().add("printpane-progress-bar");
    // Together with the unbounded max width, this lets the bar fill the StackPane so the status
    // message sits over the whole bar.
    progressBar.setMaxHeight(Double.MAX_VALUE);

    // StackPane layers its children in order, so statusMessage is drawn on top of the progress
    // bar.
    StackPane progessInidcatorPane = new StackPane(progressBar, statusMessage);

    // 2 is the gap between the bar area and the cancel button.
    HBox progressAndButton = new HBox(2, progessInidcatorPane, cancelButton);
    progressAndButton.setAlignment(Pos.CENTER);

    title.setTextAlignment(TextAlignment.LEFT);
    HBox titleHbox = new HBox(title);
    // Indents the title 2 pixels from the left edge.
    HBox.setMargin(title, new Insets(0 /*top*/, 0 /*right*/, 0 /*bottom*/, 2 /*left*/));
    titleHbox.setAlignment(Pos.BOTTOM_LEFT);

    VBox groupV = new VBox(titleHbox, progressAndButton);
    HBox groupH = new HBox(groupV);
    this.getChildren().addAll(groupH);

    groupH.setAlignment(Pos.CENTER);
    groupV.setAlignment(Pos.CENTER);
    this.setAlignment(Pos.CENTER);
    this.setMaxWidth(Double.MAX_VALUE);
  }

  /**
   * Sets if the cancel button is visible or not
   */
  public void setCancelVisible(boolean isVisible)
  {
    // Only visibility changes, so a hidden button still keeps its space in the layout.
    cancelButton.setVisible(isVisible);
  }
  

  /**
   * Returns the title property
   */
  public StringProperty titleProperty()
  {
    // These accessors return the inner controls' own properties, so binding to them updates the
    // display directly.
    return title.textProperty();
  }

  /**
   * Returns the status message property
   */
  public StringProperty statusMessageProperty()
  {
    return statusMessage.textProperty();
  }


  /**
   * Returns the progress property
   */
  public DoubleProperty progressProperty()
  {
    return progressBar.progressProperty();
  }

  /**
   * Returns the onCancel property
   */
  public ObjectProperty<EventHandler<ActionEvent>> onCancelProperty()
  {
    return cancelButton.onActionProperty();
  }
}
