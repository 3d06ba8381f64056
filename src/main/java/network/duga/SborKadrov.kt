/*
 * Declares an empty class SborKadrov with no fields or methods.
 */
package network.duga

class SborKadrov {

}
