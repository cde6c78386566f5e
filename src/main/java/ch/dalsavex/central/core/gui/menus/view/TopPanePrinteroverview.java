/*
 * Builds the printer-model chooser pane: a centred grid with a prompt line, two icon buttons and
 * two text buttons, where each pair asks the main pane to show one model's content pane. Each icon
 * swaps between an active and an inactive image on hover. Its text button shares those hover
 * handlers and lends the icon its click handler, so both parts of a pair act alike. While the pane
 * is open, a listener on the connected-printer list jumps to the matching model pane when a
 * printer is added; paneOpened and paneClosed attach and detach it, and a flag stops it being
 * attached twice.
 */
package ch.dalsavex.central.core.gui.menus.view;

import ch.dalsavex.central.connectioncontrol.ConnectionControl;
import ch.dalsavex.central.gui.windowapi.MainPane;
import ch.dalsavex.central.gui.windowapi.ShowDialog;
import ch.dalsavex.central.gui.windowapi.TopPane;
import ch.dalsavex.comm.ConnectedPrinter;

import java.util.Arrays;
import java.util.HashSet;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopPanePrinteroverview extends TopPane {

    private static final Logger log = LoggerFactory.getLogger(TopPanePrinteroverview.class);

    private static final String WINDOWNAME = "Printer Overview";
    private static final String WINDOWID = "ch.dalsavex.central.gui.printeroverview";

    private static final int S1_ICO_HEIGHT = 198;
    private static final int S1_ICO_WIDTH = 177;

    private static final int KIT_ICO_HEIGHT = 175;
    private static final int KIT_ICO_WIDTH = 143;

    private static final String S1_ACTIVE_IMAGE_URL = "/s1_ico_activated.png";
    private static final String S1_INACTIVE_IMAGE_URL = "/s1_ico_deactivated.png";

    private static final String KIT_ACTIVE_IMAGE_URL = "/kit_ico_activated.png";
    private static final String KIT_INACTIVE_IMAGE_URL = "/kit_ico_deactivated.png";

    /**
     * Runs on each change to the connected-printer list. Only the first change batch is read,
     * through a single next() call, and only its first added printer is used; removals do nothing.
     * Model numbers 5, 7, 8 and 9 open the S1 content pane, 2 and 4 open the Kit pane, and any
     * other number requests no pane. For example, a printer with model number 8 leads to the S1
     * request.
     */
    private final ListChangeListener<ConnectedPrinter> connectedPrinterListener
            = (ListChangeListener.Change<? extends ConnectedPrinter> c) -> {
        if (c.next() && c.getAddedSize() > 0) {
            // new ConnectedPrinter
            ConnectedPrinter cp = c.getAddedSubList().iterator().next();

            MainPane mainPane = MainPane.getDefault();
            // A null main pane is treated as an error: a dialog is shown and logged, and no pane
            // is requested.
            if (mainPane == null) {
                ShowDialog.showAndLogError(
                        0,
                        "Main pane not found in lookup",
                        null,
                        true);
            } else {
                if (new HashSet<>(Arrays.asList(
                        5, 7, 8, 9)).contains(cp.getSpec().getModelNumber())) {
                    mainPane.requestContentPane("ch.dalsavex.central.printers.s1.gui");
                }

                // This is a separate check rather than an else, so it is the two number groups not
                // overlapping that keeps a printer from requesting both panes.
                if (cp.getSpec().getModelNumber() == 2
                        || cp.getSpec().getModelNumber() == 4) {
                    mainPane.requestContentPane("ch.dalsavex.central.printers.kit.gui");
                }
            }
        }
    };

    /**
     * True while the listener is attached, so repeated paneOpened calls don't add it twice and
     * paneClosed only removes it when it is there.
     */
    private boolean connectedPrinterListenerAdded = false;

    public TopPanePrinteroverview() {
        // getResource returns null for a missing stylesheet, and toExternalForm would then throw,
        // so construction fails without it.
        getStylesheets().add(getClass().getResource("/printeroverview.css").toExternalForm());

        getStyleClass().add("toppane-printeroverview");

        // Buttons
        final Button kitBtn = new Button("Dalsavex Kit");
        kitBtn.getStyleClass().add("overviewbutton");
        // This handler is later copied onto the Kit icon button, so it has to be set before that
        // copy is made.
        kitBtn.setOnAction((ActionEvent e) -> {
            MainPane mainPane = MainPane.getDefault();
            if (mainPane == null) {
                ShowDialog.showAndLogError(
                        0,
                        "Main pane not found in lookup",
                        null,
                        true);
            } else {
                mainPane.requestContentPane("ch.dalsavex.central.printers.kit.gui");
            }
        });

        final Button s1Btn = new Button("Dalsavex S1");
        s1Btn.getStyleClass().add("overviewbutton");
        s1Btn.setOnAction((ActionEvent e) -> {
            MainPane mainPane = MainPane.getDefault();
            if (mainPane == null) {
                ShowDialog.showAndLogError(
                        0,
                        "Main pane not found in lookup",
                        null,
                        true);
            } else {
                mainPane.requestContentPane("ch.dalsavex.central.printers.s1.gui");
            }
        });

        // The growing outer rows and columns take up the spare space so the content stays centred,
        // while the inner ones hold the title, the spacers, the icons and the text buttons.
        GridPane gridPane = new GridPane();

        RowConstraints row0 = new RowConstraints();
        row0.setVgrow(Priority.ALWAYS);

        RowConstraints row1 = new RowConstraints();
        row1.setPrefHeight(60);

        RowConstraints row2 = new RowConstraints();
        row2.setPrefHeight(45);

        RowConstraints row3 = new RowConstraints();
        // Sized to the taller icon, max(198, 175) = 198, so both icons fit in this one row.
        row3.setPrefHeight(Math.max(S1_ICO_HEIGHT, KIT_ICO_HEIGHT));

        RowConstraints row4 = new RowConstraints();
        row4.setPrefHeight(15);

        RowConstraints row5 = new RowConstraints();

        RowConstraints row6 = new RowConstraints();
        row6.setVgrow(Priority.ALWAYS);

        gridPane.getRowConstraints().addAll(row0, row1, row2, row3, row4, row5, row6);

        ColumnConstraints col0 = new ColumnConstraints();
        col0.setHgrow(Priority.ALWAYS);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPrefWidth(S1_ICO_WIDTH);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(15);

        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPrefWidth(KIT_ICO_WIDTH);

        ColumnConstraints col4 = new ColumnConstraints();
        col4.setHgrow(Priority.ALWAYS);

        gridPane.getColumnConstraints().addAll(col0, col1, col2, col3, col4);

        Region mintBar = new Region();
        mintBar.setPrefWidth(15);
        mintBar.setStyle("-fx-background-color: #50E3C2;");

        final Text infoText = new Text("Choose a model to start preparing your print");
        HBox.setMargin(infoText, new Insets(5, 5, 5, 10));

        // title
        HBox titleHBox = new HBox(mintBar, infoText);
        titleHBox.setAlignment(Pos.CENTER_LEFT);
        titleHBox.setStyle("-fx-background-color: #F5F6FA;");

        ImageButton s1ImageButton = new ImageButton(S1_ACTIVE_IMAGE_URL, S1_INACTIVE_IMAGE_URL);
        s1ImageButton.setPrefSize(S1_ICO_WIDTH, S1_ICO_HEIGHT);

        // Reuses the icon's hover handlers, so pointing at the label lights the icon too; they can
        // only be read after the ImageButton constructor has installed them.
        s1Btn.setOnMouseEntered(s1ImageButton.getOnMouseEntered());
        s1Btn.setOnMouseExited(s1ImageButton.getOnMouseExited());

        s1ImageButton.setOnAction(s1Btn.getOnAction());

        ImageButton kitImageButton = new ImageButton(KIT_ACTIVE_IMAGE_URL, KIT_INACTIVE_IMAGE_URL);
        kitImageButton.setPrefSize(KIT_ICO_WIDTH, KIT_ICO_HEIGHT);

        kitBtn.setOnMouseEntered(kitImageButton.getOnMouseEntered());
        kitBtn.setOnMouseExited(kitImageButton.getOnMouseExited());

        kitImageButton.setOnAction(kitBtn.getOnAction());

        // The Kit icon is 175 high in the 198-high row, so bottom alignment lines its lower edge
        // up with the S1 icon's.
        GridPane.setValignment(kitImageButton, VPos.BOTTOM);
        GridPane.setHalignment(s1Btn, HPos.CENTER);
        GridPane.setHalignment(kitBtn, HPos.CENTER);

        // The title spans columns 1 to 3, across both icons and the gap between them.
        gridPane.add(titleHBox, 1, 1, 3, 1);
        gridPane.add(s1ImageButton, 1, 3);
        gridPane.add(kitImageButton, 3, 3);
        gridPane.add(s1Btn, 1, 5);
        gridPane.add(kitBtn, 3, 5);

        getChildren().add(gridPane);
    }

    @Override
    public void paneOpened() {
        log.trace("Overview pane opened");

        if (!connectedPrinterListenerAdded) {
            // Because the listener is only attached here, printer connections only switch panes
            // while this overview is open.
            ConnectionControl.getConnectedPrinters().addListener(connectedPrinterListener);
            connectedPrinterListenerAdded = true;
        }
    }

    @Override
    public void paneClosed() {
        log.info("Overview pane closed");

        if (connectedPrinterListenerAdded) {
            ConnectionControl.getConnectedPrinters().removeListener(connectedPrinterListener);
            connectedPrinterListenerAdded = false;
        }
    }

    @Override
    public String getWindowName() {
        return WINDOWNAME;
    }

    @Override
    public String getWindowID() {
        // The View menu's Choose Model item requests this same ID, and that is how it opens this
        // pane.
        return WINDOWID;
    }

    @Override
    public WindowPlacement getPreferredPlacement() {
        return WindowPlacement.CONTENTPANE;
    }

    /**
     * Button whose graphic is one of two preloaded images, switched on mouse enter and exit.
     */
    private class ImageButton extends Button {

        private final String STYLE_ACTIVE = "-fx-background-color: transparent;"
                + " -fx-padding: 0 0 0 0;";
        private final String STYLE_INACTIVE = "-fx-background-color: transparent;"
                + " -fx-padding: 0 0 0 0;";

        private final ImageView activeImageView;
        private final ImageView inactiveImageView;

        private boolean isActive;

        public ImageButton(String activeImageUrl, String inactiveImageUrl) {
            this.activeImageView
                    = new ImageView(new Image(getClass().getResourceAsStream(activeImageUrl)));
            this.inactiveImageView
                    = new ImageView(new Image(getClass().getResourceAsStream(inactiveImageUrl)));

            // Starting true lets the setInactiveStyle call below pass its guard and install the
            // inactive image; starting false would leave the button without a graphic until the
            // first hover.
            this.isActive = true;

            setInactiveStyle();

            setOnMouseEntered((MouseEvent e) -> setActiveStyle());
            setOnMouseExited((MouseEvent e) -> setInactiveStyle());
        }

        public final void setActiveStyle() {
            if (!isActive) {
                setGraphic(activeImageView);
                setStyle(STYLE_ACTIVE);
                isActive = true;
            }
        }

        public final void setInactiveStyle() {
            if (isActive) {
                setGraphic(inactiveImageView);
                setStyle(STYLE_INACTIVE);
                isActive = false;
            }
        }
    }
}
