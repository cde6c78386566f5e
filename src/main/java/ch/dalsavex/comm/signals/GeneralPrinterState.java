/*
 * Declares a signal that reports the printer's overall machine state as an int code, along with
 * hash values for its error and warning codes.
 */
package ch.dalsavex.comm.signals;

public interface GeneralPrinterState extends Signal {
    /**
     * Interface fields are implicitly public, static and final, so these thirteen codes are shared
     * constants.
     */
    public int NOT_AVAILABE = 0;
    public int IDLE = 1;
    public int ERROR = 2;
    public int CALIBRATION = 3;
    public int POWDER_PREPARATION = 4;
    public int REGULAR_WARMUP = 5;
    public int PRINTING_CHAMBER_WARMUP = 6;
    public int PRINTING_POWDER_WARMUP = 7;
    public int PRINTING_SINTERING = 8;
    public int PRINTING_COOLDOWN = 9;
    public int MAIN_DOOR_OPENED = 10;
    public int STANDBY = 11;
    public int UNDEFINED_MACHINE_STATE = 12;
    
    public int getGeneralPrinterState();
    
    public int errorCodeHash();
    
    public int warningCodeHash();
}
