package ch.dalsavex.comm;

public interface Printer {

	/**
	 * Model data for this printer, including the CommObjectFactory that builds its commands.
	 */
	public PrinterSpec getSpec();

	/**
	 * Sets this printer as a connected printer with the given serial. The serial was sent by the printer in
	 * a {@link ch.dalsavex.comm.signals.StartupCompleted} if this information is not presented the serial
	 * parameter will be null. The printer is not allowed alter the array after calling that method.
	 * 
	 * @param serial
	 *            the serial to use, can be null
	 * @return this instance as {@link ch.dalsavex.comm.ConnectedPrinter}
	 */
	public ConnectedPrinter setConnected(byte[] serial);

}
