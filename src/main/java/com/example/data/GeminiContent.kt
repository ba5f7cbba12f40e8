package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * role is "user" in a request and "model" in a response; it may be absent.
 */
@JsonClass(generateAdapter = true)
data class GeminiContent(
    @Json(name = "parts") val parts: List<GeminiPart>,
    @Json(name = "role") val role: String? = null
)
