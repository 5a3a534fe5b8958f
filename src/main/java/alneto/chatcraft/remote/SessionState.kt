/*
 * Lifecycle states as string constants, compared against the state strings parsed into
 * SessionInfo.
 */
package alneto.chatcraft.remote

/** Session lifecycle states. */
object SessionState {
    const val STOPPED = "STOPPED"
    const val CONNECTING = "CONNECTING"
    const val JOINED = "JOINED"
    const val RECONNECT_WAIT = "RECONNECT_WAIT"
    const val PAUSED_ELSEWHERE = "PAUSED_ELSEWHERE"
    const val NEEDS_LOGIN = "NEEDS_LOGIN"
    const val FAILED = "FAILED"
}
