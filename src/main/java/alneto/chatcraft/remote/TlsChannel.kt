package alneto.chatcraft.remote

import java.nio.ByteBuffer
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException

/**
 * Drives an [SSLEngine] over an arbitrary byte transport, so a client can speak TLS to a
 * server even when the underlying transport is not a socket.
 *
 * The [sendToTransport] sink carries ciphertext to the peer; inbound ciphertext is
 * pushed back in via [onTransportBytes]. Decrypted application bytes are delivered through
 * [onPlaintext] and outbound application bytes via [write].
 *
 * All public methods are funneled through one internal lock so the engine
 * is never driven reentrantly.
 *
 * @param sendToTransport writes ciphertext to the transport (called from within [pump]).
 * @param onPlaintext receives fully decrypted application bytes.
 * @param onHandshakeComplete invoked once when the TLS handshake finishes.
 * @param onClosed invoked once when the channel closes, with the cause (or `null` for a
 *   clean close).
 */
class TlsChannel(
    private val engine: SSLEngine,
    private val sendToTransport: (ByteArray) -> Unit,
    private val onPlaintext: (ByteArray) -> Unit,
    private val onHandshakeComplete: () -> Unit = {},
    private val onClosed: (Throwable?) -> Unit = {},
) {

    private val lock = Any()

    // Ciphertext from the network waiting to be unwrapped.
    private var inNet = ByteBuffer.allocate(engine.session.packetBufferSize)

    // Outbound application data waiting to be wrapped.
    private var appOut: ByteBuffer = ByteBuffer.allocate(0)

    private var handshakeDone = false
    private var closed = false
    private var started = false
    private var pumping = false
    private var closing = false
    private var outboundClosed = false
    private var closeError: Throwable? = null

    /** True once the TLS handshake has completed. */
    val isHandshakeComplete: Boolean
        get() = synchronized(lock) { handshakeDone }

    /** True once the channel has been torn down. */
    val isClosed: Boolean
        get() = synchronized(lock) { closed }

    /** Kicks off the handshake. */
    fun start(): Unit = synchronized(lock) {
        if (started) return
        started = true
        try {
            engine.beginHandshake()
            pump()
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** Feeds ciphertext received from the transport. */
    fun onTransportBytes(bytes: ByteArray): Unit = synchronized(lock) {
        if (closed) return
        if (inNet.remaining() < bytes.size) {
            // Doubles the buffer, or grows it just enough if that is larger. For example, capacity
            // 100, position 90 and 30 new bytes give max(200, 120) = 200.
            val bigger = ByteBuffer.allocate(maxOf(inNet.capacity() * 2, inNet.position() + bytes.size))
            // Flipping limits the copy to the buffered bytes in [0, position).
            inNet.flip()
            bigger.put(inNet)
            inNet = bigger
        }
        inNet.put(bytes)
        try {
            pump()
        } catch (e: Exception) {
            fail(e)
        }
    }

    /** Encrypts and sends [plain] application data. Safe to call before the handshake completes. */
    fun write(plain: ByteArray): Unit = synchronized(lock) {
        if (closed) return
        val merged = ByteBuffer.allocate(appOut.remaining() + plain.size)
        merged.put(appOut).put(plain).flip()
        appOut = merged
        // A write from inside a callback during pump only queues its bytes, and the running loop
        // wraps them.
        if (!pumping) {
            try {
                pump()
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /** Closes the TLS channel (sends close_notify) and notifies [onClosed]. */
    fun close(error: Throwable? = null): Unit = synchronized(lock) {
        if (closed) return
        closing = true
        closeError = error
        // A close from inside a callback is finished by the running pump when its wrap reports
        // CLOSED.
        if (!pumping) {
            // Errors while sending close_notify are ignored, and finish still runs.
            try { pump() } catch (_: Exception) { /* ignore */ }
            finish(closeError)
        }
    }

    // --- core engine pump; must be called with [lock] held ---

    private fun pump() {
        if (pumping) return
        pumping = true
        try {
            while (!closed) {
                // Closing waits until queued application data has been wrapped, unless the
                // handshake is unfinished, in which case that data can never be sent and is
                // abandoned. The continue re-reads the handshake status so the close_notify is
                // wrapped next.
                if (closing && !outboundClosed && (!appOut.hasRemaining() || !handshakeDone)) {
                    engine.closeOutbound()
                    outboundClosed = true
                    continue
                }
                when (engine.handshakeStatus) {
                    SSLEngineResult.HandshakeStatus.NEED_TASK -> {
                        var task = engine.delegatedTask
                        // Delegated tasks run synchronously on the calling thread while the lock
                        // is held.
                        while (task != null) {
                            task.run()
                            task = engine.delegatedTask
                        }
                    }
                    SSLEngineResult.HandshakeStatus.NEED_WRAP -> if (!doWrap()) return
                    SSLEngineResult.HandshakeStatus.NEED_UNWRAP,
                    SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN -> if (!doUnwrap()) return
                    else -> {
                        var progressed = false
                        // Application data is held back until the handshake completes.
                        if (appOut.hasRemaining() && handshakeDone) {
                            progressed = doWrap()
                        }
                        if (inNet.position() > 0) {
                            progressed = doUnwrap() || progressed
                        }
                        // With nothing wrapped or unwrapped, the loop returns instead of spinning.
                        if (!progressed) return
                    }
                }
            }
        } finally {
            // Reset even on an exception, so later calls can pump again.
            pumping = false
        }
    }

    private fun noteHandshake(result: SSLEngineResult) {
        if (!handshakeDone && result.handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
            handshakeDone = true
            onHandshakeComplete()
        }
    }

    /** Wraps pending plaintext into ciphertext and flushes it to the transport. */
    private fun doWrap(): Boolean {
        var out = ByteBuffer.allocate(engine.session.packetBufferSize)
        while (true) {
            val result = engine.wrap(appOut, out)
            when (result.status) {
                SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                    out = ByteBuffer.allocate(out.capacity() * 2)
                }
                SSLEngineResult.Status.CLOSED -> {
                    flush(out)
                    noteHandshake(result)
                    finish(closeError)
                    return false
                }
                else -> {
                    val produced = out.position() > 0
                    flush(out)
                    noteHandshake(result)
                    return produced || result.bytesConsumed() > 0
                }
            }
        }
    }

    private fun flush(out: ByteBuffer) {
        if (out.position() == 0) return
        out.flip()
        val bytes = ByteArray(out.remaining())
        out.get(bytes)
        sendToTransport(bytes)
    }

    /** Unwraps pending ciphertext into plaintext and delivers it via [onPlaintext]. */
    private fun doUnwrap(): Boolean {
        if (inNet.position() == 0) return false
        var app = ByteBuffer.allocate(engine.session.applicationBufferSize)
        inNet.flip()
        val delivered = ArrayList<ByteArray>()
        var progressed = false
        try {
            while (inNet.hasRemaining()) {
                val result = engine.unwrap(inNet, app)
                noteHandshake(result)
                when (result.status) {
                    // The rest is a partial record, so it is left in inNet until more bytes
                    // arrive.
                    SSLEngineResult.Status.BUFFER_UNDERFLOW -> break
                    SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                        app.flip()
                        // Keeps the bytes already decrypted and doubles the room for the rest.
                        app = ByteBuffer.allocate(app.capacity() * 2).put(app)
                        continue
                    }
                    SSLEngineResult.Status.CLOSED -> {
                        // Counts as progress so the caller re-checks the state. isInboundDone
                        // below then closes the channel.
                        progressed = true
                        break
                    }
                    else -> {
                        if (result.bytesConsumed() > 0 || result.bytesProduced() > 0) progressed = true
                        // Stops unwrapping so pump can wrap or run tasks before more input is
                        // consumed.
                        if (result.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP ||
                            result.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK
                        ) break
                    }
                }
            }
        } finally {
            // Compacting restores write mode and keeps any partial record at the front, so
            // inNet.position() always equals the count of unconsumed ciphertext.
            inNet.compact()
        }
        if (app.position() > 0) {
            app.flip()
            val bytes = ByteArray(app.remaining())
            app.get(bytes)
            delivered += bytes
        }
        // Plaintext is handed out only after inNet is compacted, so a callback that re-enters
        // write or onTransportBytes sees inNet in write mode.
        delivered.forEach(onPlaintext)
        if (engine.isInboundDone) {
            finish(null) // peer sent close_notify
        }
        return progressed
    }

    private fun fail(e: Throwable) {
        if (closed) return
        // Callers of onClosed receive an SSLException for every failure path.
        finish(if (e is SSLException) e else SSLException(e))
    }

    private fun finish(error: Throwable?) {
        // Makes onClosed fire at most once.
        if (closed) return
        closed = true
        onClosed(error)
    }
}
