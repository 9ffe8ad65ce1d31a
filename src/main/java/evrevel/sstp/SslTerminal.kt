package evrevel.sstp

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * The TLS stream of one SSTP session: HTTP while it starts, then whole SSTP packets.
 */
class SslTerminal(input: InputStream, private val output: OutputStream) {
    private val input = DataInputStream(input.buffered())

    @Synchronized
    fun send(buffer: ByteBuffer) {
        output.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        output.flush()
    }

    fun sendText(text: String) = send(ByteBuffer.wrap(text.toByteArray()))

    /** Reads the HTTP reply's header up to its blank line and returns its status line. */
    fun receiveHttpHeader(): String {
        val header = StringBuilder()
        while (!header.endsWith("\r\n\r\n")) header.append(input.readUnsignedByte().toChar())
        return header.lineSequence().first()
    }

    /** Reads one SSTP packet, header included; the length is the low 12 bits of bytes 2-3. */
    fun receive(): ByteArray {
        val packet = ByteArray(4)
        input.readFully(packet)
        val length = ((packet[2].toInt() and 0x0F) shl 8) or (packet[3].toInt() and 0xFF)
        return packet + ByteArray(maxOf(length - 4, 0)).also { input.readFully(it) }
    }
}
