package alneto.chatcraft.remote

import com.google.gson.JsonObject

/**
 * Phone-side client for one remote bot session: attaches to it, sends commands to it and hands its
 * events to the [RemoteSessionListener].
 */
class RemoteSessionClient(
    private val target: SessionTarget,
    private val lastSeqFor: (String) -> Long,
    private val listener: RemoteSessionListener,
    /** Topics subscribed on every attach. */
    private val topics: List<String> = emptyList()
) {
    /**
     * Read by the send methods without locking, so attach and the "start" ack can change it under
     * them.
     */
    @Volatile
    var sid: String? = null
        private set

    @Volatile
    var state: String = "STOPPED"
        private set

    @Volatile
    var config: JsonObject? = null
        private set

    @Volatile
    var configRev: Int = 0
        private set

    /** Extra topics followed at runtime, subscribed together with [topics]. */
    private val followed = mutableSetOf<String>()

    private var phone: PhoneClient? = null
    private var created = false

    /** Called whenever an authed phone connection comes up. */
    fun onAuthed(phone: PhoneClient, welcome: Msg?) {
        this.phone = phone
        val existing = sid
        if (existing != null) {
            attach(existing)
            return
        }
        // Only consulted when no sid is held yet. A held sid is always reattached as is, whatever
        // the welcome lists.
        val match = SessionInfo.listFrom(welcome).firstOrNull {
            it.matches(target.host, target.port, target.account)
        }
        if (match == null) {
            // No live session for this target: create it under our account.
            phone.startSession(target.serverJson(), target.account.toJson(), target.config, "start")
        } else {
            // A stopped, failed or logged-out session is started again; either way its sid is reused.
            if (match.state == "STOPPED" || match.state == "FAILED" || match.state == "NEEDS_LOGIN") {
                // Attach goes ahead with the matched sid straight away. If the "start" ack returns
                // that same sid, the ack branch does nothing more.
                phone.startSession(target.serverJson(), target.account.toJson(), target.config, "start")
            }
            attach(match.sid)
        }
    }

    private fun attach(sid: String) {
        val p = phone ?: return
        this.sid = sid
        // The last sequence seen for this sid is passed before resume, so the resume follows the
        // seed.
        p.seed(sid, lastSeqFor(sid))
        p.resume(sid)
        // Subscriptions go out again on every attach, constructor topics plus runtime-followed
        // ones. The followed set is copied under the lock that follow and unfollow hold.
        val all = topics + synchronized(this) { followed.toList() }
        if (all.isNotEmpty()) p.subscribe(sid, all)
        // Once set by an ack, created is never cleared, so later reattaches also report true.
        listener.onAttached(sid, created)
    }

    fun onMessage(msg: Msg) {
        when (msg.t) {
            "session.state" -> {
                if (msg.sid != sid) return
                val st = msg.str("state")
                // A message without "state" keeps the previous value, but the listener is still
                // called with it.
                if (st != null) state = st
                msg.json.get("trialLeftSec")?.takeIf { it.isJsonPrimitive }?.asLong
                    ?.let { listener.onTrialLeft(it) }
                listener.onSessionState(state, msg.str("reason"))
            }
            "tab.result" -> {
                if (msg.sid != sid) return
                listener.onTabResult(
                    msg.json.getAsJsonArray("matches")?.map { it.asString } ?: emptyList(),
                    msg.json.get("start")?.takeIf { it.isJsonPrimitive }?.asInt,
                    msg.json.get("length")?.takeIf { it.isJsonPrimitive }?.asInt
                )
            }
            "ack" -> {
                // An ack to "start" carries the started sid. If it isn't the session we're already
                // attached to, adopt it and report it as new.
                if (msg.req != "start") return
                val newSid = msg.str("sid") ?: return
                if (newSid != sid) {
                    // Set before attach so that attach reports this session as newly created.
                    created = true
                    attach(newSid)
                }
            }
            "err" -> listener.onError(msg.req, msg.str("code").orEmpty(), msg.str("msg").orEmpty())
            "chat" -> {
                if (msg.sid != sid) return
                listener.onChat(msg.seq ?: 0, msg.json.get("ts")?.asLong ?: 0, msg.str("json").orEmpty())
            }
            "alert" -> {
                if (msg.sid != sid) return
                listener.onAlert(msg.seq ?: 0, msg.str("kind").orEmpty(), msg.str("text").orEmpty())
            }
            "state" -> {
                if (msg.sid != sid) return
                onTopic(msg)
            }
            "session.config" -> {
                if (msg.sid != sid) return
                // Only the inner "config" object is kept. A missing one becomes an empty object
                // and a missing rev becomes 0.
                val settings = msg.obj("config")?.getAsJsonObject("config") ?: JsonObject()
                this.config = settings
                this.configRev = msg.int("rev") ?: 0
                // The listener gets a deep copy, so its edits don't change the stored config.
                listener.onConfig(this.configRev, settings.deepCopy())
            }
            "truncated" -> {
                // The replayed history has a gap; let the listener warn about it.
                if (msg.sid != sid) return
                listener.onTruncated()
            }
        }
    }

    private fun onTopic(msg: Msg) {
        val data = msg.obj("data") ?: return
        when (msg.str("topic")) {
            "inventory" -> listener.onInventory(parseInventory(data))
            "vitals" -> listener.onVitals(
                data.get("health").asFloat, data.get("food").asInt,
                data.get("alive").asBoolean, data.get("dimension")?.asString.orEmpty()
            )
            "players" -> listener.onPlayers(
                data.getAsJsonArray("players")?.map { p ->
                    val o = p.asJsonObject
                    RemotePlayer(o.strField("name"), o.strField("uuid"), o.strField("skin"), o.strField("display"))
                } ?: emptyList()
            )
            "map" -> listener.onMap(MapSnapshot.fromJson(data))
            "position" -> listener.onPosition(
                data.get("x").asDouble, data.get("y").asDouble, data.get("z").asDouble,
                data.get("yaw").asFloat, data.get("pitch").asFloat
            )
        }
    }

    private fun parseInventory(d: JsonObject): RemoteInventory {
        return RemoteInventory(
            d.get("held")?.asInt ?: 0,
            d.getAsJsonObject("window")?.let {
                RemoteWindow(it.get("id").asInt, it.get("type")?.asString ?: "GENERIC_INVENTORY", it.strField("name"))
            },
            parseItems(d, "player"),
            parseItems(d, "windowItems")
        )
    }

    /** Subscribes to an extra topic, now and on every later attach. */
    @Synchronized
    fun follow(topic: String) {
        // A duplicate follow sends nothing. Without a sid the topic is only recorded and is
        // subscribed on the next attach.
        if (!followed.add(topic)) return
        val s = sid ?: return
        phone?.subscribe(s, listOf(topic))
    }

    @Synchronized
    fun unfollow(topic: String) {
        // Unknown topics are ignored. Without a sid, removal just keeps the topic out of the next
        // attach.
        if (!followed.remove(topic)) return
        val s = sid ?: return
        phone?.unsubscribe(s, listOf(topic))
    }

    /** Fill a req/sid envelope and send; no-op until the session handle is known. */
    private fun command(type: String, build: JsonObject.() -> Unit) {
        val p = phone
        val s = sid
        if (p == null || s == null) return
        p.send(Msg.of(type) {
            // The request id is the command type, so acks and errors can only be told apart by
            // type.
            addProperty("req", type)
            addProperty("sid", s)
            build(this)
        })
    }

    fun move(forward: Boolean, back: Boolean, left: Boolean, right: Boolean, jump: Boolean, sneak: Boolean) =
        command("move") {
            addProperty("forward", forward); addProperty("back", back)
            addProperty("left", left); addProperty("right", right)
            addProperty("jump", jump); addProperty("sneak", sneak)
        }

    fun windowClick(windowId: Int, slot: Int, left: Boolean) =
        command("inv.click") {
            addProperty("windowId", windowId); addProperty("slot", slot); addProperty("left", left)
        }

    fun windowDrop(windowId: Int, slot: Int, single: Boolean) =
        command("inv.drop") {
            addProperty("windowId", windowId); addProperty("slot", slot); addProperty("single", single)
        }

    fun itemAction(slot: Int, action: String) =
        command("inv.action") { addProperty("slot", slot); addProperty("action", action) }

    /** Starts a repeating click on [slot] every [delayMs]. */
    fun startRecurrentClick(slot: Int, action: String, delayMs: Long) =
        command("inv.recurrent") {
            addProperty("slot", slot); addProperty("action", action); addProperty("delayMs", delayMs)
        }

    fun cancelRecurrentClick(slot: Int) =
        command("inv.recurrent.cancel") { addProperty("slot", slot) }

    fun closeWindow(windowId: Int) =
        command("inv.close") { addProperty("windowId", windowId) }

    /** Send a chat line for execution on the desktop. False until the session id is known. */
    fun sendChat(text: String): Boolean {
        val p = phone ?: return false
        val s = sid ?: return false
        p.sendChat(s, text, "send")
        return true
    }

    /** Sends new settings for the session at the current config revision. False until the session id is known. */
    fun saveConfig(settings: JsonObject): Boolean {
        val p = phone ?: return false
        val s = sid ?: return false
        // Wrapped under "config" to match the nested shape read in "session.config". It is sent
        // with the last revision received, 0 before any.
        val wrap = JsonObject().apply { add("config", settings) }
        p.setConfig(s, configRev, wrap, "config")
        return true
    }

    fun requestTab(text: String): Boolean {
        val p = phone ?: return false
        val s = sid ?: return false
        p.send(Msg.of("tab") {
            addProperty("req", "tab"); addProperty("sid", s); addProperty("text", text)
        })
        return true
    }

    fun respawn() = command("respawn") { }

    /** Stops the remote session. */
    fun stop() {
        val s = sid ?: return
        // Does nothing until a sid is known.
        phone?.stopSession(s, "stop")
    }

    /** Resumes a stopped session rather than starting a new one. */
    fun resumeSession() {
        val s = sid ?: return
        phone?.resumeSession(s, "resume")
    }

    /** Starts the target's session again. */
    fun restart() {
        // Sent even when a sid is held. If the ack names a different sid, the client switches to
        // it and reports it as created.
        phone?.startSession(target.serverJson(), target.account.toJson(), target.config, "start")
    }

    private fun JsonObject.strField(k: String): String? {
        val e = get(k) ?: return null
        // Arrays, objects and JSON null give null instead of throwing.
        return if (e.isJsonPrimitive) e.asString else null
    }

    /** Int value of a primitive field, or null. */
    private fun JsonObject.intField(k: String): Int? {
        val e = get(k) ?: return null
        return if (e.isJsonPrimitive) e.asInt else null
    }

    private fun parseItems(d: JsonObject, key: String): List<RemoteItem> =
        d.getAsJsonArray(key)?.map { el ->
            val o = el.asJsonObject
            RemoteItem(
                o.intField("slot") ?: 0, o.intField("id") ?: 0, o.intField("data"),
                o.strField("name"), o.getAsJsonArray("desc")?.map { it.asString },
                o.intField("amount") ?: 1, o.intField("originalId") ?: 0, o.strField("itemName")
            )
        } ?: emptyList()
}
