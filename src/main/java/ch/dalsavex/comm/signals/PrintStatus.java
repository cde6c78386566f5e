/*
 * Read-only signal with a printing flag, current layer, elapsed time and percentage complete.
 */
package ch.dalsavex.comm.signals;

public interface PrintStatus extends Signal {
    public boolean isPrinting();
    
    public int getCurrentLayer();
    
    public int getElapsedTime();
    
    public int getPercentageComplete();
}
