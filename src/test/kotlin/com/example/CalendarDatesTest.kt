/*
 * Checks the date strings for 2025-01-14 in the Gregorian, Amazigh and Hijri calendars. It also
 * checks that the berber_start_day preference moves the Amazigh New Year, which
 * EphemerisRepository takes up only when initialize is called.
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.EphemerisRepository
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarDatesTest {
    private val jan14 = LocalDate.of(2025, 1, 14)

    @Test
    fun yennayerDayInThreeCalendars() {
        assertEquals("mardi 14 janvier 2025", getLocalizedDateString(jan14, "fr"))
        assertEquals("Kraḍass 14 Yennayer 2025", getLocalizedDateString(jan14, "ber"))
        assertEquals("1 Yennayer 2975", getLocalizedAmazighDate(jan14, "fr"))
        // The day before Yennayer 1 closes the previous Amazigh year, here 2974, so the year turns
        // with the start day and not on 1 January.
        assertEquals("31 Dujember 2974", getLocalizedAmazighDate(jan14.minusDays(1), "fr"))
        assertEquals("14 رجب 1446 هـ", getLocalizedHijriDate(jan14, "ar"))
        assertEquals("14 Rajab 1446 AH", getLocalizedHijriDate(jan14, "en"))
    }

    @Test
    fun startDaySettingShiftsYennayer() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        // The value is committed before initialize because the repository reads the start day
        // then. With 16, Yennayer 1 falls on 16 January, so 14 January is two days before it.
        prefs.edit().putInt("berber_start_day", 16).commit()
        EphemerisRepository.initialize(ctx)
        try {
            assertEquals("30 Dujember 2974", getLocalizedAmazighDate(jan14, "fr"))
            assertEquals("1 Yennayer 2975", getLocalizedAmazighDate(LocalDate.of(2025, 1, 16), "fr"))
        } finally {
            // EphemerisRepository is process-wide: put the default start day back for later tests.
            prefs.edit().remove("berber_start_day").commit()
            EphemerisRepository.initialize(ctx)
        }
    }
}
