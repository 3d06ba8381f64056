/*
 * Declares Kadr, an empty class with no members.
 */
package network.duga

class Kadr
