/*
 * A VBox with a title property whose content is loaded from ConfigSection.fxml on the classpath,
 * with this object as root and controller.
 */
package ch.dalsavex.build.configforms.components;

import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

public class ConfigSection extends VBox {

	private final StringProperty title;

	public ConfigSection() {
		// The title starts as an empty string, not null.
		title = new SimpleStringProperty("");

		FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("ch/dalsavex/build/configforms/ConfigSection.fxml"));
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			// Load failures are rethrown unchecked, so callers of the constructor need no
			// IOException handling.
			throw new IllegalStateException("Could not load FXML", e);
		}
	}

	public String getTitle() {
		return title.get();
	}

	public void setTitle(String title) {
		this.title.set(title);
	}

	public StringProperty titleProperty() {
		return title;
	}

}
