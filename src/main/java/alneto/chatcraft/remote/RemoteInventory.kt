package alneto.chatcraft.remote

/** The relayed inventory: held hotbar slot, the open window if any, and the items of both. */
data class RemoteInventory(
    val held: Int,
    val window: RemoteWindow?,
    val player: List<RemoteItem>,
    val windowItems: List<RemoteItem>,
)
