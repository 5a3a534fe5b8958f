/*
 * Checks PairingUri.parse. A well-formed URI yields the relay, slot, secret and a percent-decoded
 * name, and any broken rule yields null rather than an exception.
 */
package alneto.chatcraft.remote

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PairingUriTest {
    private val slot = "ab".repeat(32)
    private val secret = "0123456789abcdef0123456789abcdef"

    @Test
    fun parsesAGoodUri() {
        val uri = PairingUri.parse("chatcraft://pair?v=1&r=relay.example.net:443&s=$slot&k=$secret&n=My%20PC")!!
        assertEquals("relay.example.net:443", uri.relayHost)
        assertEquals(slot, uri.slot)
        assertEquals(secret, uri.pairSecret)
        assertEquals("My PC", uri.agentName)
    }

    @Test
    fun rejectsABrokenRule() {
        // Each null case below changes one part of this valid query: the scheme, version 2, a
        // slash in the relay, an uppercase slot, and a secret one character short.
        val good = "v=1&r=relay.example.net&s=$slot&k=$secret"
        assertNull(PairingUri.parse("https://pair?$good"))
        assertNull(PairingUri.parse("chatcraft://pair?${good.replace("v=1", "v=2")}"))
        assertNull(PairingUri.parse("chatcraft://pair?${good.replace("relay.example.net", "relay/x")}"))
        assertNull(PairingUri.parse("chatcraft://pair?${good.replace(slot, slot.uppercase())}"))
        assertNull(PairingUri.parse("chatcraft://pair?${good.replace(secret, secret.drop(1))}"))
    }
}
