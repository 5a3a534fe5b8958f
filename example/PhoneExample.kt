/*
 * Runs the phone side end to end against a StubAgent on a StubRelay. It prints and parses the
 * agent's pairing URI, pairs once to get credentials, then opens a second connection with those
 * credentials and drives a RemoteSessionClient from that phone's callbacks. Callbacks arrive on
 * other threads, so the main thread waits on a queue and two latches, each limited to ten seconds.
 * The session client and the phone client need each other, so the session reads lastSeq through a
 * lambda over a lateinit phone that is assigned before start.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The README's example: the phone app's part, against the stand-in agent and relay of `stubs/`.
 * Pairs, connects again with the credentials, attaches a session of the target in the arguments
 * (host, port, offline account name), follows vitals and position, says each line of standard input
 * as chat and prints every event. At the end of input it stops the session and closes.
 */
fun main(args: Array<String>) {
    val relay = StubRelay()
    val agent = StubAgent(relay)
    println("pairing URI: ${agent.pairingUri}")
    val uri = PairingUri.parse(agent.pairingUri) ?: error("not a pairing URI")

    val paired = LinkedBlockingQueue<Credentials>()
    // The first connection carries a pair request and no credentials. Its listener only records
    // the credentials and prints error codes.
    val (pairing, pairingLink) = phoneOn(relay, uri.slot, null, PairRequest(uri.pairSecret, "example phone", "jvm", null, null),
        object : PhoneListener {
            override fun onPaired(credentials: Credentials) { paired.add(credentials) }
            override fun onError(code: String, text: String) = println("error: $code")
        })
    pairing.start()
    // poll gives null after ten seconds without credentials, and error then ends the program.
    val credentials = paired.poll(10, TimeUnit.SECONDS) ?: error("not paired")
    println("paired with ${uri.agentName} as device ${credentials.deviceId}")
    // The pairing connection is closed once the credentials are in hand. The session runs over the
    // next connection.
    pairingLink.close()

    // The arguments are host, port and offline name, with defaults of localhost, 25565 and Bot. A
    // port that is not a number throws from toInt.
    val target = SessionTarget(args.getOrElse(0) { "localhost" }, args.getOrNull(1)?.toInt() ?: 25565, null, false,
        AccountRef.offline(args.getOrElse(2) { "Bot" }))
    val attached = CountDownLatch(1)
    val stopped = CountDownLatch(1)
    lateinit var phone: PhoneClient
    // This lambda must not run before phone is assigned below, because reading an unassigned
    // lateinit throws.
    val session = RemoteSessionClient(target, { phone.lastSeq(it) }, object : RemoteSessionListener {
        override fun onAttached(sid: String, created: Boolean) {
            println("attached $sid (created: $created)")
            attached.countDown()
        }
        override fun onSessionState(state: String, reason: String?) {
            println("session state: $state")
            if (state == SessionState.STOPPED) stopped.countDown()
        }
        override fun onChat(seq: Long, timestamp: Long, adventureJson: String) = println("chat #$seq: $adventureJson")
        override fun onVitals(health: Float, food: Int, alive: Boolean, dimension: String) =
            println("vitals: health $health, food $food, alive $alive, $dimension")
        override fun onPosition(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) = println("position: $x $y $z")
        override fun onConfig(rev: Int, config: JsonObject) = println("config rev $rev: $config")
        override fun onError(req: String?, code: String, text: String) = println("error: $code for $req")
    })
    session.follow("vitals")
    session.follow("position")
    val (client, link) = phoneOn(relay, uri.slot, credentials, null, object : PhoneListener {
        override fun onState(state: PhoneState) = println("phone: $state")
        // The session client has no connection of its own. The phone's auth and every later
        // message are passed on to it.
        override fun onAuthed(welcome: Msg?) = session.onAuthed(phone, welcome)
        override fun onMessage(msg: Msg) = session.onMessage(msg)
    })
    // phone is set before start, so the lateinit reads in the lambdas above find it.
    phone = client
    phone.start()
    if (!attached.await(10, TimeUnit.SECONDS)) error("not attached")
    // readLine returns null at the end of input, which ends the sequence. Each line is sent as
    // chat, and the result of sendChat is ignored.
    generateSequence(::readLine).forEach { session.sendChat(it) }
    session.stop()
    // The wait for STOPPED is bounded and its result is ignored, so closing goes ahead even if
    // that state never arrives.
    stopped.await(10, TimeUnit.SECONDS)
    phone.close()
    link.close()
}

/** A phone client on [relay], not yet started: the relay's bytes, text and close go to it. */
fun phoneOn(relay: StubRelay, slot: String, credentials: Credentials?, pairing: PairRequest?, listener: PhoneListener): Pair<PhoneClient, StubRelay.Connection> {
    lateinit var phone: PhoneClient
    // The End lambdas read phone only when the relay calls them. phone is assigned on the next
    // line, before the client is started.
    val link = relay.connect(slot, StubRelay.End({ phone.onBytes(it) }, { phone.onText(it) }, { phone.onTransportClosed() }))
    // link::sendToAgent is how the client writes its bytes. The returned pair lets the caller
    // start the client and later close the link.
    phone = PhoneClient(slot, credentials, pairing, listener, link::sendToAgent)
    return phone to link
}
