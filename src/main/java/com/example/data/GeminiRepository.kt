/*
 * Builds a one-turn prompt from a date's agrarian-calendar period and moon phase, sends it through
 * a Retrofit service set up from stored settings, and returns the first text part of the first
 * candidate. Settings come from "dz_ephemeride_prefs" on every call, so a changed key or base URL
 * takes effect on the next request.
 */
package com.example.data

import android.content.Context
import java.time.LocalDate
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object GeminiRepository {
    private const val DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com/"

    /**
     * Asks Gemini for the day's farming tip in the given language. Without an API key in the
     * settings nothing is sent and a localized "unavailable" text comes back. Network and parsing
     * errors are thrown to the caller.
     */
    suspend fun getHaddadHocineTipOfTheDay(context: Context, date: LocalDate, lang: String): String {
        val unavailable = when (lang) {
            "ar" -> "نصيحة اليوم غير متوفرة."
            "en" -> "Tip of the day unavailable."
            "ber" -> "Tawṣit n wass ur tella ara."
            else -> "Conseil du jour indisponible."
        }
        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        val apiKey = prefs.getString("gemini_api_key", null)
        if (apiKey.isNullOrBlank()) return unavailable
        // Retrofit requires the base URL to end in "/", or build() throws
        // IllegalArgumentException.
        val baseUrl = prefs.getString("gemini_base_url", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL

        val service = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(GeminiApiService::class.java)

        val prompt = GeminiContent(listOf(GeminiPart(buildPrompt(date, lang))), "user")
        val response = service.generateContent(apiKey, GeminiRequest(listOf(prompt)))
        // Any empty or null level, such as a response with no candidates, yields the localized
        // unavailable text instead of throwing.
        return response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text ?: unavailable
    }

    private fun buildPrompt(date: LocalDate, lang: String): String {
        val language = when (lang) {
            "ar" -> "Arabic"
            "en" -> "English"
            "ber" -> "Kabyle Berber (Latin script)"
            else -> "French"
        }
        // The period description is always in English, whatever lang is; the prompt's last
        // sentence sets the answer language separately. A null result becomes the transition
        // wording.
        val period = EphemerisRepository.getActivePeriodInfo(date)?.let { (p, day, total) ->
            "the period \"${p.name}\", day $day of $total (${p.seasonEn}): ${p.descriptionEn}"
        } ?: "a transition interval between periods"
        val moon = calculateMoonPhase(date).getLocalizedName("en")
        return "Date: $date. Algerian agrarian calendar: $period Moon phase: $moon. " +
            "Give one short, practical farming tip for this day drawn from traditional Algerian " +
            "agrarian wisdom, in at most three sentences. Answer in $language only."
    }
}
