/*
 * Declares DugaZagruzchik, a class with only an empty companion object.
 */
package network.duga

class DugaZagruzchik {

    companion object
}
