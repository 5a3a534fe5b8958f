package alneto.chatcraft.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stand-in for the desktop agent, which is not this project: the host program that runs the game
 * bot sessions is not rebuilt. It presents the key in `stubs/agent.p12` (password `agentpass`),
 * takes phone connections on a [StubRelay] under its slot and answers with the wire shapes that the
 * phone reads, from a small game state per session. All its work runs on one thread, in the order
 * messages arrive.
 */
class StubAgent(relay: StubRelay) {
    /** The hex SHA-256 of the agent key's public key. */
    val slot: String = SLOT
    val pairSecret: String = randomHex(16)
    val pairingUri: String get() = "chatcraft://pair?v=1&r=relay.local&s=$slot&k=$pairSecret&n=stub-agent"

    /** Paired devices. */
    val devices = CopyOnWriteArrayList<Device>()

    /** Every message the phones sent after pairing or auth, in order. */
    val received = CopyOnWriteArrayList<Msg>()

    private val sessions = LinkedHashMap<String, Session>()
    private val msAccounts = mutableListOf<AccountRef>()
    private val conns = mutableListOf<Conn>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    init {
        relay.register(slot) { link ->
            val c = Conn(link)
            StubRelay.End(c.channel::onTransportBytes, onClosed = { c.channel.close() })
        }
    }

    /** A paired phone. */
    class Device(val id: String, val secret: String) {
        @Volatile var pushToken: String? = null
    }

    /** The game's part: an alert in session [sid]. */
    fun alert(sid: String, kind: String, text: String) = worker.execute {
        sessions[sid]?.let { event(it, Msg.of("alert") { addProperty("kind", kind); addProperty("text", text) }) }
    }

    /** The game's part: [player] says [text] in session [sid], and is listed from then on. */
    fun say(sid: String, player: String, text: String) = worker.execute {
        val s = sessions[sid] ?: return@execute
        if (player !in s.players) {
            s.players += player
            changed(s, "players")
        }
        event(s, Msg.of("chat") { addProperty("json", chatJson(player, text)) })
    }

    private class Session(val sid: String, val host: String, val port: Int, val account: AccountRef, var config: JsonObject) {
        var state = SessionState.JOINED
        var seq = 0L
        var rev = 0
        val events = ArrayDeque<Msg>()
        var health = 20f
        var alive = true
        var x = 0.0
        var y = 64.0
        var z = 0.0
        var window: Int? = 1
        /** Slot to amount of stone. */
        val items = sortedMapOf(36 to 64, 37 to 16)
        val players = mutableListOf(account.name ?: account.uuid ?: "bot")

        fun info() = SessionInfo(sid, state, host, port, account, seq)
    }

    private inner class Conn(link: StubRelay.Connection) {
        var device: Device? = null
        val subs = HashMap<String, MutableSet<String>>()
        val channel = MessageChannel(
            Tls.serverEngine(KEY_STORE, PASSWORD), link::sendToPhone,
            onMessage = { m -> worker.execute { handle(this, m) } },
            onClosed = { worker.execute { conns.remove(this) } },
        ).also { it.start() }

        fun send(m: Msg) = channel.send(m)
    }

    private fun handle(c: Conn, m: Msg) {
        val device = c.device ?: return greet(c, m)
        received += m
        when (m.t) {
            MsgType.PUSH_TOKEN -> device.pushToken = m.str("token")
            MsgType.MS_LOGIN -> c.send(Msg.of(MsgType.MS_CODE) { addProperty("req", m.req); addProperty("code", randomHex(4).uppercase()) })
            MsgType.MS_CANCEL -> c.send(Msg.of(MsgType.MS_FAILED) { addProperty("req", m.req) })
            MsgType.MS_ACCOUNTS -> sendAccounts(c, m.req)
            MsgType.MS_REMOVE -> {
                msAccounts.removeAll { it.uuid == m.str("uuid") }
                sendAccounts(c, m.req)
            }
            "session.start" -> start(c, m)
            else -> command(c, m)
        }
    }

    private fun greet(c: Conn, m: Msg) {
        when (m.t) {
            MsgType.HELLO -> c.send(Msg.of(MsgType.HELLO) { addProperty("v", PROTOCOL_VERSION) })
            MsgType.PAIR -> when {
                m.str("pairSecret") != pairSecret -> c.send(err(null, ErrCode.BAD_PAIR_SECRET))
                devices.size >= MAX_DEVICES -> c.send(err(null, ErrCode.DEVICE_LIMIT))
                else -> {
                    val d = Device(randomHex(8), randomHex(16))
                    d.pushToken = m.str("pushToken")
                    devices += d
                    authed(c, d)
                    c.send(Msg.of(MsgType.PAIRED) {
                        addProperty("deviceId", d.id); addProperty("deviceSecret", d.secret); addProperty("pushKey", randomHex(16))
                    })
                }
            }
            MsgType.AUTH -> {
                val d = devices.firstOrNull { it.id == m.str("deviceId") && it.secret == m.str("secret") }
                    ?: return c.send(err(null, ErrCode.BAD_AUTH))
                authed(c, d)
                c.send(Msg.of(MsgType.WELCOME) {
                    add("sessions", JsonArray().also { a -> sessions.values.forEach { a.add(row(it)) } })
                })
            }
            else -> c.send(err(m.req, ErrCode.UNEXPECTED))
        }
    }

    private fun authed(c: Conn, d: Device) {
        c.device = d
        conns += c
    }

    private fun start(c: Conn, m: Msg) {
        val server = m.obj("server") ?: JsonObject()
        val host = server.get("host")?.asString.orEmpty()
        val port = server.get("port")?.asInt ?: 0
        val account = AccountRef.fromJson(m.obj("account"))
        val s = sessions.values.firstOrNull { it.info().matches(host, port, account) }
            ?: Session(randomHex(8), host, port, account, m.obj("config") ?: JsonObject()).also {
                sessions[it.sid] = it
                if (account.type == "microsoft" && msAccounts.none { a -> a.sameAs(account) }) msAccounts += account
            }
        c.send(ack(m.req, s.sid))
        setState(s, SessionState.JOINED)
    }

    private fun command(c: Conn, m: Msg) {
        val s = sessions[m.sid] ?: return c.send(err(m.req, ErrCode.UNEXPECTED))
        when (m.t) {
            "session.stop" -> setState(s, SessionState.STOPPED)
            "session.resume" -> setState(s, SessionState.JOINED)
            MsgType.RESUME -> resume(c, s, m.json.get("lastSeq")?.asLong ?: 0L)
            "send" -> event(s, Msg.of("chat") { addProperty("json", chatJson(s.players[0], m.str("text").orEmpty())) })
            "tab" -> {
                val text = m.str("text").orEmpty()
                val word = text.substringAfterLast(' ')
                c.send(Msg.of("tab.result") {
                    addProperty("sid", s.sid)
                    add("matches", JsonArray().also { a -> s.players.filter { it.startsWith(word, ignoreCase = true) }.forEach(a::add) })
                    addProperty("start", text.length - word.length)
                    addProperty("length", word.length)
                })
            }
            "config.set" -> {
                if (m.int("baseRev") != s.rev) return c.send(err(m.req, ErrCode.STALE))
                s.rev++
                s.config = m.obj("config") ?: JsonObject()
                broadcast(configMsg(s))
            }
            "sub" -> topics(m).forEach { topic ->
                c.subs.getOrPut(s.sid) { mutableSetOf() } += topic
                c.send(stateMsg(s, topic))
            }
            "unsub" -> c.subs[s.sid]?.removeAll(topics(m))
            "move" -> {
                if (m.str("forward") == "true") s.z++
                if (m.str("back") == "true") s.z--
                if (m.str("left") == "true") s.x++
                if (m.str("right") == "true") s.x--
                if (m.str("jump") == "true") s.y++
                changed(s, "position", "map")
            }
            "respawn" -> {
                s.alive = true
                s.health = 20f
                changed(s, "vitals")
            }
            "inv.drop" -> {
                val slot = m.int("slot") ?: -1
                val left = if (m.str("single") == "true") (s.items[slot] ?: 0) - 1 else 0
                if (left > 0) s.items[slot] = left else s.items.remove(slot)
                changed(s, "inventory")
            }
            "inv.close" -> {
                s.window = null
                changed(s, "inventory")
            }
        }
        if (m.req != null) c.send(ack(m.req, s.sid))
    }

    private fun resume(c: Conn, s: Session, lastSeq: Long) {
        val oldest = s.events.firstOrNull()?.seq ?: (s.seq + 1)
        if (oldest > lastSeq + 1) c.send(Msg.of("truncated") { addProperty("sid", s.sid) })
        s.events.filter { it.seq!! > lastSeq }.forEach(c::send)
        c.send(stateChange(s))
        c.send(configMsg(s))
    }

    /** A chat or alert: numbered, kept for replay and sent to every phone. */
    private fun event(s: Session, m: Msg) {
        m.json.addProperty("sid", s.sid)
        m.json.addProperty("seq", ++s.seq)
        m.json.addProperty("ts", System.currentTimeMillis())
        s.events.addLast(m)
        if (s.events.size > MAX_EVENTS) s.events.removeFirst()
        broadcast(m)
    }

    private fun setState(s: Session, state: String) {
        s.state = state
        broadcast(stateChange(s))
    }

    private fun broadcast(m: Msg) = conns.forEach { it.send(m) }

    /** Sends the [topics] that changed in [s] to the phones following them. */
    private fun changed(s: Session, vararg topics: String) {
        for (c in conns) for (topic in topics) if (c.subs[s.sid]?.contains(topic) == true) c.send(stateMsg(s, topic))
    }

    private fun stateMsg(s: Session, topic: String) = Msg.of("state") {
        addProperty("sid", s.sid)
        addProperty("topic", topic)
        add("data", JsonObject().apply {
            when (topic) {
                "vitals" -> {
                    addProperty("health", s.health); addProperty("food", 20)
                    addProperty("alive", s.alive); addProperty("dimension", "overworld")
                }
                "position" -> {
                    addProperty("x", s.x); addProperty("y", s.y); addProperty("z", s.z)
                    addProperty("yaw", 0f); addProperty("pitch", 0f)
                }
                "inventory" -> {
                    addProperty("held", 0)
                    s.window?.let { add("window", JsonObject().apply { addProperty("id", it); addProperty("type", "GENERIC_9X3") }) }
                    add("player", JsonArray().also { a ->
                        s.items.forEach { (slot, amount) ->
                            a.add(JsonObject().apply {
                                addProperty("slot", slot); addProperty("id", 1); addProperty("amount", amount); addProperty("itemName", "stone")
                            })
                        }
                    })
                    add("windowItems", JsonArray())
                }
                "players" -> add("players", JsonArray().also { a ->
                    s.players.forEach { a.add(JsonObject().apply { addProperty("name", it); addProperty("display", it) }) }
                })
                "map" -> {
                    // One tile, the chunk the bot stands in: grass, with the bot's cell marked.
                    val cx = Math.floorDiv(s.x.toInt(), 16)
                    val cz = Math.floorDiv(s.z.toInt(), 16)
                    val cell = Math.floorMod(s.z.toInt(), 16) * 16 + Math.floorMod(s.x.toInt(), 16)
                    val tile = IntArray(MapSnapshot.CELLS) { if (it == cell) 2 else 1 }
                    MapSnapshot(cx, cz, mapOf((cx to cz) to tile)).toJson().entrySet().forEach { (k, v) -> add(k, v) }
                }
            }
        })
    }

    private fun stateChange(s: Session) = Msg.of("session.state") { addProperty("sid", s.sid); addProperty("state", s.state) }

    private fun configMsg(s: Session) = Msg.of("session.config") {
        addProperty("sid", s.sid); addProperty("rev", s.rev); add("config", s.config)
    }

    private fun row(s: Session) = JsonObject().apply {
        addProperty("sid", s.sid); addProperty("state", s.state); addProperty("server", s.host)
        addProperty("port", s.port); add("account", s.account.toJson()); addProperty("lastSeq", s.seq)
    }

    private fun sendAccounts(c: Conn, req: String?) = c.send(Msg.of(MsgType.MS_ACCOUNTS) {
        addProperty("req", req)
        add("accounts", JsonArray().also { a -> msAccounts.forEach { a.add(it.toJson()) } })
    })

    private fun topics(m: Msg): List<String> = m.json.getAsJsonArray("topics")?.map { it.asString } ?: emptyList()

    private fun chatJson(name: String, text: String) = JsonObject().apply { addProperty("text", "<$name> $text") }.toString()

    private fun ack(req: String?, sid: String) = Msg.of(MsgType.ACK) { addProperty("req", req); addProperty("sid", sid) }

    private fun err(req: String?, code: String) = Msg.of(MsgType.ERR) { addProperty("req", req); addProperty("code", code) }

    companion object {
        internal val PASSWORD = "agentpass".toCharArray()

        /** The agent's key, from `stubs/agent.p12`. */
        internal val KEY_STORE: KeyStore = KeyStore.getInstance("PKCS12").apply {
            StubAgent::class.java.getResourceAsStream("/agent.p12").use { load(it, PASSWORD) }
        }

        internal val SLOT: String = hex(MessageDigest.getInstance("SHA-256").digest(KEY_STORE.getCertificate("agent").publicKey.encoded))
        private const val MAX_DEVICES = 5
        private const val MAX_EVENTS = 100

        private fun hex(bytes: ByteArray) = HexFormat.of().formatHex(bytes)

        private fun randomHex(bytes: Int) = hex(ByteArray(bytes).also { SecureRandom().nextBytes(it) })
    }
}
