/*
 * Declares an empty abstract base type with no members of its own.
 */
package network.duga;

public abstract class DugaBase {
}
