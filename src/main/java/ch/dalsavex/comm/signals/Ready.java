/*
 * Signal that carries one boolean readiness flag, read through isReady.
 */
package ch.dalsavex.comm.signals;

public interface Ready extends Signal {
	public boolean isReady();
}
