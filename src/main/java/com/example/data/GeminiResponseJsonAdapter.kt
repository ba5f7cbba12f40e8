/*
 * Reads and writes GeminiResponse, whose only recognised key is "candidates". Every other
 * top-level key in a response is skipped, so extra fields from the service are ignored.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class GeminiResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GeminiResponse>() {
    private val options = JsonReader.Options.of("candidates")
    private val nullableListOfGeminiCandidateAdapter = moshi.adapter<List<GeminiCandidate>>(Types.newParameterizedType(List::class.java, GeminiCandidate::class.java), emptySet(), "candidates")

    override fun toString(): String = "GeneratedJsonAdapter(GeminiResponse)"

    /**
     * An absent or JSON-null "candidates" leaves candidates null rather than failing.
     */
    override fun fromJson(reader: JsonReader): GeminiResponse {
        var candidates: List<GeminiCandidate>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // This field has no unexpectedNull or missingProperty check, unlike the required
                // fields elsewhere. For example, an empty object {} parses into
                // GeminiResponse(null).
                0 -> candidates = nullableListOfGeminiCandidateAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return GeminiResponse(candidates)
    }

    override fun toJson(writer: JsonWriter, value: GeminiResponse?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("candidates")
        nullableListOfGeminiCandidateAdapter.toJson(writer, value.candidates)
        writer.endObject()
    }
}
