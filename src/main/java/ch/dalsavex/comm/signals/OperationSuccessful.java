/*
 * Signal that reports whether an operation succeeded as a single boolean.
 */
package ch.dalsavex.comm.signals;

public interface OperationSuccessful extends Signal {
	public boolean getSuccess();
}
