package ch.dalsavex.central.framework;

/**
 * Startup hook that signals failure by returning false or throwing.
 */
public interface SystemStartupAction {
  /**
   * Method to initiate startup action.
   * 
   * @return True if performed successfully, else false
   * @throws SystemStartupException if the startup action fails
   */
  public boolean startUpAction() throws SystemStartupException;
}
