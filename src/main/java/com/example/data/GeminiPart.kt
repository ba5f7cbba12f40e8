/*
 * Holds a single required "text" string for one content part.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiPart(
    @Json(name = "text") val text: String
)
