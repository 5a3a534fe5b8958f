package alneto.chatcraft.remote

/** One item stack in a window or the player's inventory. `name` is a raw chat component, or null. */
data class RemoteItem(
    val slot: Int,
    val id: Int,
    val data: Int?,
    val name: String?,
    val desc: List<String>?,
    val amount: Int,
    val originalId: Int,
    val itemName: String?,
)
