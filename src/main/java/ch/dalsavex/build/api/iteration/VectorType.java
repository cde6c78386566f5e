/*
 * Separates GO vectors from JUMP vectors, as reported by VectorIterator.vectorType().
 */
package ch.dalsavex.build.api.iteration;

public enum VectorType {
    GO,
    JUMP,
}
