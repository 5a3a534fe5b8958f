package alneto.chatcraft.remote

/** Reconnect backoff: 1s → 2s → 4s … capped at [maxSec] (30s by default). */
class Backoff(private val maxSec: Long = 30) {
    private var next = 1L

    fun nextDelayMs(): Long {
        val d = next * 1000
        // Doubling stops at maxSec, so delays run 1, 2, 4, 8, 16, 30, 30… seconds.
        next = minOf(next * 2, maxSec)
        return d
    }

    fun reset() {
        next = 1
    }
}
