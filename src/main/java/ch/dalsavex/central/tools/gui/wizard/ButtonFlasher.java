/*
 * Briefly tints a button red by layering a red rectangle the size of the button over its normal
 * rendering and fading that layer in and out. A Timeline drives the layer's opacity, and when it
 * finishes the button's previous effect is restored.
 */
package ch.dalsavex.central.tools.gui.wizard;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.control.Button;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.ColorInput;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public final class ButtonFlasher {
    public void flashButtonRed(final Button button) {

        // The button's size is read at call time, so a button not yet laid out (width and height
        // 0) gets an empty red rectangle and shows no flash.
        final Blend flashBlend = createBlend(createColorInput(button));
        final Timeline animationTimeline = createTimeline(flashBlend);
        // The current effect is captured before the blend is installed, so the finish handler puts
        // back whatever was there, including null.
        final Effect oldEffect = button.getEffect();
        animationTimeline.setOnFinished(e -> {
            button.setEffect(oldEffect);
        });

        button.setEffect(flashBlend);

        animationTimeline.play();

    }

    private Timeline createTimeline(final Blend flashBlend) {
        final Timeline timeline = new Timeline();
        timeline.setCycleCount(1);
        timeline.setAutoReverse(false);
        // With no key frame at time zero, the timeline starts from the blend's current opacity of
        // 0, rises to 1 by 100 ms, then falls back to 0 by 600 ms.
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.millis(100), new KeyValue(flashBlend.opacityProperty(), 1)),
                new KeyFrame(Duration.millis(600), new KeyValue(flashBlend.opacityProperty(), 0))
        );
        return timeline;
    }

    private Blend createBlend(
            final ColorInput colorInput) {
        // The top input is the red colour input, drawn with SRC_OVER over the bottom input. The
        // bottom is a default ColorAdjust, which passes the button's own rendering through
        // unchanged. The blend's opacity scales only the top input.
        final Blend newBlend = new Blend(
                BlendMode.SRC_OVER,
                new ColorAdjust(),
                colorInput);
        newBlend.setOpacity(0);
        return newBlend;
    }

    private ColorInput createColorInput(final Button button) {
        return new ColorInput(
                0,
                0,
                button.getWidth(),
                button.getHeight(),
                Color.RED);
    }
}
