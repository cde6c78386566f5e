package ch.dalsavex.central.tools.calibration;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired by the {@link CaptureControl} when the user confirms a point, with the pointer's offset.
 */
public class ContinueEvent extends Event {

    public static final EventType<ContinueEvent> TYPE = new EventType<>(Event.ANY, "CONTINUE");

    private final double deltaX;
    private final double deltaY;

    public ContinueEvent(EventType<? extends Event> eventType, double deltaX, double deltaY) {
        super(eventType);
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }
}
