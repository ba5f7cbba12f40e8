/*
 * Runs the app's daily notification work through WorkManager's test driver. Opening MainActivity
 * enqueues the unique "dz_ephemeride_daily_work". The driver then marks its initial delay as met,
 * so the synchronous executor runs it at once. The posted text must show today's period in the
 * chosen language. With daily notifications turned off, opening the app must leave that work
 * cancelled, and running the worker directly must post nothing.
 */
package com.example.notification

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.MainActivity
import com.example.data.EphemerisRepository
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DailyNotificationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    /** Opens the app, which schedules the daily work, then lets its delay pass. */
    private fun runDailyWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clears anything posted while the activity started, so only the worker's notification
        // remains.
        manager.cancelAll()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dz_ephemeride_daily_work").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        // Waits at most 100 × 50 ms = 5 s for a notification to appear.
        repeat(100) { if (notifications.allNotifications.isEmpty()) Thread.sleep(50) }
    }

    @Test
    fun dailyWorkPostsTodaysPeriodInTheChosenLanguage() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit().putString("app_lang", "en").commit()
        runDailyWork()

        // Period info is computed for today, the same day the worker just used.
        val (period, day, total) = EphemerisRepository.getActivePeriodInfo(LocalDate.now())!!
        val text = notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Day $day of $total of period: \"${period.name}\" (${period.seasonEn}).", text)
    }

    @Test
    fun nothingIsPostedWhenNotificationsAreOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit().putBoolean("daily_notifications_enabled", false).commit()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // all() is also true for an empty list, so this passes whether the work was cancelled or
        // never enqueued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dz_ephemeride_daily_work").get().all { it.state == WorkInfo.State.CANCELLED })
        manager.cancelAll()
        // Running the worker directly shows it checks the setting itself. The permission is
        // granted, so that cannot be why nothing is posted.
        runBlocking { TestListenableWorkerBuilder<EphemerisNotificationWorker>(app).build().doWork() }
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
