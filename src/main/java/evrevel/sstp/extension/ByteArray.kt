/*
 * Parses hex text two characters per byte: "0aff" gives 10 and -1.
 */
package evrevel.sstp.extension

fun String.toHexByteArray(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
