/*
 * Declares the empty marker interface DugaRasskaz in network.duga.
 */
package network.duga

interface DugaRasskaz
