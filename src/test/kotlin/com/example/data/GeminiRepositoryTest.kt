/*
 * Calls GeminiRepository's tip-of-the-day against the local Gemini stub, which echoes the request
 * text after a fixed prefix. Whatever the tip contains is therefore what the app put into its
 * prompt. A second case checks that, with no API key stored, the repository returns its localized
 * fallback without sending any request.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeminiRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    /**
     * A fixed date makes the expected period name and day position ("day 12 of 20") constant.
     */
    private val date = LocalDate.of(2025, 1, 5)

    @Test
    fun tipAsksForTheDaysPeriodAndMoonInTheLanguage() {
        EphemerisRepository.initialize(context)
        // commit() writes synchronously, so the base URL and key are stored before the repository
        // reads them.
        prefs.edit().putString("gemini_base_url", TestStubs.gemini.url("/").toString())
            .putString("gemini_api_key", "test-key").commit()

        val tip = runBlocking { GeminiRepository.getHaddadHocineTipOfTheDay(context, date, "en") }

        assertTrue(tip, tip.startsWith("[stand-in] "))
        // The period and its day count come from EphemerisRepository, which is initialized just
        // above for that reason.
        assertTrue(tip, tip.contains("Uḍan Iberkanen") && tip.contains("day 12 of 20"))
        assertTrue(tip, tip.contains(calculateMoonPhase(date).getLocalizedName("en")))
        assertTrue(tip, tip.contains("Answer in English"))
    }

    @Test
    fun noKeyMeansNothingSent() {
        prefs.edit().putString("gemini_base_url", TestStubs.gemini.url("/").toString()).commit()
        val before = TestStubs.gemini.requestCount

        val tip = runBlocking { GeminiRepository.getHaddadHocineTipOfTheDay(context, date, "fr") }

        assertEquals("Conseil du jour indisponible.", tip)
        // An unchanged request count shows the missing key is caught before any network call.
        assertEquals(before, TestStubs.gemini.requestCount)
    }
}
