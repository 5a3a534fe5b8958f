package alneto.chatcraft.remote

/** Callback surface for the phone client. */
interface PhoneListener {
    /**
     * All callbacks default to no-ops, so implementers override only what they need.
     */
    fun onState(state: PhoneState) {}
    fun onPaired(credentials: Credentials) {}
    /** Null after pairing; the welcome message after auth. */
    fun onAuthed(welcome: Msg?) {}
    /** Any inbound after auth, already passed the per-session seq gate (chat/alert de-duped). */
    fun onMessage(msg: Msg) {}
    /**
     * Called only before auth.
     */
    fun onError(code: String, text: String) {}
    fun onClosed(error: Throwable?) {}
}
