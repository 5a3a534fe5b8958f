/*
 * Holds an account's type, name and uuid and converts it to and from Gson JSON. fromJson accepts a
 * null object or missing fields, defaulting type to "offline", and for "microsoft" entries it
 * discards any stored name, so only the uuid survives a round trip. sameAs compares type exactly
 * and name and uuid case-insensitively, with two nulls counting as equal.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A serialized account reference. Carries no token material.
 * type: "offline" | "microsoft".
 */
data class AccountRef(
    val type: String,
    val name: String? = null,
    val uuid: String? = null
) {
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("type", type)
        // A null name or uuid is left out instead of being written as JSON null; fromJson reads
        // the absent key back as null.
        name?.let { addProperty("name", it) }
        uuid?.let { addProperty("uuid", it) }
    }

    /** Identity comparison: exact type, case-insensitive name and uuid. */
    fun sameAs(other: AccountRef): Boolean =
        type == other.type &&
            name.equals(other.name, ignoreCase = true) &&
            uuid.equals(other.uuid, ignoreCase = true)

    companion object {
        fun offline(name: String): AccountRef = AccountRef("offline", name = name)
        fun microsoft(uuid: String, name: String? = null): AccountRef =
            AccountRef("microsoft", name = name, uuid = uuid)

        fun fromJson(o: JsonObject?): AccountRef = AccountRef(
            type = o.str("type") ?: "offline",
            name = if (o.str("type") == "microsoft") null else o.str("name"),
            uuid = o.str("uuid")
        )

        // Yields null for a null object, a missing key or a non-primitive value such as an array
        // or JSON null.
        private fun JsonObject?.str(k: String): String? =
            this?.get(k)?.takeIf { it.isJsonPrimitive }?.asString
    }
}
