package alneto.chatcraft.remote

import com.google.gson.JsonObject

/** Receives decoded events from the relay. All methods default to no-ops so a caller only
 *  implements what it needs. */
interface RemoteSessionListener {
    fun onAttached(sid: String, created: Boolean) {}
    fun onSessionState(state: String, reason: String?) {}
    fun onTrialLeft(seconds: Long) {}
    fun onChat(seq: Long, timestamp: Long, adventureJson: String) {}
    fun onAlert(seq: Long, kind: String, text: String) {}
    fun onVitals(health: Float, food: Int, alive: Boolean, dimension: String) {}
    fun onPosition(x: Double, y: Double, z: Double, yaw: Float, pitch: Float) {}
    fun onTruncated() {}
    fun onPlayers(players: List<RemotePlayer>) {}
    /**
     * start and length are nullable, so a result may carry matches without any replacement range.
     */
    fun onTabResult(matches: List<String>, start: Int?, length: Int?) {}
    fun onInventory(inventory: RemoteInventory) {}
    fun onConfig(rev: Int, config: JsonObject) {}
    /** A relayed map snapshot. */
    fun onMap(map: MapSnapshot) {}
    /**
     * req is nullable, so an error is not always tied to a request.
     */
    fun onError(req: String?, code: String, text: String) {}
}
