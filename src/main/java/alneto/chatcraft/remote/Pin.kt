/*
 * Tells whether a string has slot form: exactly 64 lowercase hex characters.
 */
package alneto.chatcraft.remote

/**
 * A slot is the agent's pin: the SHA-256 of its certificate's public key (SubjectPublicKeyInfo),
 * as 64 lowercase hex characters.
 */
object Pin {
    private val SLOT = Regex("[0-9a-f]{64}")

    fun isSlot(s: String): Boolean = SLOT.matches(s)
}
