/*
 * Drives the update flow end to end against a local update server that publishes a chosen
 * versionCode. Against the installed versionCode 1, a higher code must give a notification, a full
 * download and an APK install intent. An equal code must make checkForUpdates return null.
 * publish() must run before the update check, because it sets the "update_url" the manager reads,
 * and stop() shuts the server down after each test.
 */
package com.example.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.start.serve
import com.example.ui.EphemerisViewModel
import java.io.File
import kotlinx.coroutines.delay
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 100 000 bytes with values cycling through all 256 byte patterns, so a truncated or altered
     * download fails the byte comparison.
     */
    private val apkBytes = ByteArray(100_000) { it.toByte() }
    private var server: MockWebServer? = null

    /** The installed app is versionCode 1 (manifest). */
    private fun publish(versionCode: Int) {
        val apk = File(app.cacheDir, "served.apk").apply { writeBytes(apkBytes) }
        // The stub serves this file at /app.apk and points apkUrl back at the same server, so the
        // download stays on loopback.
        val running = serve(UpdateServerStub(versionCode, "2.0", "Nouveautés", apk))
        server = running
        app.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit()
            .putString("update_url", running.url("/update.json").toString()).commit()
    }

    @After
    fun stop() {
        server?.shutdown()
    }

    @Test
    fun newerVersionIsAnnouncedDownloadedAndInstalled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        publish(2)
        val vm = EphemerisViewModel(app)

        vm.triggerCheckForUpdates(app)
        // Polls inside runIdlingMainLooper, which fails after 20 s. peek leaves the intent queued,
        // so the following nextStartedActivity returns it.
        val install = runIdlingMainLooper {
            while (shadowOf(app).peekNextStartedActivity() == null) delay(20)
            shadowOf(app).nextStartedActivity
        }

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Nouvelle version disponible : 2.0", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Nouveautés", notification.extras.getString(Notification.EXTRA_TEXT))
        // A progress of exactly 1f shows the download reported completion, not just a partial
        // amount.
        assertEquals(1f, vm.downloadProgress.value)
        assertArrayEquals(apkBytes, vm.updateDownloadedFile.value!!.readBytes())
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.fileprovider", install.data?.authority)
        // The mask keeps only the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun sameVersionIsNoUpdate() {
        publish(1)
        // Version 1 equals the installed versionCode, so equal versions count as no update.
        assertNull(UpdateManager.checkForUpdates(app))
    }
}
