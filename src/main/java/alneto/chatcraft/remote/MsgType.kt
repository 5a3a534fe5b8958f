package alneto.chatcraft.remote

/** Wire message type tags used by both peers. */
object MsgType {
    // Transport.
    const val HELLO = "hello"
    /**
     * Each value is sent as Msg.t and compared exactly on both peers. Changing one breaks
     * communication with a peer that still uses the old string.
     */
    const val PAIR = "pair"
    const val PAIRED = "paired"

    // Core session.
    const val AUTH = "auth"
    const val WELCOME = "welcome"
    const val ERR = "err"
    const val ACK = "ack"
    const val RESUME = "resume"

    // Device management.
    const val DEVICE_LIST = "device.list"
    const val DEVICE_REMOVE = "device.remove"

    // Push tokens.
    const val PUSH_TOKEN = "push.token"

    // Microsoft account login.
    const val MS_LOGIN = "ms.login"
    const val MS_CANCEL = "ms.cancel"
    const val MS_CODE = "ms.code"
    const val MS_DONE = "ms.done"
    const val MS_FAILED = "ms.failed"
    const val MS_ACCOUNTS = "ms.accounts"
    const val MS_REMOVE = "ms.remove"
}
