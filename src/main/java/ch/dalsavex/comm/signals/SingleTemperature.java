/*
 * Signal that carries one temperature reading as a double.
 */
package ch.dalsavex.comm.signals;

public interface SingleTemperature extends Signal {
	public double getTemperature();
}
