/*
 * Mutable status signal holding a status message, a printing flag and the name of the print.
 */
package ch.dalsavex.comm.signals;

public interface Status extends Signal {
	public String getStatusMessage();
	public void setStatusMessage(String statusMessage);
	public boolean isPrinting();
	public void setPrinting(boolean printing);
	public void setPrintName(String printName);
	public String getPrintName();
}
