package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * candidates is nullable, so a response without any (a blocked prompt) still parses.
 */
@JsonClass(generateAdapter = true)
data class GeminiResponse(
    @Json(name = "candidates") val candidates: List<GeminiCandidate>?
)
