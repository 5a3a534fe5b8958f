package alneto.chatcraft.remote

/** One open screen window. `nameJson` is a raw chat component, or null. */
data class RemoteWindow(val id: Int, val type: String, val nameJson: String?)
