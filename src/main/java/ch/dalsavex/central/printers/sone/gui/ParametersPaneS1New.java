/*
 * Sub-content pane titled "2. Parameters New". Its open and close hooks do nothing, so it adds no
 * behavior of its own beyond the title.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.central.gui.windowapi.tools.SubContentPane;

public class ParametersPaneS1New extends SubContentPane {

    private static final String TITLE = "2. Parameters New";

    @Override
    public void paneOpened() {

    }

    @Override
    public void paneClosed() {

    }

    @Override
    public String getTitle() {
        return TITLE;
    }

}
