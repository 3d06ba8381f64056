/*
 * Declares an exception type with no members beyond those of Exception.
 */
package network.duga

class DugaBeda : Exception()
