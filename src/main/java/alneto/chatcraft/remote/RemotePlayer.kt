package alneto.chatcraft.remote

/** One row of the relayed tab list. */
data class RemotePlayer(val name: String?, val uuid: String?, val skin: String?, val display: String?)
