/*
 * A three-argument counterpart of Function that maps three values to one result.
 */
package ch.dalsavex.central.framework.threading;

@FunctionalInterface
public interface TriFunction<T, U, V, R> {
    R apply(T t, U u, V v);
}
