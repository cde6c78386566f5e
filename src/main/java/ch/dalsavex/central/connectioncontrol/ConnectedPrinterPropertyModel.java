/*
 * Declares a JavaFX-facing view of one ConnectedPrinter for the GUI. An implementation is given
 * its printer through managePrinter. It then exposes connection state, general state, print
 * progress, temperatures, warm-up countdown and current layer as read-only properties, with errors
 * and warnings as observable sets of integer codes. The poll methods each take an on/off flag for
 * one group of these values.
 */
package ch.dalsavex.central.connectioncontrol;

import ch.dalsavex.comm.ConnectedPrinter;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.collections.ObservableSet;

/**
 * Connected printer wrapper class with JavaFX properties, for easier use in
 * the GUI.
 * 
 */
public interface ConnectedPrinterPropertyModel {
    
    public void managePrinter(final ConnectedPrinter connectedPrinter);
    public ConnectedPrinter getConnectedPrinter();

    public ReadOnlyBooleanProperty connectedProperty();
    public ReadOnlyIntegerProperty generalPrinterStateProperty();
    public ReadOnlyIntegerProperty printProgressPercentageProperty();

    public void disconnect();

    public void quikRequestPrinterState();
    /**
     * Takes a raw integer state code, the same type that generalPrinterStateProperty reports.
     */
    public void forceSetPrinterState(int state);
    public ObservableSet<Integer> getErrors();
    public ObservableSet<Integer> getWarnings();
    public ReadOnlyDoubleProperty chamberTemperatureProperty();
    public ReadOnlyDoubleProperty surfaceTemperatureProperty();
    public ReadOnlyIntegerProperty warmupcountdownProperty();
    public ReadOnlyIntegerProperty printCurrentLayerProperty();
    public void pollProgress(boolean poll);
    public void pollWarmupCountdown(boolean poll);
    public void pollGeneralPrinterState(boolean poll);
}
