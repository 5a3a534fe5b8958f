package alneto.chatcraft.remote

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Stand-in for the relay between phone and agent, which is not this project: in-process, no
 * sockets. An agent registers under its slot; a phone connects to a slot. Bytes pass each way in
 * order on the relay's own threads, one a direction, never on the sender's, so neither side's
 * channel lock is held while the other's is taken. The relay host of a pairing URI is only a label
 * here.
 */
class StubRelay {
    /** What a side hands the relay: where the other side's bytes, text lines and close go. */
    class End(val onBytes: (ByteArray) -> Unit, val onText: (String) -> Unit = {}, val onClosed: () -> Unit = {})

    private val agents = ConcurrentHashMap<String, (Connection) -> End>()

    /** Takes phone connections to [slot]; [accept] gets each one and gives the agent's end of it. */
    fun register(slot: String, accept: (Connection) -> End) {
        agents[slot] = accept
    }

    /** A phone reaches [slot]. With no agent there, its bytes are answered with the text `agent_offline`. */
    fun connect(slot: String, phone: End): Connection =
        Connection(phone).also { c -> c.agent = agents[slot]?.invoke(c) }

    /** One phone's connection to an agent. Either side may close it; both are told. */
    class Connection internal constructor(private val phone: End) {
        internal var agent: End? = null
        private val toAgent = worker()
        private val toPhone = worker()
        private var open = true

        /** Bytes from the phone. */
        fun sendToAgent(bytes: ByteArray) {
            val a = agent
            if (a == null) post(toPhone) { phone.onText("agent_offline") } else post(toAgent) { a.onBytes(bytes) }
        }

        /** Bytes from the agent. */
        fun sendToPhone(bytes: ByteArray) = post(toPhone) { phone.onBytes(bytes) }

        @Synchronized
        fun close() {
            if (!open) return
            open = false
            toPhone.execute { phone.onClosed() }
            toAgent.execute { agent?.onClosed?.invoke() }
            toPhone.shutdown()
            toAgent.shutdown()
        }

        @Synchronized
        private fun post(direction: ExecutorService, task: () -> Unit) {
            if (open) direction.execute(task)
        }

        private fun worker() = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
}
