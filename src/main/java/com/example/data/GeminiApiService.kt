/*
 * Retrofit endpoint that posts a GeminiRequest as the JSON body with the API key as a query
 * parameter, and suspends until a GeminiResponse is parsed.
 */
package com.example.data

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GeminiApiService {
    @POST("v1beta/models/gemini-3.5-flash:generateContent")
    suspend fun generateContent(
        @Query("key") apiKey: String,
        @Body request: GeminiRequest
    ): GeminiResponse
}
