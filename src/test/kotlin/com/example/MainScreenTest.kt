/*
 * Runs MainActivity's screens under Robolectric and checks each one against values that the app's
 * own data functions compute for today's date. A rule ordered ahead of the activity rule prepares
 * preferences, WorkManager and the network, so every test starts the activity against local
 * servers. Each test then moves between tabs through their tab_ tags and asserts on test tags. As
 * the tests use them, tab 0 is the dashboard, 1 the dated ephemeris, 2 the moon, 3 weather, 4
 * tips, 5 the calendar and 6 settings.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.data.EphemerisRepository
import com.example.data.MoonPhase
import com.example.data.TestStubs
import com.example.data.WeatherRepository
import com.example.data.agroRegions
import com.example.data.calculateMoonPhase
import com.example.start.Launcher
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val today = LocalDate.now()

    // Before the activity starts: WorkManager, online, Open-Meteo and Gemini on their loopback stand-ins.
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        // Order 0 makes this run before the compose rule launches the activity, so the app sees
        // these preferences and servers on its first start.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit()
                .putString("gemini_base_url", TestStubs.gemini.url("/").toString())
                .putString("gemini_api_key", "test-key")
                .commit()
            // SynchronousExecutor runs enqueued work on the calling thread, so the WorkInfo states
            // that the notification test reads are already settled.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
            )
            // Lifecycle keeps the first Application in a static factory; Robolectric makes one per test.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            TestStubs.pointWeatherAt(context, TestStubs.openMeteo.url("/").toString())
            Launcher.online(context)
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun tag(t: String) = composeRule.onNodeWithTag(t)
    /**
     * Scrolls first so that nodes lying outside the visible part of a scrolling screen can still
     * be clicked.
     */
    private fun click(t: String) = tag(t).performScrollTo().performClick()
    private fun tab(i: Int) = click("tab_$i")
    private fun waitForTag(t: String) =
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForText(t: String) =
        composeRule.waitUntil(20_000) { composeRule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Mirrors the dashboard's two cases. With no active period for the date, the French no_period
     * title is expected; otherwise it is the period's French name.
     */
    private fun assertPeriodShown(date: LocalDate) {
        val info = EphemerisRepository.getActivePeriodInfo(date)
        if (info == null) tag("no_period").assertTextEquals(getLocalizedString("no_active_period_title", "fr"))
        else tag("period_name").assertTextEquals(localizedName(info.first, "fr"))
    }

    @Test
    fun openTheApp_showsTodaysPeriodOnDashboard() {
        tag("main_scaffold").assertExists()
        assertPeriodShown(today)
    }

    // Android takes one permission request at a time: location is asked once notifications are answered.
    @Test
    fun firstStart_asksNotificationsThenLocation() {
        val activity = shadowOf(composeRule.activity)
        val asked = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Answering the first request, here with a denial, is what makes the activity ask for
        // location, so a refusal does not stop the second prompt.
        composeRule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            activity.lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun changingDate_movesPeriodAndAnnouncesNewSeason() {
        tab(1)
        val season = getAgrarianSeasonForDate(today)
        // The smallest offset from 1 to 100 days whose season differs from today's; first throws
        // if there is none in that range. Clicking date_next that many times crosses into the new
        // season, which raises the overlay.
        val days = (1..100).first { getAgrarianSeasonForDate(today.plusDays(it.toLong())) != season }
        repeat(days) { click("date_next") }
        val date = today.plusDays(days.toLong())
        assertPeriodShown(date)
        val newSeason = agrarianSeasons.first { it.id == getAgrarianSeasonForDate(date) }
        tag("overlay_title").assertTextEquals("${newSeason.emoji} ${newSeason.name}")
        tag("overlay_dismiss").performClick()
        tag("season_overlay").assertDoesNotExist()

        // Going back to today must restore today's period after the season change.
        click("date_today")
        assertPeriodShown(today)
    }

    @Test
    fun calendarEntry_opensDetailOnDashboardAndBack() {
        // The repository's fourth period. Clicking its calendar entry switches to tab 0 and opens
        // its detail there, and back leaves the dashboard cards showing.
        val period = EphemerisRepository.periods[3]
        tab(5)
        click("calendar_period_${period.id}")
        tag("tab_0").assertIsSelected()
        tag("detail_name").assertTextEquals(localizedName(period, "fr"))
        click("detail_back")
        tag("detail_name").assertDoesNotExist()
        tag("card_clock").assertExists()
    }

    // Read aloud: a toast while the engine starts, then speech in French; Berber stays silent.
    @Test
    fun moonTab_showsPhaseAndReadsAdviceAloud() {
        val phase = calculateMoonPhase(today)
        tab(2)
        tag("moon_name").assertTextEquals(phase.getLocalizedName("fr"))
        tag("moon_advice").assertTextEquals(phase.getAgriculturalAdvice("fr"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        click("speak_moon")
        // The first click comes before the engine is ready, so it only shows the French toast and
        // speaks nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Moteur de synthèse vocale en cours"))
        // The shadow engine never reports readiness by itself.
        composeRule.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        click("speak_moon")
        assertEquals(listOf(phase.getAgriculturalAdvice("fr")), tts.spokenTextList)

        tab(6)
        click("lang_ber")
        tab(2)
        click("speak_moon")
        // Still one utterance after switching to Berber, so the Berber click added no speech. The
        // next line checks that every phase keeps a Berber name of its own.
        assertEquals(1, tts.spokenTextList.size)
        assertEquals(MoonPhase.entries.size, MoonPhase.entries.map { it.getLocalizedName("ber") }.distinct().size)
    }

    @Test
    fun tipsTab_showsSeasonDataAndItsTips() {
        val season = getAgrarianSeasonForDate(today)
        val data = agrarianSeasons.first { it.id == season }
        tab(4)
        tag("season_name").assertTextEquals("${data.emoji} ${data.name}")
        // Every tip for the current season must appear on screen by its French description.
        getNorthAfricanSeasonalTips(season).forEach { composeRule.onNodeWithText(it.descFr).assertExists() }
    }

    @Test
    fun weatherTab_showsAlgiersAndChosenRegionFromOpenMeteo() {
        val region = agroRegions.last()
        tab(3)
        waitForTag("weather_city")
        tag("weather_city").assertTextEquals("📍 Alger")
        click("region_${region.id}")
        tag("region_crops").assertTextEquals("🌱 ${region.cropsFr}")
        waitForTag("region_weather_city")
        // The region card names the region in French. The expected temperature below is formatted
        // with Locale.ROOT, so it always uses a dot as the decimal separator.
        tag("region_weather_city").assertTextEquals("📍 ${region.nameFr}")
        // The stand-in answers latitude / 2 degrees.
        tag("region_weather_temp").assertTextEquals(String.format(Locale.ROOT, "%.1f °C", region.latitude / 2))
    }

    @Test
    fun wisdomTip_followsTheSelectedDate() {
        tab(1)
        // today formats as ISO year-month-day, so this waits for a text naming the selected date;
        // after date_next the text must move to the next day.
        waitForText("Date: $today.")
        click("date_next")
        waitForText("Date: ${today.plusDays(1)}.")
        tag("wisdom_tip").assertExists()
    }

    @Test
    fun languageChoice_showsAtOnceOnAnotherTabAndSurvivesRecreate() {
        // This is null when no period is active today, and then only the Today button label is
        // checked.
        val description = EphemerisRepository.getActivePeriodInfo(today)?.first?.descriptionEn
        fun assertEnglish() {
            tab(1)
            tag("date_today").assertTextEquals("Today")
            description?.let { tag("period_description").assertTextEquals(it) }
        }
        tab(6)
        click("lang_en")
        assertEnglish()
        // recreate destroys and rebuilds the activity, so the English choice must outlast the
        // activity instance.
        composeRule.activityRule.scenario.recreate()
        assertEnglish()
    }

    @Test
    fun berberStartDay_shiftsEveryPeriodAndSurvivesRecreate() {
        tab(6)
        // One step up from a fresh start shows 15 after recreate, so the default start day is 14.
        // The shifted period 1 entry then contains 26 déc. – 14 janv.
        click("berber_day_plus")
        composeRule.activityRule.scenario.recreate()
        tab(6)
        tag("berber_day").assertTextEquals("15")
        tab(5)
        composeRule.onNode(hasTestTag("calendar_period_1") and hasText("26 déc. – 14 janv.", substring = true))
            .assertExists()
    }

    @Test
    fun dashboardCards_switchOffAndReorderInSettings() {
        tag("card_moon").assertExists()
        tab(6)
        // Hides the moon card. Two moves up then place the weather card above the tips card, which
        // the test checks by vertical position.
        click("card_switch_moon")
        click("card_up_weather")
        click("card_up_weather")
        tab(0)
        tag("card_moon").assertDoesNotExist()
        val weatherTop = tag("card_weather").fetchSemanticsNode().positionInRoot.y
        assertTrue(weatherTop < tag("card_tips").fetchSemanticsNode().positionInRoot.y)
    }

    @Test
    fun dailyNotification_switchOffCancelsWorkAndNewHourReschedules() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        fun state() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("dz_ephemeride_daily_work").get().last().state
        tab(6)
        click("notif_switch")
        // With true as the fallback, a missing key counts as enabled, so false shows that the
        // switch wrote the value.
        assertFalse(prefs.getBoolean("daily_notifications_enabled", true))
        assertEquals(WorkInfo.State.CANCELLED, state())
        click("notif_switch")
        // Switching on again and one step up gives 09:00, so the stored hour goes from its default
        // of 8 to 9 and the daily work is enqueued again.
        click("notif_hour_plus")
        tag("notif_time").assertTextEquals("09:00")
        assertEquals(9, prefs.getInt("notification_hour", 8))
        assertEquals(WorkInfo.State.ENQUEUED, state())
    }
}
