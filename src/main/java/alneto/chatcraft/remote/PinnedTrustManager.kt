/*
 * Builds an X509TrustManager that accepts a server only by comparing the SHA-256 of its first
 * certificate's encoded public key with a fixed pin.
 */
package alneto.chatcraft.remote

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.HexFormat
import javax.net.ssl.X509TrustManager

/**
 * Trusts a server chain only when the SHA-256 of its first certificate's public key equals
 * [pinnedSpkiSha256]. No CA, date or host name checks: the pin is the identity.
 */
class PinnedTrustManager(private val pinnedSpkiSha256: ByteArray) : X509TrustManager {

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null or empty chain fails before any hashing.
        val cert = chain?.firstOrNull() ?: throw CertificateException("no certificate")
        val spki = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
        // MessageDigest.isEqual takes the same time no matter where the digests first differ. A
        // pin of the wrong length never matches.
        if (!MessageDigest.isEqual(spki, pinnedSpkiSha256)) throw CertificateException("pin mismatch")
    }

    /** Clients are never trusted: the phone is the only client and it presents no certificate. */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not accepted")
    }

    /**
     * No issuers are listed, since none is used to judge a chain.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

    /**
     * In forSlot, parseHex throws IllegalArgumentException on odd-length or non-hex input. Every
     * string that Pin.isSlot accepts parses to 32 bytes.
     */
    companion object {
        /** The pin a slot names: its hex decoded. */
        fun forSlot(slot: String): PinnedTrustManager =
            PinnedTrustManager(HexFormat.of().parseHex(slot))
    }
}
