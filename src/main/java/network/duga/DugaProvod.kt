/*
 * Declares an empty interface with no members of its own.
 */
package network.duga

interface DugaProvod
