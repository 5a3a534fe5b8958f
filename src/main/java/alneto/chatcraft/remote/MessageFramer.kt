package alneto.chatcraft.remote

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Reassembles the message stream from decrypted TLS plaintext: a 4-byte
 * big-endian length prefix, with messages capped at 1 MiB by default. Feed
 * TLS plaintext via [feed]; complete message payloads come back as byte arrays.
 */
class MessageFramer(private val maxMessageBytes: Int = MAX_MESSAGE_BYTES) {
    private val buffer = ByteArrayOutputStream()

    /** Append stream bytes and return every complete message payload now available. */
    fun feed(bytes: ByteArray): List<ByteArray> {
        buffer.write(bytes)
        val out = mutableListOf<ByteArray>()
        // Leftover bytes from earlier calls are at the front, so a prefix split across reads is
        // joined here.
        val data = buffer.toByteArray()
        var offset = 0
        while (data.size - offset >= 4) {
            val len = ByteBuffer.wrap(data, offset, 4).int
            // A negative or oversize prefix fails before its body arrives, and messages already
            // parsed in this call are lost.
            if (len < 0 || len > maxMessageBytes) {
                throw ProtocolViolation("message of $len bytes exceeds the limit")
            }
            // On a partial body, stop and keep the prefix for the next feed. A prefix of 5 needs 9
            // bytes in total.
            if (data.size - offset - 4 < len) break
            out.add(data.copyOfRange(offset + 4, offset + 4 + len))
            offset += 4 + len
        }
        buffer.reset()
        // Keep only the unconsumed tail, e.g. 3 bytes of the next prefix.
        if (offset < data.size) buffer.write(data, offset, data.size - offset)
        return out
    }

    companion object {
        const val MAX_MESSAGE_BYTES = 1_048_576

        /** Prefix a payload with its 4-byte big-endian length. */
        fun frame(message: ByteArray): ByteArray {
            // This always checks the default cap, not an instance's maxMessageBytes.
            require(message.size <= MAX_MESSAGE_BYTES) { "message too large" }
            return ByteBuffer.allocate(4 + message.size).putInt(message.size).put(message).array()
        }
    }
}
