/*
 * Reads and writes GeminiRequest JSON, with contents required and systemInstruction optional.
 * fromJson gathers both keys and uses a bit mask to track whether the defaulted parameter was
 * present. If it was present, fromJson calls the ordinary constructor; if not, it calls Kotlin's
 * synthetic defaults constructor, which is looked up by reflection and cached. toJson writes
 * contents and then systemInstruction.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeminiRequestJsonAdapter(moshi: Moshi) : JsonAdapter<GeminiRequest>() {
    private val options = JsonReader.Options.of("contents", "systemInstruction")
    private val listOfGeminiContentAdapter = moshi.adapter<List<GeminiContent>>(Types.newParameterizedType(List::class.java, GeminiContent::class.java), emptySet(), "contents")
    private val nullableGeminiContentAdapter = moshi.adapter<GeminiContent?>(GeminiContent::class.java, emptySet(), "systemInstruction")

    @Volatile
    private var constructorRef: Constructor<GeminiRequest>? = null

    override fun toString(): String = "GeneratedJsonAdapter(GeminiRequest)"

    override fun fromJson(reader: JsonReader): GeminiRequest {
        var contents: List<GeminiContent>? = null
        var systemInstruction: GeminiContent? = null
        // Bit 1 (value 2) stays set while systemInstruction is absent; the defaults constructor
        // reads a set bit as "use this parameter's default".
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    contents = listOfGeminiContentAdapter.fromJson(reader)
                    if (contents == null) {
                        // An explicit JSON null for contents fails here at once, while a missing
                        // key is only caught after the loop.
                        throw Util.unexpectedNull("contents", "contents", reader)
                    }
                }
                1 -> {
                    systemInstruction = nullableGeminiContentAdapter.fromJson(reader)
                    // Clearing bit 1 turns -1 into -3, marking the field as supplied even when its
                    // JSON value was null.
                    mask0 = mask0 and 2.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // -3 means the only defaulted parameter was given, so the plain constructor is used and
        // reflection is avoided.
        if (mask0 == -3) {
            if (contents == null) {
                throw Util.missingProperty("contents", "contents", reader)
            }
            return GeminiRequest(contents, systemInstruction)
        }

        // The defaults constructor takes the declared parameters, then the int mask, then a
        // marker. Concurrent first calls may each do the lookup, and each stores an equivalent
        // constructor.
        val localConstructor = constructorRef ?: GeminiRequest::class.java.getDeclaredConstructor(
            List::class.java, GeminiContent::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        
        // contents has no default, so it is required on this path as well.
        if (contents == null) {
            throw Util.missingProperty("contents", "contents", reader)
        }
        
        // With mask -1 (systemInstruction absent), the constructor puts the default null into
        // systemInstruction. The marker argument is passed as null.
        return localConstructor.newInstance(contents, systemInstruction, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: GeminiRequest?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("contents")
        listOfGeminiContentAdapter.toJson(writer, value.contents)
        writer.name("systemInstruction")
        nullableGeminiContentAdapter.toJson(writer, value.systemInstruction)
        writer.endObject()
    }
}
