/*
 * Shows application messages in a label that fades in and then out. Each new value of the message
 * property becomes the label text and starts a transition that runs a fade-in followed by a
 * fade-out. The label starts fully transparent and is transparent again after each run.
 */
package ch.dalsavex.central.gui.base.menubar;

import ch.dalsavex.central.framework.AppNotification;

import javafx.animation.FadeTransition;
import javafx.animation.SequentialTransition;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class NoficiationLabel
{
    private boolean labelBound;
    private Label label;

    private final FadeTransition fadeOut;
    private final SequentialTransition transition;
    private final FadeTransition fadeIn;

    public NoficiationLabel()
    {
        this.labelBound = false;
        this.label = new Label("");

        // hide for staring animation
        label.setOpacity(0);

        // The fade-in goes from 0.9 to 1.0 over 2 s, so the text appears almost at once and
        // brightens slightly; the fade-out then takes another 2 s to reach 0, about 4 s in all.
        fadeIn = new FadeTransition(Duration.millis(2000), label);
        fadeIn.setFromValue(0.9);
        fadeIn.setToValue(1.0);

        fadeOut = new FadeTransition(Duration.millis(2000), label);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);

        transition = new SequentialTransition();
        transition.getChildren().addAll(
            fadeIn,
            fadeOut
        );
    }

    public Label getNode()
    {
        // The listener is attached only on the first call, so later calls do not add duplicate
        // handlers.
        if ( !labelBound )
        {
            AppNotification.messageProperty().addListener((observable, oldValue, newValue) -> {
                    label.setText(newValue);
                    // play() has no effect on an animation that is already running, so a message
                    // that arrives mid-fade changes the text but does not restart the timing.
                    transition.play();
            });
            labelBound = true;
        }

        return label;
    }
}
