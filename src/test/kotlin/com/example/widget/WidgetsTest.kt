/*
 * Places each home-screen widget through a test launcher with its own widget id and reads the
 * texts it shows. Each test then taps a button by its label and checks the redrawn texts or the
 * stored preference. WorkManager, network access, the weather URL and the ephemeris data are set
 * up before every test, because the widgets read all of them when drawn.
 */
package com.example.widget

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.MainActivity
import com.example.data.EphemerisRepository
import com.example.data.TestStubs
import com.example.data.calculateMoonPhase
import com.example.getAgrarianSeasonForDate
import com.example.getLocalizedAmazighDate
import com.example.getNorthAfricanSeasonalTips
import com.example.localizedName
import com.example.start.Launcher
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each widget placed through AppWidgetManager as a launcher does, then its button tapped. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    private val today = LocalDate.now()

    @Before
    fun host() {
        // A synchronous WorkManager lets any work the widgets schedule run inside the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Launcher.online(app)
        TestStubs.pointWeatherAt(app, TestStubs.openMeteo.url("/").toString())
        EphemerisRepository.initialize(app)
    }

    @Test
    fun dailyEphemerisShowsTodayThenCyclesLanguageAndRefreshes() {
        val shown = Launcher.texts(Launcher.place(app, DailyEphemerisWidgetReceiver::class.java, 1))
        val period = EphemerisRepository.getActivePeriodInfo(today)!!.first
        // French is the language shown before any tap, and the weather line names Algiers since no
        // location is available.
        assertTrue(shown.toString(), localizedName(period, "fr") in shown && shown.any { "°C  (Alger)" in it })

        // Tapping the "FR" language button moves to Berber, stores "ber" as app_lang and relabels
        // the buttons.
        val berber = Launcher.texts(Launcher.tap(app, 1, "FR"))
        assertEquals("ber", prefs.getString("app_lang", null))
        assertTrue(berber.toString(), "BER" in berber && "Sgured" in berber)
        // The refresh saves the weather it fetched again, which redraws the widget.
        assertTrue(Launcher.texts(Launcher.tap(app, 1, "Sgured")).any { "°C  (Alger)" in it })
    }

    @Test
    fun calendarClockCyclesCalendarsAndOpensTheApp() {
        assertTrue("Calendrier Grégorien \uD83D\uDCC5" in Launcher.texts(Launcher.place(app, CalendarClockWidgetReceiver::class.java, 2)))
        val amazigh = Launcher.texts(Launcher.tap(app, 2, "Changer le Calendrier"))
        assertTrue(amazigh.toString(), getLocalizedAmazighDate(today, "fr") in amazigh)
        assertEquals("amazigh", prefs.getString("active_clock_calendar", null))

        Launcher.click(app, 2, "DZ EPHEMERIDE")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun moonPhaseShowsTheDayAndRefreshes() {
        val phase = calculateMoonPhase(today)
        val shown = Launcher.texts(Launcher.place(app, MoonPhaseWidgetReceiver::class.java, 3))
        assertTrue(shown.toString(), "${phase.emoji} ${phase.getLocalizedName("fr")} " in shown && phase.getAgriculturalAdvice("fr") in shown)
        // The moon-phase refresh draws the same texts again, since the day has not changed.
        assertEquals(shown, Launcher.texts(Launcher.tap(app, 3, "\uD83D\uDD04")))
    }

    @Test
    fun seasonalAdviceMovesToTheNextTip() {
        val tips = getNorthAfricanSeasonalTips(getAgrarianSeasonForDate(today))
        assertTrue(tips[0].descFr in Launcher.texts(Launcher.place(app, SeasonalAdviceWidgetReceiver::class.java, 4)))
        // The first placement shows tips[0]; one tap must show tips[1], which SeasonTipsTest
        // guarantees exists.
        assertTrue(tips[1].descFr in Launcher.texts(Launcher.tap(app, 4, "Conseil Suivant ➡️")))
    }
}
