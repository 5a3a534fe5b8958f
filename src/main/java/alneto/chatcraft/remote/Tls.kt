package alneto.chatcraft.remote

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine

/**
 * TLS construction. Engines are hardened (TLS 1.3/1.2 only, AEAD suites only); server engines
 * require no client certificate. Client engines pin the certificate via [PinnedTrustManager].
 */
object Tls {
    private val PROTOCOLS = listOf("TLSv1.3", "TLSv1.2")

    private fun harden(engine: SSLEngine): SSLEngine = engine.apply {
        // Protocols the JVM lacks are dropped. An engine may end up with only TLSv1.2, or with
        // none, in which case handshakes fail.
        engine.enabledProtocols = engine.supportedProtocols.filter { it in PROTOCOLS }.toTypedArray()
        engine.enabledCipherSuites = engine.supportedCipherSuites.filter { suite ->
            // TLS 1.3 suites (all AEAD) are always acceptable.
            val tls13 = suite.startsWith("TLS_AES_") || suite.startsWith("TLS_CHACHA20_")
            // TLS 1.2: AEAD only (GCM / CHACHA20), explicitly excluding CBC and RC4.
            val tls12 = suite.startsWith("TLS_ECDHE_") &&
                (suite.contains("_GCM_") || suite.contains("CHACHA20_POLY1305"))
            // Example: TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 passes.
            // TLS_RSA_WITH_AES_128_GCM_SHA256 fails because it has no ECDHE prefix.
            tls13 || tls12
        }.toTypedArray()
    }

    /** Client engine pinned to [pinnedSpkiSha256]; no hostname validation (the pin is the identity). */
    fun clientEngine(pinnedSpkiSha256: ByteArray): SSLEngine =
        clientEngine(PinnedTrustManager(pinnedSpkiSha256))

    /** Client engine pinned to the trust configured for [slot]. */
    fun clientEngineForSlot(slot: String): SSLEngine =
        clientEngine(PinnedTrustManager.forSlot(slot))

    private fun clientEngine(trust: PinnedTrustManager): SSLEngine {
        val ctx = SSLContext.getInstance("TLS")
        // No key managers are given, so the client presents no certificate.
        ctx.init(null, arrayOf(trust), SecureRandom())
        val engine = harden(ctx.createSSLEngine())
        // Set mode before the first handshake; SSLEngine rejects a change after it.
        engine.useClientMode = true
        return engine
    }

    /** Server engine presenting [keyStore]; no client auth. */
    fun serverEngine(keyStore: KeyStore, password: CharArray): SSLEngine {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(kmf.keyManagers, null, SecureRandom())
        val engine = harden(ctx.createSSLEngine())
        engine.useClientMode = false
        engine.needClientAuth = false
        // Setting want also clears need, so no client certificate is requested.
        engine.wantClientAuth = false
        return engine
    }
}
