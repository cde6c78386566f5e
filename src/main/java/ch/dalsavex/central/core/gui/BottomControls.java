/*
 * Builds printer GUI buttons, labels and row or column containers that share a look by adding
 * fixed CSS style class names to each node. Callers create controls through the nested
 * constructors and static factories. Their appearance comes from whichever stylesheet defines
 * these class strings.
 */
package ch.dalsavex.central.core.gui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BottomControls {

	private static final String CONTROL_BTNS_STYLE = "printergui-control-btns";
	private static final String CONTROL_LBL_STYLE = "printergui-control-lbl";
	private static final String CONTROL_UNITS_TXTF_STYLE = "printergui-control-units-txtfield";
	private static final String CONTROL_UNITS_LBL_STYLE = "printergui-control-units-label";
	private static final String CONTROL_UNITS_BOX_STYLE = "printergui-control-units-txtfield-box";
	private static final String CONTROL_CBOX_STYLE = "printergui-control-chbox";

	public static class CButton extends Button {
			public CButton(String s) {
			super(s);
			getStyleClass().add(CONTROL_BTNS_STYLE);
		}
	}
	/**
	 * Icon-only button whose text goes into a tooltip. A resource name without a leading slash
	 * resolves relative to the package of the runtime class, which matters if this class is
	 * subclassed.
	 */
	public static class CButtonIcon extends Button {
		public CButtonIcon(String tooltip, String iconRessourceName) {

			ImageView imageView = new ImageView(
					new Image(getClass().getResourceAsStream(iconRessourceName)));

			// The image is scaled to an 18 by 18 box, so icons of any source size line up with the
			// other controls.
			imageView.setFitHeight(18);
			imageView.setFitWidth(18);

			this.setTooltip(new Tooltip(tooltip));

			this.setGraphic(imageView);
			getStyleClass().add(CONTROL_BTNS_STYLE);
		}

	}
	public static class CLabel extends Label {
		public CLabel(String s) {
			super(s);
			getStyleClass().add(CONTROL_LBL_STYLE);
		}
	}
	/**
	 * Only the title gets the shared label style; the comment label gets its own class.
	 */
	public static class CCLabel extends HBox {
		public CCLabel(String s, String c) {
			final Label titleLabel = new Label(s);

			final Label commentLabel = new Label(c);
			titleLabel.getStyleClass().add(CONTROL_LBL_STYLE);
			commentLabel.getStyleClass().add("printergui-controlcomment-lbl");
			this.getChildren().addAll(titleLabel,commentLabel);
		}
	}
	/**
	 * Adds style classes to the caller's own text field and units label as a side effect, then
	 * wraps them in one row.
	 */
	public static HBox newUnitsTxtF(TextField tf, Label units) {
		tf.getStyleClass().add(CONTROL_UNITS_TXTF_STYLE);
		units.getStyleClass().add(CONTROL_UNITS_LBL_STYLE);
		HBox hb = new HBox(tf, units);
		hb.getStyleClass().add(CONTROL_UNITS_BOX_STYLE);
		return hb;
	}
	public static HBox newCBox(Node... nodes) {
		HBox hb = new HBox(nodes);
		hb.getStyleClass().add(CONTROL_CBOX_STYLE);
		return hb;
	}

	/**
	 * Unlike newCBox, this adds no style class. The 25-pixel left margin is stored as an HBox
	 * constraint, so it applies only when the box is placed inside an HBox.
	 */
	public static VBox newCVBox(Node... nodes) {
		VBox hb = new VBox(nodes);
		HBox.setMargin(hb, new Insets(0, 0, 0, 25));

		return hb;
	}
}
