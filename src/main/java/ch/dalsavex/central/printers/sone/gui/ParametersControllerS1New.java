/*
 * FXML controller that receives an injected custom config form and runs an empty initialize hook.
 */
package ch.dalsavex.central.printers.sone.gui;

import ch.dalsavex.build.configforms.customform.CustomConfigForm;

import javafx.fxml.FXML;

public class ParametersControllerS1New {

    @FXML private CustomConfigForm customConfigForm;


    @FXML
    public void initialize() {

    }
}
