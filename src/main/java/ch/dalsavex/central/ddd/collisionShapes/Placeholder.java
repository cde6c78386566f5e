/*
 * Declares an empty package-private final class with no members.
 */
package ch.dalsavex.central.ddd.collisionShapes;

final class Placeholder {
}
