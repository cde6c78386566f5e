package ch.dalsavex.central.printers.kit.gui;

import ch.dalsavex.build.api.config.BuildProcessorConfig;
import ch.dalsavex.comm.PrintJob;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * Static holder for the current preparing job, printing job and print config. Only this package
 * can write them; other code gets read-only observable views.
 */
public final class CurrentPrintJobKit
{

  private CurrentPrintJobKit()
  {
    // Blocks instantiation, even through reflection.
    throw new AssertionError();
  }

  /**
   * Starts as null and stays null until the first non-null set.
   */
  private static final ReadOnlyObjectWrapper<PrintJob> currentPreparingPrintJobProperty = new ReadOnlyObjectWrapper();

  private static final ReadOnlyObjectWrapper<PrintJob> currentPrintingPrintJobProperty = new ReadOnlyObjectWrapper();

  private static final ReadOnlyObjectWrapper<BuildProcessorConfig> currentPrintConfig = new ReadOnlyObjectWrapper();

  /**
   * Null values are ignored.
   *
   * @param pjob to set
   */
  static void setCurrentPreparingPrintJob(PrintJob pjob)
  {
    // A null argument is ignored, so once set, the value can never be cleared back to null here.
    // Listeners only ever see non-null new values.
    if (null != pjob)
    {
      currentPreparingPrintJobProperty.set(pjob);
    }
  }

  /**
   *
   * @return the property
   */
  public static ReadOnlyObjectProperty<PrintJob> currentPreparingPrintJobProperty()
  {
    return currentPreparingPrintJobProperty.getReadOnlyProperty();
  }

  /**
   * Get a PreparingPrintJob
   *
   * @return the PrintJob
   */
  public static PrintJob getCurrentPreparingPrintJob()
  {
    return currentPreparingPrintJobProperty.get();
  }

  /**
   * Null values are ignored.
   *
   * @param pjob to set.
   */
  static void setCurrentPrintingPrintJob(PrintJob pjob)
  {
    if (null != pjob)
    {
      currentPrintingPrintJobProperty.set(pjob);
    }
  }

  /**
   *
   * @return printJob property
   */
  public static ReadOnlyObjectProperty<PrintJob> currentPrintingPrintJobProperty()
  {
    return currentPrintingPrintJobProperty.getReadOnlyProperty();
  }

  /**
   *
   * @return PrintJob
   */
  public static PrintJob getCurrentPrintingPrintJob()
  {
    return currentPrintingPrintJobProperty.get();
  }

  /**
   *
   * @return the PrintConfig as ReadOnlyObjectProperty
   */
  public static ReadOnlyObjectProperty<BuildProcessorConfig> currentPrintConfigProperty()
  {
    return currentPrintConfig.getReadOnlyProperty();
  }

  /**
   * Null values are ignored.
   *
   * @param config to set
   */
  static void setCurrentPrintConfig(BuildProcessorConfig config)
  {
    if (null != config)
    {
      currentPrintConfig.set(config);
    }
  }

}
