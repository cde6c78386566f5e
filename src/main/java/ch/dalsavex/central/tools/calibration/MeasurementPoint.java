/*
 * Holds one calibration point: a fixed grid position x/y and adjustable DAC coordinates dacX/dacY.
 * All four are JavaFX properties, so they can be bound or observed.
 */
package ch.dalsavex.central.tools.calibration;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleIntegerProperty;

public class MeasurementPoint {
	private final ReadOnlyIntegerProperty x;
	private final ReadOnlyIntegerProperty y;
	private final IntegerProperty dacX;
	private final IntegerProperty dacY;
	
	public MeasurementPoint(int x, int y, int dacX, int dacY) {
		// Only the read-only view of each wrapper is kept, so nothing can change x or y after
		// construction.
		this.x = new ReadOnlyIntegerWrapper(x).getReadOnlyProperty();
		this.y = new ReadOnlyIntegerWrapper(y).getReadOnlyProperty();
		this.dacX = new SimpleIntegerProperty(dacX);
		this.dacY = new SimpleIntegerProperty(dacY);
	}

	public int getX() {
		return x.get();
	}

	public ReadOnlyIntegerProperty xProperty() {
		return x;
	}

	public int getY() {
		return y.get();
	}

	public ReadOnlyIntegerProperty yProperty() {
		return y;
	}

	public int getDacX() {
		return dacX.get();
	}

	public IntegerProperty dacXProperty() {
		return dacX;
	}

	public void setDacX(int dacX) {
		this.dacX.set(dacX);
	}

	public int getDacY() {
		return dacY.get();
	}

	public IntegerProperty dacYProperty() {
		return dacY;
	}

	public void setDacY(int dacY) {
		this.dacY.set(dacY);
	}
}
