/*
 * Runs the phone side of the protocol over a MessageChannel that wraps a TLS client engine and
 * uses this class's methods as its open, message and close callbacks. Raw transport bytes go in
 * through onBytes. When the channel opens, the client sends hello and then either pair or auth.
 * Replies reach onMessage, which sets authed on welcome or paired. After that, chat and alert
 * events pass a per-session sequence gate before going to the listener. Outbound commands go
 * through send and are silently dropped until authed is true.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The phone side of the v1 protocol. Owns a TLS client over a provided transport and runs the whole
 * protocol in-process.
 */
class PhoneClient(
    private val slot: String,
    private val credentials: Credentials?,
    private val pairing: PairRequest?,
    private val listener: PhoneListener,
    sendToTransport: (ByteArray) -> Unit,
    private val appVersion: String = "app",
) {
    /**
     * Starts as CONNECTING; set() ignores repeats, so the listener hears each change only once.
     */
    private var state: PhoneState = PhoneState.CONNECTING
    private var authed = false
    /**
     * Maps a session id to the highest chat/alert seq accepted. It is filled by seed, read by
     * lastSeq/resume and advanced by the gate in onMessage.
     */
    private val seen = HashMap<String, Long>()

    private val channel = MessageChannel(
        engine = Tls.clientEngineForSlot(slot),
        sendToTransport = sendToTransport,
        onMessage = ::onMessage,
        onOpen = ::onOpen,
        onClosed = ::onChannelClosed,
    )

    init {
        // Throws IllegalArgumentException at construction when both credentials and pairing are
        // null.
        require(credentials != null || pairing != null) { "either credentials (known agent) or a pairing request (first time)" }
    }

    fun start() = channel.start()

    /** Feed raw transport bytes. */
    fun onBytes(bytes: ByteArray) = channel.onTransportBytes(bytes)

    /** A text control line from the transport; one mentioning "agent_offline" marks the agent offline. */
    fun onText(text: String) {
        // This is a plain substring match, so any control text containing the word counts; it
        // changes the state only and leaves the channel open.
        if (text.contains("agent_offline")) set(PhoneState.AGENT_OFFLINE)
    }

    fun onTransportClosed() {
        // onChannelClosed may also set CLOSED; set() skips the repeat.
        channel.close()
        set(PhoneState.CLOSED)
    }

    fun close() = channel.close()

    // ---- last-seen cursors (per-session resume) ----
    fun seed(sid: String, lastSeq: Long) { seen[sid] = lastSeq }
    /**
     * An unknown session reads as 0, so every seq above 0 is new.
     */
    fun lastSeq(sid: String): Long = seen[sid] ?: 0L

    // ---- Outbound commands (dropped if not authed) ----
    fun send(msg: Msg) { if (authed) channel.send(msg) }

    /**
     * Sends the stored cursor, e.g. after seed("a", 5) it sends lastSeq 5 for sid "a".
     */
    fun resume(sid: String) = send(Msg.of("resume") { addProperty("sid", sid); addProperty("lastSeq", lastSeq(sid)) })
    fun subscribe(sid: String, topics: List<String>) = send(Msg.of("sub") { addProperty("sid", sid); add("topics", JsonArray().also { a -> topics.forEach { a.add(it) } }) })
    fun unsubscribe(sid: String, topics: List<String>) = send(Msg.of("unsub") { addProperty("sid", sid); add("topics", JsonArray().also { a -> topics.forEach { a.add(it) } }) })
    fun sendChat(sid: String, text: String, req: String) = send(Msg.of("send") { addProperty("req", req); addProperty("sid", sid); addProperty("text", text) })
    fun stopSession(sid: String, req: String) = send(Msg.of("session.stop") { addProperty("req", req); addProperty("sid", sid) })
    fun resumeSession(sid: String, req: String) = send(Msg.of("session.resume") { addProperty("req", req); addProperty("sid", sid) })
    fun sendPushToken(token: String, platform: String, apnsEnv: String? = null) =
        send(Msg.of("push.token") { addProperty("token", token); addProperty("platform", platform); if (apnsEnv != null) addProperty("apnsEnv", apnsEnv) })
    fun startMicrosoftLogin(req: String) = send(Msg.of("ms.login") { addProperty("req", req) })
    fun cancelMicrosoftLogin(req: String) = send(Msg.of("ms.cancel") { addProperty("req", req) })
    fun listMicrosoftAccounts(req: String) = send(Msg.of("ms.accounts") { addProperty("req", req) })
    fun removeMicrosoftAccount(uuid: String, req: String) = send(Msg.of("ms.remove") { addProperty("req", req); addProperty("uuid", uuid) })
    fun startSession(server: JsonObject, account: JsonObject, config: JsonObject, req: String) =
        send(Msg.of("session.start") { addProperty("req", req); add("server", server); add("account", account); add("config", config) })
    fun setConfig(sid: String, baseRev: Int, config: JsonObject, req: String) =
        send(Msg.of("config.set") { addProperty("req", req); addProperty("sid", sid); addProperty("baseRev", baseRev); add("config", config) })

    // ---- Inbound via the shared channel ----

    private fun set(s: PhoneState) { if (state == s) return; state = s; listener.onState(s) }

    private fun onOpen() {
        channel.send(Msg.of("hello") { addProperty("v", PROTOCOL_VERSION); addProperty("app", appVersion) })
        // Pairing is used only without credentials; if both are given, auth is sent.
        if (pairing != null && credentials == null) {
            channel.send(Msg.of("pair") {
                addProperty("pairSecret", pairing.pairSecret); addProperty("deviceName", pairing.deviceName)
                addProperty("platform", pairing.platform); pairing.pushToken?.let { addProperty("pushToken", it) }
                pairing.apnsEnv?.let { addProperty("apnsEnv", it) }
            })
        } else {
            // Safe to assert here: this branch means pairing is null or credentials exist, and
            // init forbids both being null.
            val c = credentials!!
            channel.send(Msg.of("auth") { addProperty("deviceId", c.deviceId); addProperty("secret", c.deviceSecret) })
        }
    }

    private fun onMessage(m: Msg) {
        // Before auth, only welcome, paired and err are acted on; anything else is dropped.
        if (!authed) {
            // For paired, a missing deviceId, deviceSecret or pushKey throws on the !! before
            // authed listeners are told.
            when (m.t) {
                "welcome" -> { authed = true; set(PhoneState.AUTHED); listener.onAuthed(m) }
                "paired" -> { authed = true; listener.onPaired(Credentials(m.str("deviceId")!!, m.str("deviceSecret")!!, m.str("pushKey")!!)); set(PhoneState.AUTHED); listener.onAuthed(null) }
                "err" -> listener.onError(m.str("code").orEmpty(), m.str("msg").orEmpty())
                else -> {}
            }
            return
        }
        // Per-session seq gate: drop replayed/out-of-order events at-or-below last seen.
        if (m.t == "chat" || m.t == "alert") {
            val sid = m.sid
            val seq = m.seq
            if (sid != null && seq != null) {
                // With seen["a"] = 5, seq 3 or 5 is dropped and seq 6 is passed on and stored.
                // Events lacking sid or seq skip the gate.
                if (seq <= (seen[sid] ?: 0L)) return
                seen[sid] = seq
            }
        }
        // Every other authed message type reaches the listener unfiltered.
        listener.onMessage(m)
    }

    /**
     * The state becomes CLOSED before the error, possibly null, is forwarded.
     */
    private fun onChannelClosed(e: Throwable?) { set(PhoneState.CLOSED); listener.onClosed(e) }
}
