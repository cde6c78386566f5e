/*
 * Coordinates application shutdown through two static registries: stop requests, which let
 * components ask the user through the GUI whether to abort exiting, and exit actions, which run
 * during a one-time final cleanup. runPlatformExitStopRequests reports whether any stop request
 * chose not to exit. finalCleanup runs the registered actions, then any SystemExitAction providers
 * found by ServiceLoader, then stops the GUI, the central executor and the single-instance
 * enforcer in that order. The volatile flags let other threads see whether cleanup has started or
 * finished.
 */
package ch.dalsavex.central.framework;

import ch.dalsavex.central.framework.threading.CentralExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemExit {
  private static final Logger log = LoggerFactory.getLogger(SystemExit.class);
  /**
   * Becomes true as soon as finalCleanup gets past its repeat check and is never reset.
   */
  private static volatile boolean systemExiting = false;
  /**
   * Synchronized sets let threads register and unregister concurrently; adding an equal element
   * twice keeps one copy.
   */
  private static final Set<SystemExitAction> exitActions = Collections
      .synchronizedSet(new HashSet<>());
  private static final Set<SystemExitStopRequest> exitStopRequests = Collections
      .synchronizedSet(new HashSet<>());
  private static volatile boolean systemExited = false;
  /**
   * Written by the not-exit callback, which may run on another thread, hence volatile; reset at
   * the start of each run of the stop requests.
   */
  private static volatile boolean stillExitAfterStopExitingRequestRun;

  private SystemExit() {
    throw new AssertionError();
  }

  /**
   * Checks whether any {@link SystemExitStopRequest} is registered.
   * 
   * @return true if at least one stop request is registered else false
   */
  public static boolean platformExitStopRequestsAvailable() {
    return !exitStopRequests.isEmpty();
  }

  /**
   * Runs the registered {@link SystemExitStopRequest}s, asking for confirmation through the GUI.
   * 
   * @param guiHandler The GUI handler to use to show the stop request
   * @return true if the not-exit callback of any stop request was run
   */
  public synchronized static boolean runPlatformExitStopRequests(GUIHandler guiHandler) {
    stillExitAfterStopExitingRequestRun = false;
    for (SystemExitStopRequest exitStop : exitStopRequests) {
      log.info("Handling a systems exit stop request");
      // The semaphore starts with one permit, so acquire only waits if the GUI handler has taken
      // that permit and not yet released it.
      Semaphore block = new Semaphore(1);
      guiHandler.showAndLogConfirmation(exitStop.getMessage(), exitStop::onForceExit, () -> {
        exitStop.onNotExit();
        stillExitAfterStopExitingRequestRun = true;
      }, block);
      try {
        block.acquire();
      } catch (InterruptedException e) {
        log.warn("Shutdown stop request interrupted");
        // Restores the interrupt flag and skips the remaining stop requests, so the result
        // reflects only those handled so far.
        Thread.currentThread().interrupt();
        break;
      }
    }
    return stillExitAfterStopExitingRequestRun;
  }

  static synchronized void finalCleanup(GUIHandler guiHandler) {
    // Second and later calls return at once, because systemExited is only set after a complete
    // run.
    if (true == systemExited) {
      log.warn("Cleanup has already executed once - not exiting");
      return;
    }
    systemExiting = true;
    log.info("Starting System Exit procedure");

    log.info("Executing registered System Exit Actions");
    // Copies the set to an array so actions that add or remove exit operations while running do
    // not disturb the loop; a false result is only logged and the next action still runs.
    for (SystemExitAction ea : exitActions.toArray(new SystemExitAction[0])) {
      if (false == ea.exitAction()) {
        log.warn("Exit action failed - {}", ea.getClass().getName());
      }
    }

    log.info("Executing System Exit Actions found on classpath");
    try {
      // Provider return values are ignored; a configuration error stops the remaining providers,
      // but cleanup still goes on to the GUI.
      ServiceLoader.load(SystemExitAction.class).iterator()
          .forEachRemaining(SystemExitAction::exitAction);
    } catch (ServiceConfigurationError e) {
      log.warn("Could not load systems exit action", e);
    }

    if (null != guiHandler) {
      log.info("Stopping GUI");
      guiHandler.stopGUI();
    } else {
      log.info("No GUI to stop");
    }

    log.info("Schedule shutdown of central executor");
    CentralExecutor.getDefaultExecutor().shutdown();

    log.info("Shutting down Single Instance Enforcer");
    SingleInstanceEnforcer.shutdown();

    log.info("Finished");
    systemExited = true;
  }

  public static void addExitOperation(SystemExitAction exitAction) {
    exitActions.add(exitAction);
  }

  public static void removeExitOperation(SystemExitAction exitAction) {
    exitActions.remove(exitAction);
  }

  public static void addExitStopRequest(SystemExitStopRequest stopRequest) {
    exitStopRequests.add(stopRequest);
  }

  public static void removeExitStopRequest(SystemExitStopRequest stopRequest) {
    exitStopRequests.remove(stopRequest);
  }

  public static boolean isSystemExiting() {
    return systemExiting;
  }

  public static boolean isSystemExited() {
    return systemExited;
  }
}
