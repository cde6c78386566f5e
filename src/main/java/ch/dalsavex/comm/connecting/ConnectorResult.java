/*
 * Holds the outcome of one connection attempt: an optional info text plus either a connected
 * printer or a connector exception. The constructor used decides which fields are filled, and
 * there are no setters.
 */
package ch.dalsavex.comm.connecting;

import ch.dalsavex.comm.ConnectedPrinter;

public class ConnectorResult {

	/**
	 * A field not passed to the constructor stays null, and no constructor sets both the exception
	 * and the printer.
	 */
	private String info;

	private ConnectorException connectorException;

	private ConnectedPrinter connectedPrinter;

	public ConnectorResult(String info, ConnectorException connectorException) {
		this.info = info;
		this.connectorException = connectorException;
	}

	public ConnectorResult(ConnectorException connectorException) {
		this.connectorException = connectorException;
	}

	public ConnectorResult(ConnectedPrinter connectedPrinter) {
		this.connectedPrinter = connectedPrinter;
	}

	public ConnectorResult(String info, ConnectedPrinter connectedPrinter) {
		this.info = info;
		this.connectedPrinter = connectedPrinter;
	}

	/**
	 * Info-only result, where both the exception and the printer are null.
	 */
	public ConnectorResult(String info) {
		this.info = info;
	}

	public String getInfo() {
		return info;
	}

	public ConnectorException getConnectorException() {
		return connectorException;
	}

	public ConnectedPrinter getConnectedPrinter() {
		return connectedPrinter;
	}
}
