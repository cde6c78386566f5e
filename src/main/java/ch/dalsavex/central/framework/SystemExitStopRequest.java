/*
 * Veto hook shown to the user before exit, with callbacks per answer.
 */
package ch.dalsavex.central.framework;

public interface SystemExitStopRequest {

  public String getMessage();

  public boolean userForceExitAllowed();

  public void onForceExit();

  public void onNotExit();
}
