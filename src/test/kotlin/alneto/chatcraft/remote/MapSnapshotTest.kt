/*
 * Checks that MapSnapshot survives toJson and fromJson. The centre chunk and each tile's cells
 * must come back equal, including an UNKNOWN cell. In a tile holding 0 upward, cells 0 to 254 must
 * come back unchanged and cell 255 must read as UNKNOWN. A tile whose data is only ten bytes long
 * must be dropped.
 */
package alneto.chatcraft.remote

import com.google.gson.JsonObject
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class MapSnapshotTest {
    @Test
    fun tilesSurviveTheWire() {
        // Index 5 holds UNKNOWN, so the marker itself must round-trip.
        val a = IntArray(MapSnapshot.CELLS) { it % 7 }.also { it[5] = MapSnapshot.UNKNOWN }
        val b = IntArray(MapSnapshot.CELLS) { 1000 + it % 3 }
        val back = MapSnapshot.fromJson(MapSnapshot(2, -3, mapOf((2 to -3) to a, (3 to -3) to b)).toJson())
        assertEquals(2, back.centerChunkX)
        assertEquals(-3, back.centerChunkZ)
        assertContentEquals(a, back.tiles[2 to -3])
        assertContentEquals(b, back.tiles[3 to -3])
    }

    @Test
    fun coloursPastThePaletteAndBadTilesReadAsUnknown() {
        val cells = IntArray(MapSnapshot.CELLS) { it }
        val json = MapSnapshot(0, 0, mapOf((0 to 0) to cells)).toJson()
        val tile = MapSnapshot.fromJson(json).tiles[0 to 0]!!
        assertContentEquals(cells.copyOf(255), tile.copyOf(255))
        assertEquals(MapSnapshot.UNKNOWN, tile[255])

        // This tile's data is only ten bytes long. It must be left out, so only (0, 0) remains.
        json.getAsJsonArray("tiles").add(JsonObject().apply {
            addProperty("x", 1); addProperty("z", 0); addProperty("d", Base64.getEncoder().encodeToString(ByteArray(10)))
        })
        assertEquals(setOf(0 to 0), MapSnapshot.fromJson(json).tiles.keys)
    }
}
