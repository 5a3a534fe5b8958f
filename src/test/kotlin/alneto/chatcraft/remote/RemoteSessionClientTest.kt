/*
 * Runs a RemoteSessionClient on a TestPhone against a StubAgent and checks each part of a session.
 * The tests cover attach and reattach, events reaching the listener, following topics, sending
 * commands, chat and tab completion, config revisions, stop and restart, and account messages.
 * attach pairs, connects again, records the sid of the new session and waits for its config at
 * revision 0, so every test starts from the same point. Expectations are the exact lines TestPhone
 * records, so the order of events matters.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A bot session through the stand-in agent: jobs 7 to 14. */
class RemoteSessionClientTest {
    private val relay = StubRelay()
    private lateinit var agent: StubAgent
    private lateinit var credentials: Credentials
    private lateinit var phone: TestPhone
    private lateinit var sid: String

    /** A paired phone, connected again and attached to a new session. */
    private fun attach(): RemoteSessionClient {
        TestPhone.paired(relay).let { (a, c) -> agent = a; credentials = c }
        phone = TestPhone(relay, agent.slot, credentials)
        // The line reads "attached <sid> <created>", so the sid is the second word.
        sid = phone.await("attached").last().split(" ")[1]
        // Waiting for config 0 means the session is set up before a test sends anything.
        phone.await("config 0")
        return phone.session
    }

    @Test
    fun stoppedSessionsAreStartedAgainAndHeldSidsReattached() {
        val session = attach()
        session.stop()
        phone.await("session STOPPED")
        val again = TestPhone(relay, agent.slot, credentials)
        // A new phone on the same target gets the same sid with created false, and the stopped
        // session joins again.
        again.await("attached $sid false")
        again.await("session JOINED")

        // Given the second phone, the first client must report attaching its held sid again, and
        // here the test expects created to be true.
        session.onAuthed(again.phone, null)
        phone.await("attached $sid true")
    }

    @Test
    fun sessionEventsReachTheListener() {
        val session = attach()
        // Messages go straight into the client, with no agent involved.
        fun feed(json: String) = session.onMessage(Msg(JsonParser.parseString(json).asJsonObject))
        // RECONNECT_WAIT with trialLeftSec must give a trial line before the state line.
        feed("""{"t":"session.state","sid":"$sid","state":"RECONNECT_WAIT","reason":"kicked","trialLeftSec":90}""")
        feed("""{"t":"alert","sid":"$sid","seq":7,"kind":"death","text":"fell"}""")
        // A chat for another sid must produce no line. The err passes its req on to onError.
        feed("""{"t":"chat","sid":"other","seq":8,"json":"{}"}""")
        feed("""{"t":"truncated","sid":"$sid"}""")
        feed("""{"t":"err","req":"move","code":"unexpected"}""")
        // Only the inner config object must reach onConfig, as the expected line config 4 {"a":1}
        // shows.
        feed("""{"t":"session.config","sid":"$sid","rev":4,"config":{"config":{"a":1}}}""")
        assertEquals(
            listOf("trial 90", "session RECONNECT_WAIT", "alert 7 death fell", "truncated", "error move unexpected", "config 4 {\"a\":1}"),
            phone.await("config 4"),
        )
        assertEquals(SessionState.RECONNECT_WAIT, session.state)
    }

    @Test
    fun followsStateAndSendsCommands() {
        val session = attach()
        // This client never attached. Its move must send nothing and its sendChat must return
        // false, which the final asserts confirm by counting two moves and no send.
        val idle = RemoteSessionClient(TestPhone.TARGET, { 0L }, object : RemoteSessionListener {})
        idle.onAuthed(phone.phone, null)
        idle.move(true, false, false, false, false, false)
        assertFalse(idle.sendChat("early"))

        // Each follow must bring back the current state. The inventory line is left out of this
        // comparison.
        listOf("vitals", "position", "inventory", "players", "map").forEach(session::follow)
        assertEquals(
            listOf("vitals 20.0 true", "position 0.0 64.0 0.0", "players [Bot]", "map [(0, 0)]"),
            phone.await("map").filter { it.substringBefore(" ") in setOf("vitals", "position", "players", "map") },
        )
        // Forward and jump move the bot from (0, 64, 0) to (0, 65, 1).
        session.move(true, false, false, false, true, false)
        phone.await("position 0.0 65.0 1.0")
        // Dropping a single item from slot 37, which holds 16, leaves 15.
        session.windowDrop(0, 37, true)
        assertTrue("amount=15" in phone.await("inventory").last())
        session.respawn()
        phone.await("vitals 20.0 true")

        // After unfollowing position, a move must produce no position line before the inventory
        // line that closing the window brings.
        session.unfollow("position")
        session.move(true, false, false, false, false, false)
        session.closeWindow(1)
        val closed = phone.await("inventory")
        assertTrue(closed.none { it.startsWith("position") } && "window=null" in closed.last())

        session.windowClick(1, 3, true)
        session.itemAction(36, "use")
        session.startRecurrentClick(36, "attack", 250)
        session.cancelRecurrentClick(36)
        phone.await("msg {\"t\":\"ack\",\"req\":\"inv.recurrent.cancel\"")
        // These are the messages the agent got for this sid, keyed by type, with the last of each
        // type kept.
        val sent = agent.received.filter { it.sid == sid }.associateBy { it.t }
        assertEquals(3, sent.getValue("inv.click").int("slot"))
        assertEquals("use", sent.getValue("inv.action").str("action"))
        assertEquals(250, sent.getValue("inv.recurrent").int("delayMs"))
        // The drop's single flag must read back as the text true.
        assertEquals("true", sent.getValue("inv.drop").str("single"))
        assertTrue(listOf("move", "respawn", "inv.close", "inv.recurrent.cancel").all { it in sent })
        // Only this session's two moves reach the agent. The idle client's move never left the
        // phone.
        assertEquals(2, agent.received.count { it.t == "move" })
        assertTrue(agent.received.none { it.t == "send" })
    }

    @Test
    fun chatAndTabCompletion() {
        val session = attach()
        // sendChat returns true once attached, and the echoed chat is numbered 1.
        assertTrue(session.sendChat("hi all"))
        phone.await("chat 1 {\"text\":\"<Bot> hi all\"}")
        agent.say(sid, "Alice", "hello")
        phone.await("chat 2")
        session.requestTab("hey al")
        // For "hey al" the last word is al, which matches Alice. It starts at 6 - 2 = 4 and has
        // length 2.
        phone.await("tab [Alice] 4 2")
    }

    @Test
    fun savesSettingsAtTheNextRevision() {
        val session = attach()
        val second = TestPhone(relay, agent.slot, credentials)
        second.await("config 0")
        // stale saves only after revision 1 has been set, and the test expects its save to be
        // refused as stale.
        val stale = RemoteSessionClient(TestPhone.TARGET, { 0L }, object : RemoteSessionListener {})
        stale.onAuthed(second.phone, second.welcome)

        val settings = JsonObject().apply { addProperty("autoRespawn", true) }
        session.saveConfig(settings)
        phone.await("config 1 {\"autoRespawn\":true}")
        // configRev must follow the saved revision.
        assertEquals(1, session.configRev)
        stale.saveConfig(settings)
        second.await("error config stale")
    }

    @Test
    fun stopsResumesAndRestarts() {
        val session = attach()
        session.stop()
        phone.await("session STOPPED")
        session.resumeSession()
        phone.await("session JOINED")
        session.stop()
        phone.await("session STOPPED")
        // restart, like resumeSession, must bring a stopped session back to JOINED.
        session.restart()
        phone.await("session JOINED")
    }

    @Test
    fun phoneAccountServices() {
        attach()
        val client = phone.phone
        // The new token must replace the one stored at pairing.
        client.sendPushToken("token-1", "ios", "production")
        client.startMicrosoftLogin("login")
        phone.await("msg {\"t\":\"ms.code\",\"req\":\"login\"")
        client.cancelMicrosoftLogin("login")
        phone.await("msg {\"t\":\"ms.failed\",\"req\":\"login\"")
        client.removeMicrosoftAccount("uuid-1", "remove")
        phone.await("msg {\"t\":\"ms.accounts\",\"req\":\"remove\"")
        client.listMicrosoftAccounts("list")
        phone.await("msg {\"t\":\"ms.accounts\",\"req\":\"list\",\"accounts\":[]")
        assertEquals("token-1", agent.devices.single().pushToken)
    }
}
