/*
 * Drives PhoneClient through TestPhone against a StubAgent. The tests cover pairing with the URI's
 * secret, connecting with stored credentials, and resuming a session so that only unseen events
 * are delivered. Each test asserts on the ordered lines TestPhone records from its callbacks.
 */
package alneto.chatcraft.remote

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Pairing (job 4), connecting (job 5) and resume without duplicates (job 6). */
class PhoneClientTest {
    private val relay = StubRelay()

    @Test
    fun pairsWithTheUriSecret() {
        val agent = StubAgent(relay)
        val uri = PairingUri.parse(agent.pairingUri)!!
        val phone = TestPhone(relay, uri.slot, pairing = PairRequest(uri.pairSecret, "phone", "ios", "tok", "sandbox"))
        // Pairing must report paired, then AUTHED, then an auth with a null welcome. The agent
        // must then hold exactly one device, with the phone's id and push token.
        assertEquals(listOf("paired", "state AUTHED", "authed null"), phone.await("authed"))
        assertEquals(phone.paired!!.deviceId, agent.devices.single().id)
        assertEquals("tok", agent.devices.single().pushToken)

        val wrong = TestPhone(relay, uri.slot, pairing = PairRequest("0".repeat(32), "phone", "ios", null, null))
        // A wrong secret is refused with bad_pair_secret, and no credentials arrive.
        wrong.await("refused bad_pair_secret")
        assertNull(wrong.paired)
    }

    @Test
    fun connectsAKnownPhone() {
        val (agent, credentials) = TestPhone.paired(relay)
        val phone = TestPhone(relay, agent.slot, credentials)
        assertTrue(phone.await("authed").last().contains("welcome"))

        TestPhone(relay, agent.slot, Credentials(credentials.deviceId, "bad", "")).await("refused bad_auth")
        // A slot that no agent registered on this relay gives AGENT_OFFLINE rather than a refusal.
        TestPhone(relay, "0".repeat(64), credentials).await("state AGENT_OFFLINE")

        phone.await("config")
        // A second transport close must be harmless: CLOSED is reported and no later line follows.
        phone.phone.onTransportClosed()
        phone.phone.onTransportClosed()
        phone.await("state CLOSED")
        assertNull(phone.lines.poll())
    }

    @Test
    fun resumesWithoutDuplicates() {
        val (agent, credentials) = TestPhone.paired(relay)
        val first = TestPhone(relay, agent.slot, credentials)
        val (_, sid, created) = first.await("attached").last().split(" ")
        assertEquals("true", created)
        first.await("config")
        first.session.sendChat("one")
        first.session.sendChat("two")
        first.await("chat 2")
        // The link is dropped after two chats, and the third chat is said while no phone is
        // connected.
        first.link.close()
        agent.say(sid, "Alex", "three")

        // The second phone reads lastSeq from the first, which has seen seq 2, so the resume must
        // deliver chat 3 alone.
        val second = TestPhone(relay, agent.slot, credentials, lastSeqFor = first.phone::lastSeq)
        val resumed = second.await("config")
        assertTrue("attached $sid false" in resumed)
        assertEquals(listOf("chat 3"), resumed.filter { it.startsWith("chat") }.map { it.substringBefore(" {") })

        // Seeding seq 4 marks the hurt alert, numbered 4 after chat 3, as seen. Only the death
        // alert, numbered 5, is delivered.
        second.phone.seed(sid, 4)
        agent.alert(sid, "hurt", "ouch")
        agent.alert(sid, "death", "fell")
        assertEquals(listOf("alert 5 death fell"), second.await("alert").filter { it.startsWith("alert") })
        assertEquals(5, second.phone.lastSeq(sid))
    }
}
