/*
 * Holds an IPv4 route; addressString prints each byte unsigned, so 0xFF shows as 255.
 */
package evrevel.sstp

class IPv4Route(val address: ByteArray, val prefix: Int) {
    val addressString: String
        get() = address.joinToString(".") { it.toUByte().toString() }
}
