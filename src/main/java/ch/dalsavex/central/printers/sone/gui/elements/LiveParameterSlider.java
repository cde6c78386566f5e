/*
 * Lays out a slider followed by a name label, a bold live readout of its value to one decimal
 * place, and a unit label; callers read, write or observe the value through the slider's own
 * property.
 */
package ch.dalsavex.central.printers.sone.gui.elements;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

public class LiveParameterSlider extends HBox
{
	private final Slider slider;

	/**
	 * Shared by every instance; gives each slider a 5-pixel left margin.
	 */
	private final static Insets sliderInsets = new Insets( 0, 0, 0, 5 );

	public LiveParameterSlider( final double initialValue, final double min, final double max, final String name, final String unitText )
	{
		// Defaults to a block increment of 1.0 and a preferred width of 350.
		this( initialValue, min, max, name, unitText, 1.0d, 350.0d );
	}

	public LiveParameterSlider( final double initialValue, final double min, final double max, final String name, final String unitText, final double blockIncrement, final double prefwidth )
	{
		this.slider = new Slider( min, max, initialValue );
		this.slider.setBlockIncrement( blockIncrement );
		this.slider.setPrefWidth( prefwidth );
		HBox.setMargin( this.slider, sliderInsets );
		final Label valueLabel = new Label();
		// The binding updates the readout on every slider change, e.g. 12.345 shows as "12.3".
		valueLabel.textProperty().bind( this.slider.valueProperty().asString( "%.1f" ) );
		valueLabel.setStyle( "-fx-font-weight:bold;" );
		// Child order fixes the left-to-right layout.
		this.getChildren().addAll( this.slider, new Label( name ), valueLabel, new Label( unitText ) );
	}

	/**
	 * Exposes the slider's own property, so listeners and bindings see drag changes directly.
	 */
	public DoubleProperty valueProperty()
	{
		return this.slider.valueProperty();
	}

	public double getValue()
	{
		return this.slider.valueProperty().getValue();
	}

	public void setValue( final double value )
	{
		this.slider.valueProperty().set( value );
	}
}
