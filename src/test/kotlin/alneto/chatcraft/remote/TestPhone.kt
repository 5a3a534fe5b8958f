/*
 * Builds a test phone that is at once the PhoneListener of its own PhoneClient and the
 * RemoteSessionListener of its own RemoteSessionClient. It writes each callback as one line into a
 * queue. Tests read that queue with await, which returns everything seen up to the awaited line,
 * so each expectation also fixes the order of earlier events. The client starts inside the
 * constructor, so callbacks may arrive before a test first calls await, and they wait in the
 * queue. paired builds a fresh agent and returns the credentials of a completed pairing.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.fail

/**
 * A phone joined as the README example joins it: a [PhoneClient] on the stand-in relay whose
 * listener hands `onAuthed` (after auth) and `onMessage` on to a [RemoteSessionClient]. Every callback is
 * recorded as a line.
 */
class TestPhone(
    relay: StubRelay,
    slot: String,
    credentials: Credentials? = null,
    pairing: PairRequest? = null,
    lastSeqFor: (String) -> Long = { 0L },
) : PhoneListener, RemoteSessionListener {
    val lines = LinkedBlockingQueue<String>()
    var paired: Credentials? = null
    var welcome: Msg? = null
    // lastSeqFor lets a test hand the session another phone's sequence numbers, as the resume test
    // does. The default counts nothing as seen.
    val session = RemoteSessionClient(TARGET, lastSeqFor, this)
    val phone: PhoneClient
    val link: StubRelay.Connection

    init {
        // phone and link are assigned here, before start, because the listener methods and the
        // relay lambdas read them.
        val (p, l) = phoneOn(relay, slot, credentials, pairing, this)
        phone = p
        link = l
        phone.start()
    }

    /** The lines up to and including the first that starts with [prefix]. */
    fun await(prefix: String): List<String> {
        val seen = mutableListOf<String>()
        while (true) {
            // Each poll waits up to ten seconds and fails with the lines seen so far. Lines after
            // the match stay queued for the next await.
            val line = lines.poll(10, TimeUnit.SECONDS) ?: fail("no '$prefix' after $seen")
            seen += line
            if (line.startsWith(prefix)) return seen
        }
    }

    override fun onState(state: PhoneState) { lines += "state $state" }
    override fun onPaired(credentials: Credentials) { paired = credentials; lines += "paired" }
    override fun onAuthed(welcome: Msg?) {
        lines += "authed $welcome"
        this.welcome = welcome
        // As in the example, the pairing connection leaves the session alone.
        if (welcome != null) session.onAuthed(phone, welcome)
    }
    override fun onMessage(msg: Msg) { lines += "msg $msg"; session.onMessage(msg) }
    override fun onError(code: String, text: String) { lines += "refused $code" }

    override fun onAttached(sid: String, created: Boolean) { lines += "attached $sid $created" }
    override fun onSessionState(state: String, reason: String?) { lines += "session $state" }
    override fun onTrialLeft(seconds: Long) { lines += "trial $seconds" }
    override fun onChat(seq: Long, timestamp: Long, adventureJson: String) { lines += "chat $seq $adventureJson" }
    override fun onAlert(seq: Long, kind: String, text: String) { lines += "alert $seq $kind $text" }
    // Only health and alive are recorded, so expectations such as vitals 20.0 true ignore food and
    // dimension.
    override fun onVitals(health: Float, food: Int, alive: Boolean, dimension: String) { lines += "vitals $health $alive" }
    override fun onPosition(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) { lines += "position $x $y $z" }
    override fun onTruncated() { lines += "truncated" }
    override fun onPlayers(players: List<RemotePlayer>) { lines += "players ${players.map { it.name }}" }
    override fun onTabResult(matches: List<String>, start: Int?, length: Int?) { lines += "tab $matches $start $length" }
    override fun onInventory(inventory: RemoteInventory) { lines += "inventory $inventory" }
    override fun onConfig(rev: Int, config: JsonObject) { lines += "config $rev $config" }
    // A map is recorded by its tile keys, as in map [(0, 0)].
    override fun onMap(map: MapSnapshot) { lines += "map ${map.tiles.keys}" }
    override fun onError(req: String?, code: String, text: String) { lines += "error $req $code" }

    companion object {
        /**
         * Every TestPhone session uses this target. A second phone finds the same session because
         * its host, port and account match.
         */
        val TARGET = SessionTarget("mc.example.net", 25565, null, false, AccountRef.offline("Bot"))

        /** A stand-in agent on [relay] and the credentials of a phone paired with it. */
        fun paired(relay: StubRelay): Pair<StubAgent, Credentials> {
            val agent = StubAgent(relay)
            val phone = TestPhone(relay, agent.slot, pairing = PairRequest(agent.pairSecret, "phone", "android", null, null))
            // Waiting for paired is enough, because paired is set before that line is added.
            phone.await("paired")
            // The pairing link is closed, so tests connect afresh with the credentials.
            phone.link.close()
            return agent to phone.paired!!
        }
    }
}
