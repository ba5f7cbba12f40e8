/*
 * Reads and writes GeminiContent as a JSON object with a required "parts" array and an optional
 * "role" string, passing each field to an adapter taken once from the given Moshi instance. The
 * options table fixes what selectName returns: 0 for "parts", 1 for "role" and -1 for any other
 * name. fromJson gathers fields in locals and builds the object only after endObject, so key order
 * does not matter and a repeated key overwrites the earlier value.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GeminiContentJsonAdapter(moshi: Moshi) : JsonAdapter<GeminiContent>() {
    private val options = JsonReader.Options.of("parts", "role")
    private val listOfGeminiPartAdapter = moshi.adapter<List<GeminiPart>>(Types.newParameterizedType(List::class.java, GeminiPart::class.java), emptySet(), "parts")
    private val nullableStringAdapter = moshi.adapter<String?>(String::class.java, emptySet(), "role")

    override fun toString(): String = "GeneratedJsonAdapter(GeminiContent)"

    /**
     * An absent role gives null, the same as the constructor's default.
     */
    override fun fromJson(reader: JsonReader): GeminiContent {
        var parts: List<GeminiPart>? = null
        var role: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A "parts" key holding JSON null is rejected here with unexpectedNull; a key that
                // never appears is rejected only at the end with missingProperty.
                0 -> parts = listOfGeminiPartAdapter.fromJson(reader) ?: throw Util.unexpectedNull("parts", "parts", reader)
                1 -> role = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Both the name and its whole value are consumed so the reader lands on the
                    // next key; skipping only the name would leave a nested value to be misread as
                    // a key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GeminiContent(parts ?: throw Util.missingProperty("parts", "parts", reader), role)
    }

    override fun toJson(writer: JsonWriter, value: GeminiContent?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("parts")
        listOfGeminiPartAdapter.toJson(writer, value.parts)
        writer.name("role")
        // A null role is handed to the delegate as a JSON null; when the writer's serializeNulls
        // is off, Moshi drops the pending "role" name along with it.
        nullableStringAdapter.toJson(writer, value.role)
        writer.endObject()
    }
}
