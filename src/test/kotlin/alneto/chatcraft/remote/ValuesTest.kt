/*
 * Checks the small value types. It covers AccountRef parsing, matching and round trip, the server
 * JSON of SessionTarget, the session rows read from a welcome, and the delays of Backoff.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonParser
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Accounts, targets and session rows (job 16), and the reconnect backoff (job 17). */
class ValuesTest {
    private fun obj(text: String) = JsonParser.parseString(text).asJsonObject

    @Test
    fun accountRefs() {
        val ms = AccountRef.fromJson(obj("""{"type":"microsoft","name":"Steve","uuid":"AB-1"}"""))
        assertEquals(AccountRef.microsoft("AB-1"), ms)
        // Fields of the wrong JSON type are dropped, and a missing type reads as offline.
        assertEquals(AccountRef("offline", null, null), AccountRef.fromJson(obj("""{"name":{},"uuid":[1]}""")))
        // Microsoft accounts match across uuid case, while offline accounts differ by name.
        assertTrue(ms.sameAs(AccountRef.microsoft("ab-1")))
        assertFalse(AccountRef.offline("Steve").sameAs(AccountRef.offline("Alex")))
        assertEquals(AccountRef.offline("Steve"), AccountRef.fromJson(AccountRef.offline("Steve").toJson()))
    }

    @Test
    fun targetsAndSessionRows() {
        val server = SessionTarget("mc.example.net", 25565, null, false, AccountRef.offline("Steve")).serverJson()
        assertFalse(server.has("version"))
        assertEquals("mc.example.net", server["host"].asString)

        val welcome = Msg(obj("""{"t":"welcome","sessions":[
            {"sid":"a","server":"MC.example.net","port":25565,"account":{"type":"offline","name":"steve"}},
            {"sid":"b","state":"JOINED","server":"x","account":{}},
            {"sid":"c","state":"JOINED","server":"x","port":1}]}"""))
        // Rows b and c lack an account or a port, so they must be skipped. Row a has no state or
        // lastSeq, so it reads as STOPPED at 0, and it matches its host and name across case.
        val rows = SessionInfo.listFrom(welcome)
        assertEquals(listOf("a"), rows.map { it.sid })
        assertEquals(SessionState.STOPPED, rows[0].state)
        assertEquals(0L, rows[0].lastSeq)
        assertFalse(rows[0].isActive)
        assertTrue(rows[0].matches("mc.example.net", 25565, AccountRef.offline("Steve")))
        assertFalse(rows[0].matches("mc.example.net", 25566, AccountRef.offline("Steve")))
        assertTrue(SessionInfo("d", SessionState.RECONNECT_WAIT, "x", 1, AccountRef.offline("a"), 0).isActive)
    }

    @Test
    fun backoffDoublesToThirtyAndResets() {
        val backoff = Backoff()
        // Delays double from one second and are capped at 30000, so 16000 doubled gives 30000, not
        // 32000.
        assertEquals(listOf(1000L, 2000, 4000, 8000, 16000, 30000, 30000), List(7) { backoff.nextDelayMs() })
        backoff.reset()
        assertEquals(1000L, backoff.nextDelayMs())
    }
}
