package alneto.chatcraft.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64

/**
 * A snapshot of the map tile cache, as wire-JSON.
 *
 * `tiles` maps a chunk coordinate (cx, cz) to 256 map-colour ids (one per 16x16
 * block column). The wire form uses a per-snapshot palette and packs each tile's
 * 256 cells into a 256-byte base64 string. `cx`/`cz` is the view centre at
 * snapshot time.
 */
class MapSnapshot(
    val centerChunkX: Int,
    val centerChunkZ: Int,
    val tiles: Map<Pair<Int, Int>, IntArray>
) {
    fun toJson(): JsonObject {
        val palette = mutableListOf<Int>()
        val index = HashMap<Int, Int>()
        // Ids are given in first-seen order. Once 255 colours are used, each new colour maps to 0
        // and decodes as UNKNOWN.
        fun idOf(color: Int): Int {
            index[color]?.let { return it }
            // Palette value 0 is reserved for UNKNOWN; real colours are 1..255.
            val id = if (palette.size < 255) { palette.add(color); palette.size } else 0
            index[color] = id
            return id
        }
        val tilesArr = JsonArray()
        for ((chunk, cells) in tiles) {
            // cells needs at least 256 entries, or indexing throws.
            val bytes = ByteArray(CELLS) { i ->
                val c = cells[i]
                // UNKNOWN bypasses the palette, so it never uses one of the 255 slots. Ids
                // 128..255 become negative bytes, which fromJson masks back.
                if (c == UNKNOWN) 0 else idOf(c).toByte()
            }
            tilesArr.add(JsonObject().apply {
                addProperty("x", chunk.first)
                addProperty("z", chunk.second)
                addProperty("d", Base64.getEncoder().encodeToString(bytes))
            })
        }
        return JsonObject().apply {
            addProperty("cx", centerChunkX)
            addProperty("cz", centerChunkZ)
            add("palette", JsonArray().also { a -> palette.forEach { a.add(it) } })
            add("tiles", tilesArr)
        }
    }

    companion object {
        const val CELLS = 256
        const val UNKNOWN = -1

        /** Reconstruct from the wire form. Tiles of the wrong length are skipped. */
        fun fromJson(o: JsonObject): MapSnapshot {
            val palette = o.getAsJsonArray("palette")?.map { it.asInt } ?: emptyList()
            val tiles = HashMap<Pair<Int, Int>, IntArray>()
            // A missing palette or tiles array gives empty results. Missing cx/cz default to 0.
            for (e in o.getAsJsonArray("tiles") ?: JsonArray()) {
                val t = e.asJsonObject
                val bytes = Base64.getDecoder().decode(t["d"].asString)
                if (bytes.size != CELLS) continue // reject wrong-length tiles
                val chunk = t["x"].asInt to t["z"].asInt
                tiles[chunk] = IntArray(CELLS) { i ->
                    val id = bytes[i].toInt() and 0xFF
                    // Ids are 1-based, e.g. byte 3 reads palette[2]. Ids beyond the palette become
                    // UNKNOWN instead of throwing.
                    if (id == 0 || id > palette.size) UNKNOWN else palette[id - 1]
                }
            }
            return MapSnapshot(o.get("cx")?.asInt ?: 0, o.get("cz")?.asInt ?: 0, tiles)
        }
    }
}
