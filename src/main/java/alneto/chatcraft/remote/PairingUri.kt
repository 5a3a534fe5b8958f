package alneto.chatcraft.remote

import java.net.URI
import java.net.URLDecoder

/**
 * A parsed `chatcraft://pair?...` URI, plus the agent's claimed name (UNAUTHENTICATED).
 */
class PairingUri(
    val relayHost: String,
    val slot: String,
    val pairSecret: String,
    val agentName: String, // label from the QR — UNAUTHENTICATED hint
) {
    companion object {
        /** Parse a `chatcraft://pair?...` URI. Returns null unless it is well-formed protocol-1. */
        fun parse(text: String): PairingUri? {
            val uri = try {
                URI.create(text.trim())
            } catch (e: Exception) {
                return null
            }
            if (uri.scheme != "chatcraft" || uri.host != "pair") return null
            // Pairs with no '=' or an empty key are dropped. A repeated key keeps its last value.
            // No query at all rejects the URI.
            val q = uri.rawQuery?.split('&')?.mapNotNull {
                val i = it.indexOf('=')
                if (i <= 0) null else
                    it.substring(0, i) to URLDecoder.decode(it.substring(i + 1), Charsets.UTF_8)
            }?.toMap() ?: return null
            if (q["v"] != "1") return null
            // Host characters with an optional port of up to five digits. The port's numeric range
            // is not checked.
            val relay = q["r"]?.takeIf { it.matches(Regex("[A-Za-z0-9.-]+(:[0-9]{1,5})?")) } ?: return null
            val slot = q["s"]?.takeIf { Pin.isSlot(it) } ?: return null
            val secret = q["k"]?.takeIf { it.matches(Regex("[0-9a-f]{32}")) } ?: return null
            val name = q["n"] ?: "computer"
            // The name is capped at 64 characters and defaults to "computer".
            return PairingUri(relay, slot, secret, name.take(64))
        }
    }
}
