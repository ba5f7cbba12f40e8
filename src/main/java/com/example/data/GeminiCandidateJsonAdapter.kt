/*
 * Converts GeminiCandidate to and from JSON by hand, passing the nested content object to Moshi's
 * GeminiContent adapter. Reading walks the object's keys, keeps only content and skips every other
 * key. Writing emits the content name every time, followed by whatever the nested adapter writes
 * for its value.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class GeminiCandidateJsonAdapter(moshi: Moshi) : JsonAdapter<GeminiCandidate>() {
    /**
     * selectName returns 0 for the content key and -1 for any key not listed here.
     */
    private val options = JsonReader.Options.of("content")
    private val nullableGeminiContentAdapter = moshi.adapter<GeminiContent?>(GeminiContent::class.java, emptySet(), "content")

    override fun toString(): String = "GeneratedJsonAdapter(GeminiCandidate)"

    override fun fromJson(reader: JsonReader): GeminiCandidate {
        // If the content key never appears, content stays null and the candidate is built without
        // it.
        var content: GeminiContent? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> content = nullableGeminiContentAdapter.fromJson(reader)
                -1 -> {
                    // The name and the value of an unknown key are both consumed, so the reader is
                    // positioned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GeminiCandidate(content)
    }

    override fun toJson(writer: JsonWriter, value: GeminiCandidate?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("content")
        nullableGeminiContentAdapter.toJson(writer, value.content)
        writer.endObject()
    }
}
