/*
 * Converts GeminiPart to and from a JSON object whose only recognised key is "text", which must be
 * present and non-null; any other key is skipped.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GeminiPartJsonAdapter(moshi: Moshi) : JsonAdapter<GeminiPart>() {
    private val options = JsonReader.Options.of("text")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "text")

    override fun toString(): String = "GeneratedJsonAdapter(GeminiPart)"

    override fun fromJson(reader: JsonReader): GeminiPart {
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "text" appears twice, the last value read wins.
                0 -> text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A JSON null for "text" has already failed at unexpectedNull, so reaching this throw
        // means the key never appeared at all.
        return GeminiPart(text ?: throw Util.missingProperty("text", "text", reader))
    }

    override fun toJson(writer: JsonWriter, value: GeminiPart?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value.text)
        writer.endObject()
    }
}
