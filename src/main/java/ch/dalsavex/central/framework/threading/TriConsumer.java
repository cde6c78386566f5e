/*
 * A three-argument counterpart of Consumer that takes three values and returns nothing.
 */
package ch.dalsavex.central.framework.threading;

@FunctionalInterface
public interface TriConsumer<T, U, V> {
    void accept(T t, U u, V v);
}
