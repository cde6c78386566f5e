package ch.dalsavex.central.core.errorcodes;

import ch.dalsavex.central.gui.windowapi.error.ErrorDescription;

import lombok.Getter;

/**
 * An entry of {@code /errorDescriptions_ORIG.json}, filled by Gson.
 */
@Getter
public class ErrorDescriptionCentral implements ErrorDescription {

    private int errorCode;
    private String title;
    private String description;
    private String instructions;
}
