package alneto.chatcraft.remote

import com.google.gson.JsonObject

/** The server + account + optional config of a session. `version` may be null, in which case it is
 *  left out of [serverJson]. */
class SessionTarget(
    val host: String,
    val port: Int,
    val version: Int?,
    val forge: Boolean,
    val account: AccountRef,
    val config: JsonObject = JsonObject(),
) {
    /**
     * config is not written here; only the server fields are.
     */
    fun serverJson(): JsonObject = JsonObject().apply {
        addProperty("host", host)
        addProperty("port", port)
        // A null version omits the key instead of writing a JSON null.
        if (version != null) addProperty("version", version)
        addProperty("forge", forge)
    }
}
