package ch.dalsavex.central.framework;

/**
 * Same signature as SystemStartupAction but a separate type, so implementors pick one.
 */
public interface SystemStartupActionPostGUILaunch {
  /**
   * Method to initiate startup action.
   * 
   * @return True if performed successfully, else false
   * @throws SystemStartupException if the startup action fails
   */
  public boolean startUpAction() throws SystemStartupException;
}
