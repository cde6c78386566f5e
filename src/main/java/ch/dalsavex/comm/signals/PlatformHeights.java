/*
 * Signal with the absolute position, the maximum and a position-known flag for both the printer
 * platform and the powder platform.
 */
package ch.dalsavex.comm.signals;

public interface PlatformHeights extends Signal {
    public int getPrinterPlatformPositionAbs();
    
    public int getPrinterPlatformMax();
    
    public boolean isPrinterPlatformPositionKnown();
    
    public int getPowderPlatformPositionAbs();
    
    public int getPowderPlatformMax();
    
    public boolean isPowderPlatformPositionKnown();
}
