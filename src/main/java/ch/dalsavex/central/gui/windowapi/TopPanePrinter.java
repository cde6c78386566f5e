/*
 * Abstract TopPane subtype that adds no members of its own.
 */
package ch.dalsavex.central.gui.windowapi;

public abstract class TopPanePrinter extends TopPane {


}
