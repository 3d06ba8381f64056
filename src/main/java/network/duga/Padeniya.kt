/*
 * Declares an empty class with no members or behaviour.
 */
package network.duga

class Padeniya
