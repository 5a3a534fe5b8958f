/*
 * Tests the pinned TLS channel and the message framing. Each connection test wires a
 * MessageChannel client through a StubRelay to a TlsChannel server, which writes one framed
 * payload once its handshake ends. The test then reads the outcome from two queues: decoded
 * messages land in messages, and the close cause lands in closed. The framer and decoder tests
 * call MessageFramer and Msg directly, with no connection.
 */
package alneto.chatcraft.remote

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

/** Pinned TLS (job 2) and framed messages (job 3). */
class ChannelTest {
    private val slot = StubAgent.SLOT

    private val messages = LinkedBlockingQueue<Msg>()
    private val closed = LinkedBlockingQueue<Any>()

    /** A client channel on [engine], through the stand-in relay to a server that writes [plaintext] once the handshake is done. */
    private fun connect(engine: SSLEngine, plaintext: ByteArray) {
        val relay = StubRelay()
        relay.register(slot) { link ->
            lateinit var server: TlsChannel
            // server is lateinit because its handshake callback writes through itself. Its engine
            // uses the agent key whose public key hashes to the slot.
            server = TlsChannel(Tls.serverEngine(StubAgent.KEY_STORE, StubAgent.PASSWORD), link::sendToPhone, {}, { server.write(plaintext) })
            server.start()
            StubRelay.End(server::onTransportBytes)
        }
        lateinit var client: MessageChannel
        val link = relay.connect(slot, StubRelay.End({ client.onTransportBytes(it) }))
        // A null close cause is queued as "clean", because LinkedBlockingQueue refuses nulls.
        client = MessageChannel(engine, link::sendToAgent, { messages.add(it) }, onClosed = { closed.add(it ?: "clean") })
        client.start()
    }

    private fun frame(text: String) = MessageFramer.frame(text.toByteArray())

    @Test
    fun pinnedHandshakeDeliversAMessage() {
        connect(Tls.clientEngineForSlot(slot), frame("""{"t":"hello","v":1}"""))
        assertEquals(1, messages.poll(10, TimeUnit.SECONDS)?.int("v"))
    }

    @Test
    fun anotherPinFailsTheHandshake() {
        // A pin other than the slot's must end in an SSLException, with no message delivered.
        connect(Tls.clientEngine(ByteArray(32)), frame("""{"t":"hello"}"""))
        assertIs<SSLException>(closed.poll(10, TimeUnit.SECONDS))
        assertNull(messages.poll())
    }

    @Test
    fun aBadMessageClosesTheChannel() {
        connect(Tls.clientEngineForSlot(slot), frame("not json"))
        assertIs<ProtocolViolation>(closed.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun framesArriveWholeSplitOrBatched() {
        val framer = MessageFramer()
        // Three frames are joined, then fed in pieces cut after byte 2 and after byte 20. The test
        // expects a frame split across feeds to come out whole: the second feed yields only a, and
        // the last yields b and c together.
        val stream = frame("""{"t":"a"}""") + frame("""{"t":"b"}""") + frame("""{"t":"c"}""")
        assertEquals(emptyList(), framer.feed(stream.copyOfRange(0, 2)))
        val first = framer.feed(stream.copyOfRange(2, 20))
        val rest = framer.feed(stream.copyOfRange(20, stream.size))
        assertEquals(listOf("a"), first.map { Msg.decode(it).t })
        assertEquals(listOf("b", "c"), rest.map { Msg.decode(it).t })
    }

    @Test
    fun violationsAreRefused() {
        // These four header bytes must be refused by the framer.
        assertFailsWith<ProtocolViolation> { MessageFramer().feed(byteArrayOf(0, 0x10, 0, 1)) }
        assertFailsWith<ProtocolViolation> { Msg.decode("{\"t\":".toByteArray()) }
        assertFailsWith<ProtocolViolation> { Msg.decode("""{"a":1}""".toByteArray()) }
        // The function builds an object whose a field nests n arrays. With 63 nested arrays it
        // decodes, and with 64 it must throw.
        val nested = { n: Int -> ("""{"t":"x","a":""" + "[".repeat(n) + "]".repeat(n) + "}").toByteArray() }
        assertEquals("x", Msg.decode(nested(63)).t)
        assertFailsWith<ProtocolViolation> { Msg.decode(nested(64)) }
    }
}
