/*
 * Shows an information dialog describing an available update, built from XML. UpdateInfo.load
 * unmarshals the stream with JAXB into an UpdateInfo holding segments, each with bullet points.
 * The constructor styles the dialog, sets its header and title from that data, and fills the
 * content through the layout methods. Segments are stacked in a scroll pane. Each bullet point
 * becomes a bullet glyph beside a text flow, with an optional "more..." link that opens in the
 * system browser. The checkbox is added only when showAgain is true, and dontShowAgain reads it.
 */
package ch.dalsavex.central.core.updating;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class UpdateInfoAlert extends Alert {

	/**
	 * Root XML element; JAXB fills the package-private annotated fields, and elements absent from
	 * the XML leave null or the initializer value.
	 */
	@XmlRootElement
	public static class UpdateInfo {
		@XmlElement
		String newversion;
		
		@XmlElement
		String windowTitle;
		
		@XmlElement
		String header;

		@XmlElement
		URI learnmoreUrl;
		
		/**
		 * Expects a segments element that wraps repeated segment elements.
		 */
		@XmlElementWrapper(name = "segments")
		@XmlElement(name="segment")
		List<Segment> segments = new ArrayList<>();
		
		/**
		 * Defaults to false, so the checkbox stays hidden unless the XML sets it.
		 */
		@XmlElement
		boolean showAgain = false;

		public static UpdateInfo load(InputStream inputStream) {
			try {
				// A new JAXBContext is built on every call.
				JAXBContext jaxbContext = JAXBContext.newInstance(UpdateInfo.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				UpdateInfo updateInfo = (UpdateInfo) jaxbUnmarshaller.unmarshal(inputStream);
				return updateInfo;
			}
			catch (JAXBException e) {
				e.printStackTrace();
				// JAXB failures are printed and rethrown unchecked, so callers need no
				// checked-exception handling.
				throw new RuntimeException();
			}
		}

		public static class Segment {
			/**
			 * CollapsedStringAdapter trims the text and collapses whitespace runs to single
			 * spaces, so indented multi-line XML text becomes one line.
			 */
			@XmlElement
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			String title;

			@XmlElementWrapper(name = "bulletpoints")
			@XmlElement(name="bulletpoint")
			List<BulletPoint> bulletPoints = new ArrayList<>();
		}

		public static class BulletPoint {
			@XmlElement
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			String title;
			
			@XmlElement
			@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
			String description;
			
			@XmlElement(nillable = true)
			URI url;
		}

	}

	final private CheckBox noShowAgainCBox = new CheckBox("Don't show this again");

	/**
	 * Stays false when showAgain kept the checkbox out of the dialog, since it is then never shown
	 * or selected.
	 */
	synchronized boolean dontShowAgain() {
		return noShowAgainCBox.isSelected();
	}

	/**
	 * See {@link Alert} super class, and {@link UpdateInfo}
	 */
	UpdateInfoAlert(UpdateInfo updateInfo, ButtonType...buttonTypes) {
		// The content text is empty because the constructor replaces the content with a custom
		// node.
		super(Alert.AlertType.INFORMATION, "", buttonTypes);

		final DialogPane dialogPane = getDialogPane();
		dialogPane.getStylesheets().addAll("root.css", "updateInfoStyle.css");

		Node content = layoutDialogContent(updateInfo);
		getDialogPane().setContent(content);

		setHeaderText(updateInfo.header);
		setTitle(updateInfo.windowTitle);

		// The Alert's window is cast to Stage so the window icon can be added.
		final Stage stage = (Stage)getDialogPane().getScene().getWindow();
		stage.getIcons().add(new Image("stec-small-white-20x20.png"));
	}

	private GridPane layoutDialogContent(UpdateInfo updateInfo) {
		GridPane content = new GridPane();

		VBox segmentsVbox = new VBox();
		segmentsVbox.getStyleClass().add("segmentsVbox");
		for (UpdateInfo.Segment segment : updateInfo.segments) {
			segmentsVbox.getChildren().add(layout(segment));
		}
		
		ScrollPane scrollPane = new ScrollPane(segmentsVbox);
		// Fitting to width keeps the text flows within the viewport so they wrap instead of
		// needing horizontal scrolling.
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFitToWidth(true);
		
		// The scroll pane takes row 0 and grows in both directions; the optional checkbox sits
		// below it in row 1.
		content.add(scrollPane, 0, 0);
		
		GridPane.setVgrow(scrollPane, Priority.ALWAYS);
		GridPane.setHgrow(scrollPane, Priority.ALWAYS);

		if (updateInfo.showAgain) {
			content.add(noShowAgainCBox, 0, 1);
		}

		return content;
	}

	private static Node layout(UpdateInfo.Segment segment) {
		Text titleTxt = new Text(segment.title);
		titleTxt.getStyleClass().add("segment-title");
		VBox segmentVBox = new VBox(titleTxt);
		segmentVBox.getStyleClass().add("segment");

		for (UpdateInfo.BulletPoint bp : segment.bulletPoints) {
			segmentVBox.getChildren().add(layout(bp));
		}
		return segmentVBox;
	}

	private static Node layout(UpdateInfo.BulletPoint bp) {
		Text title = new Text(bp.title);
		// Adds the separator only when a description follows, e.g. title "Fix" with description
		// "crash" renders "Fix - crash".
		if( bp.description!=null && !bp.description.isEmpty())
			title.setText(title.getText()+" - ");
		title.getStyleClass().add("bulletpoint-title");

		Text description = new Text(bp.description);

		Hyperlink more = null;
		// A URL whose path is empty gets no link.
		if (bp.url != null && !bp.url.getPath().isEmpty()) {
			more = new Hyperlink("more...");
			more.setOnAction((ActionEvent ev) -> openHyperLink(bp.url));
		}

		TextFlow flow = new TextFlow(title, description);
		if(more!=null)
			flow.getChildren().add(more);
			
		// Keeping the bullet in its own Text beside the flow keeps wrapped lines indented past the
		// bullet.
		HBox pointBox = new HBox(new Text("\u2022 "), flow);
		pointBox.getStyleClass().add("bulletpoint");
		return pointBox;
	}

	private static void openHyperLink(URI address) {
		try {
			Desktop.getDesktop().browse(address);
		}
		catch (IOException ex) {
			// A browse failure is only printed, and the dialog stays open.
			ex.printStackTrace();
		}
	}

}
