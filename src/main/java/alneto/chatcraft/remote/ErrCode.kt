/*
 * Collects the `err` code strings as compile-time constants, so callers compare against shared
 * values instead of literals.
 */
package alneto.chatcraft.remote

/** Typed `err` codes. */
object ErrCode {
    const val BAD_PAIR_SECRET = "bad_pair_secret"
    const val BAD_AUTH = "bad_auth"
    const val DEVICE_LIMIT = "device_limit"
    const val UNEXPECTED = "unexpected"
    const val STALE = "stale"
}
