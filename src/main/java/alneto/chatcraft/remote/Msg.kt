package alneto.chatcraft.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

/**
 * The wire envelope: a JSON object with a type `t` plus flat, type-specific fields.
 * Builders write the fields they need; readers ask for exactly what they know is there.
 */
class Msg(val json: JsonObject) {

    /**
     * Absent or non-string-like "t" reads as "", which decode rejects, so every decoded Msg has a
     * non-empty type.
     */
    val t: String get() = json.get("t")?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    /** The `seq` number, or null when absent or not a number. */
    val seq: Long? get() = json.get("seq")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrNull() }

    val sid: String? get() = str("sid")
    val req: String? get() = str("req")

    /**
     * A number or boolean primitive comes back as its text form; only objects, arrays and JSON
     * null give null.
     */
    fun str(name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * A non-numeric value gives null instead of throwing.
     */
    fun int(name: String): Int? = json.get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

    fun obj(name: String): JsonObject? = json.get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    fun encode(): ByteArray = json.toString().toByteArray(Charsets.UTF_8)

    override fun toString(): String = json.toString()

    companion object {
        const val MAX_JSON_DEPTH = 64

        // build runs after "t" is set, so a build that adds "t" replaces the type.
        fun of(t: String, build: JsonObject.() -> Unit = {}): Msg =
            Msg(JsonObject().apply { addProperty("t", t); build() })

        /** Decode one frame body; throws [ProtocolViolation] on malformed input. */
        fun decode(bytes: ByteArray): Msg {
            val text = String(bytes, Charsets.UTF_8)
            // Runs before parseString because building the tree recurses once per nesting level.
            checkDepth(text)
            val element = try {
                JsonParser.parseString(text)
            } catch (e: Exception) {
                // Every parser failure becomes ProtocolViolation, so callers handle a single
                // exception type.
                throw ProtocolViolation("not JSON")
            }
            if (!element.isJsonObject) throw ProtocolViolation("not an object")
            val msg = Msg(element.asJsonObject)
            if (msg.t.isEmpty()) throw ProtocolViolation("missing type")
            return msg
        }

        /** Bound nesting before gson materialises the tree, so a hostile peer can't blow the stack. */
        private fun checkDepth(text: String) {
            // Lenient so it accepts the same input as parseString, which is also lenient.
            val reader = JsonReader(StringReader(text)).apply { isLenient = true }
            var depth = 0
            try {
                while (true) {
                    when (reader.peek()) {
                        JsonToken.BEGIN_ARRAY -> {
                            // Arrays and objects count alike: 64 nested openings pass and the 65th
                            // throws.
                            depth++
                            if (depth > MAX_JSON_DEPTH) throw ProtocolViolation("JSON nested too deeply")
                            reader.beginArray()
                        }
                        JsonToken.BEGIN_OBJECT -> {
                            depth++
                            if (depth > MAX_JSON_DEPTH) throw ProtocolViolation("JSON nested too deeply")
                            reader.beginObject()
                        }
                        JsonToken.END_ARRAY -> {
                            reader.endArray(); depth--
                        }
                        JsonToken.END_OBJECT -> {
                            reader.endObject(); depth--
                        }
                        JsonToken.NAME -> reader.nextName()
                        JsonToken.STRING,
                        JsonToken.NUMBER -> reader.nextString()
                        JsonToken.BOOLEAN -> reader.nextBoolean()
                        JsonToken.NULL -> reader.nextNull()
                        JsonToken.END_DOCUMENT -> return
                    }
                }
            } catch (e: ProtocolViolation) {
                // Rethrown here so the catch-all below cannot swallow the depth violation.
                throw e
            } catch (e: Exception) {
                // Malformed input is left for the parser to reject.
            }
        }
    }
}
