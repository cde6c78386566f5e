/*
 * Cleanup hook run at exit; a false result is logged.
 */
package ch.dalsavex.central.framework;

public interface SystemExitAction {
  public boolean exitAction();
}
