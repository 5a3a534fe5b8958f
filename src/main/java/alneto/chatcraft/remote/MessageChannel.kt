package alneto.chatcraft.remote

import javax.net.ssl.SSLEngine

/**
 * Framed message [Msg]s over a TLS channel: encode → frame → encrypt, and the
 * reverse on receive. A [ProtocolViolation] while framing or decoding closes
 * the connection.
 *
 * A throwing handler is isolated per message and its exception is dropped
 * silently; that message is simply lost.
 */
class MessageChannel(
    engine: SSLEngine,
    sendToTransport: (ByteArray) -> Unit,
    private val onMessage: (Msg) -> Unit,
    onOpen: () -> Unit = {},
    onClosed: (Throwable?) -> Unit = {}
) {
    private val framer = MessageFramer()
    private val tls = TlsChannel(engine, sendToTransport, ::onPlaintext, onOpen, onClosed)

    val isClosed: Boolean get() = tls.isClosed
    // This stays false before the handshake completes, even though the channel is not closed.
    val isOpen: Boolean get() = tls.isHandshakeComplete && !tls.isClosed

    /** Begin the handshake. */
    fun start() = tls.start()

    /** Feed bytes received from the transport. */
    fun onTransportBytes(bytes: ByteArray) = tls.onTransportBytes(bytes)

    /** Send one message. */
    fun send(msg: Msg) = tls.write(MessageFramer.frame(msg.encode()))

    fun close(error: Throwable? = null) = tls.close(error)

    private fun onPlaintext(bytes: ByteArray) {
        val messages = try {
            // The whole batch is decoded before delivery, so one bad message drops the whole read
            // and closes the channel.
            framer.feed(bytes).map { Msg.decode(it) }
        } catch (e: ProtocolViolation) {
            tls.close(e)
            return
        }
        for (m in messages) {
            // A handler may close the channel, and the rest of the batch is then not delivered.
            if (tls.isClosed) return
            try {
                onMessage(m)
            } catch (_: Throwable) {
                // Isolate a throwing handler to its message; see the class doc.
            }
        }
    }
}
