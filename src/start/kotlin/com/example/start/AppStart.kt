/*
 * Drives the whole app once under Robolectric and records what it shows. start prepares the
 * process, the network and the server addresses in dz_ephemeride_prefs, then walks every tab
 * inside one ActivityScenario. Only after that scenario closes does it place the widgets and tap
 * their buttons. The out directory is shared by draw and snap, and each widget's id doubles as its
 * index plus one in the widgets list, so the tap pairs and the placing order must agree.
 */
package com.example.start

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.DashboardTileType
import com.example.MainActivity
import com.example.widget.CalendarClockWidgetReceiver
import com.example.widget.DailyEphemerisWidgetReceiver
import com.example.widget.MoonPhaseWidgetReceiver
import com.example.widget.SeasonalAdviceWidgetReceiver
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.GeminiStub
import stubs.OpenMeteoStub
import stubs.UpdateServerStub

/**
 * The app's start on this machine, with Robolectric as Android: `mvn -B test -Dtest=AppStart`.
 * Starts the stand-ins of stubs/ on loopback and points the app's settings at them, launches
 * MainActivity as the launcher icon does and goes through its tabs, then places the four widgets
 * as a launcher does and taps each one's button. What each screen shows is printed, and a PNG of
 * each is saved under target/start/.
 */
/** Runs a stand-in of stubs/ on a free loopback port. */
fun serve(stub: Dispatcher) = MockWebServer().apply { dispatcher = stub; start(InetAddress.getLoopbackAddress(), 0) }

/**
 * NATIVE graphics mode makes view.draw paint real pixels into the bitmaps, and the qualifiers fix
 * a 411 by 891 dp xxhdpi screen, which sets the size of each activity PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    /**
     * The empty compose rule launches nothing itself: ActivityScenario starts MainActivity below,
     * and the rule only finds and waits on the Compose content that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val out = File("target/start")

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Must run before the activity starts, so that WorkManager exists when the app schedules
        // its work.
        Launcher.startProcess(app)
        Launcher.online(app)
        out.mkdirs()
        // 256 KiB whose bytes count from 0 to 255 and wrap, written to disk and handed to the
        // update server to serve as the download.
        val apk = File(out, "served.apk").apply { writeBytes(ByteArray(256 * 1024) { it.toByte() }) }
        // commit writes synchronously, so MainActivity, launched next, reads these URLs and the
        // key on its first start; each serve call opens its own port.
        app.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit()
            .putString("weather_base_url", serve(OpenMeteoStub()).url("/").toString())
            .putString("gemini_base_url", serve(GeminiStub()).url("/").toString())
            .putString("gemini_api_key", "stand-in")
            .putString("update_url", serve(UpdateServerStub(2, "1.1", "Stand-in release", apk)).url("/update.json").toString())
            .commit()
        // The user's answers to the permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The text-to-speech engine reports itself ready, as a device's does.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            compose.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
            // Each tab is reached through the tag tab_ plus its ordinal, so the tab row is
            // expected in the enum's declaration order. Tabs without a case below only wait for
            // idle before they are printed and drawn.
            DashboardTileType.entries.forEach { tab ->
                compose.onNodeWithTag("tab_${tab.ordinal}").performClick()
                when (tab) {
                    DashboardTileType.DASHBOARD -> awaitTag("dash_weather_city")
                    DashboardTileType.EPHEMERIS -> awaitTag("wisdom_tip")
                    DashboardTileType.WEATHER -> {
                        awaitTag("weather_city")
                        compose.onNodeWithTag("region_biskra").performScrollTo().performClick()
                        awaitTag("region_weather_city")
                    }
                    DashboardTileType.MOON_PHASE -> {
                        compose.onNodeWithTag("speak_moon").performClick()
                        show("Read aloud", tts.spokenTextList)
                    }
                    DashboardTileType.SETTINGS -> {
                        compose.onNodeWithTag("check_updates").performScrollTo().performClick()
                        // peekNextStartedActivity leaves the intent queued, so the Installer line
                        // after the loop can still take it with nextStartedActivity. If no
                        // ACTION_VIEW start appears within 20 seconds, waitUntil throws.
                        compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
                    }
                    else -> {}
                }
                compose.waitForIdle()
                show("MainActivity, tab ${tab.name}", screenTexts())
                // onActivity runs on the main thread against the laid-out activity, so the decor
                // view already has the width and height the bitmap needs.
                scenario.onActivity { draw(it.window.decorView, File(out, "MainActivity-${tab.name}.png")) }
            }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            show("Notifications", notifications.map { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" })
            show("Installer", listOf(shadowOf(app).nextStartedActivity.toString()))
        }

        val widgets = listOf(DailyEphemerisWidgetReceiver::class.java, CalendarClockWidgetReceiver::class.java, MoonPhaseWidgetReceiver::class.java, SeasonalAdviceWidgetReceiver::class.java)
        // Ids follow list order, so DailyEphemeris gets 1 and SeasonalAdvice gets 4; the id
        // numbers in the tap pairs below rely on this.
        widgets.forEachIndexed { index, receiver ->
            show(name(receiver), Launcher.texts(Launcher.place(app, receiver, index + 1)))
            snap(app, index + 1, name(receiver))
        }
        // Each widget's buttons, the language one last as it changes every widget's texts.
        listOf(2 to "Changer le Calendrier", 3 to "\uD83D\uDD04", 4 to "Conseil Suivant ➡️", 1 to "Actualiser", 1 to "FR").forEach { (id, button) ->
            val name = name(widgets[id - 1])
            // tap returns the widget's view after the change, and its texts are printed. The pairs
            // run through CalendarClock, MoonPhase, SeasonalAdvice, then DailyEphemeris twice.
            show("$name after a tap on '$button'", Launcher.texts(Launcher.tap(app, id, button)))
            snap(app, id, "$name-after-$button")
        }
    }

    /**
     * For example, DailyEphemerisWidgetReceiver becomes DailyEphemerisWidget, which names both the
     * printed sections and the PNG files.
     */
    private fun name(receiver: Class<*>) = receiver.simpleName.removeSuffix("Receiver")

    private fun awaitTag(tag: String) = compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The unmerged tree keeps each Text node separate instead of folding children into a clickable
     * parent. Each node's Text value is a list, hence the flatMap.
     */
    private fun screenTexts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun draw(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Reads the size from the provider info that Launcher.place bound for this id, so it only
     * works once place has run for it.
     */
    private fun snap(app: Context, id: Int, name: String) {
        val info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id)
        Launcher.screenshot(Launcher.view(app, id), info.minWidth, info.minHeight, File(out, "$name.png"))
    }

    private fun show(title: String, texts: List<String>) {
        println("=== $title\n" + texts.joinToString("\n") { "  $it" })
    }
}
