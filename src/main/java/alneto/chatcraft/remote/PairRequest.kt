package alneto.chatcraft.remote

/**
 * What the phone offers the desktop in a `pair` frame.
 *
 * [pushToken] is this device's push token and [apnsEnv] the APNs environment it belongs to;
 * both are optional.
 */
class PairRequest(
    val pairSecret: String,
    val deviceName: String,
    val platform: String,
    val pushToken: String?,
    val apnsEnv: String?,
)
