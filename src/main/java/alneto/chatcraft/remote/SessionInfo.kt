/*
 * Turns the sessions array of a welcome message into SessionInfo rows, which callers then filter
 * with isActive or match against a host, port and account.
 */
package alneto.chatcraft.remote

/** One row of the `welcome.sessions` array. */
class SessionInfo(
    val sid: String,
    val state: String,
    val host: String,
    val port: Int,
    val account: AccountRef,
    val lastSeq: Long,
) {
    /** True while the session is connecting, joined or waiting to reconnect. */
    val isActive get() = state == SessionState.CONNECTING ||
        state == SessionState.JOINED || state == SessionState.RECONNECT_WAIT

    /**
     * Host compares case-insensitively, port exactly, and account through sameAs.
     */
    fun matches(host: String, port: Int, account: AccountRef): Boolean =
        this.host.equals(host, ignoreCase = true) && this.port == port && this.account.sameAs(account)

    companion object {
        fun listFrom(welcome: Msg?): List<SessionInfo> {
            // A null message or an absent sessions array gives an empty list.
            val arr = welcome?.json?.getAsJsonArray("sessions") ?: return emptyList()
            return arr.mapNotNull { e ->
                val o = e.asJsonObject
                // Rows without port or account are skipped.
                if (!o.has("port") || !o.has("account")) return@mapNotNull null
                // Missing state, server or lastSeq default to STOPPED, an empty host and 0.
                SessionInfo(
                    sid = o["sid"].asString,
                    state = o["state"]?.asString ?: SessionState.STOPPED,
                    host = o["server"]?.asString ?: "",
                    port = o["port"].asInt,
                    account = AccountRef.fromJson(o.getAsJsonObject("account")),
                    lastSeq = o["lastSeq"]?.asLong ?: 0L,
                )
            }
        }
    }
}
