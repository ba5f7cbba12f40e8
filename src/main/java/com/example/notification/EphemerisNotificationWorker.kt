/*
 * Posts a daily notification about today's agrarian period and schedules it through WorkManager.
 * scheduleDailyNotification works out the delay to a chosen hour and minute, then enqueues a
 * 24-hour periodic request for this worker under one fixed unique name. Each run of doWork checks
 * a preference flag and, if it is set, calls checkAndNotifyPeriod. That method asks
 * EphemerisRepository for today's period, picks the title and text by the stored language, and
 * passes them to showNotification. showNotification ensures the channel exists, checks the runtime
 * permission and posts under one fixed ID.
 */
package com.example.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.MainActivity
import com.example.data.EphemerisRepository
import java.time.LocalDate
import java.util.Calendar
import java.util.concurrent.TimeUnit

class EphemerisNotificationWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Returns success on both paths, including when notifications are off, so the periodic
     * schedule stays enqueued and the flag is read again on the next run. Errors inside
     * checkAndNotifyPeriod are caught there, so they also end in success.
     */
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
        // A missing key counts as enabled, so notifications run until the user turns them off.
        val notificationsEnabled = prefs.getBoolean("daily_notifications_enabled", true)
        if (!notificationsEnabled) {
            return Result.success()
        }

        checkAndNotifyPeriod(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * Shared by createNotificationChannel and the builder in showNotification; from Android O
         * on, a notification only appears if a channel with this ID exists.
         */
        const val CHANNEL_ID = "dz_ephemeride_channel"
        /**
         * A fixed ID means each new post replaces the previous one instead of stacking.
         */
        const val NOTIFICATION_ID = 1001

        /**
         * Looks up the agrarian period active today and posts a notification
         * describing it in the user's chosen language.
         */
        fun checkAndNotifyPeriod(context: Context, isTestForce: Boolean = false) {
            // Any exception from the repository or from posting is logged and not rethrown, so
            // callers such as doWork never see a failure.
            try {
                // Initialize repository before querying
                EphemerisRepository.initialize(context)
                // LocalDate.now() uses the device's default time zone, so the period follows the
                // local calendar date.
                val today = LocalDate.now()
                val activeInfo = EphemerisRepository.getActivePeriodInfo(today)

                val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
                // Defaults to French when the key is absent; any code other than en, ber or ar
                // also falls into the else branches below and gets French text.
                val lang = prefs.getString("app_lang", "fr") ?: "fr"

                val period = activeInfo?.first
                // With no active period, day and total fall back to 0, but they are only read in
                // the branch where a period exists.
                val dayNumber = activeInfo?.second ?: 0
                val totalDays = activeInfo?.third ?: 0

                // Resolves to an empty string when period is null, which is harmless because it is
                // only used when a period exists.
                val seasonName = when (lang) {
                    "en" -> period?.seasonEn ?: ""
                    "ber" -> period?.seasonBer ?: ""
                    "ar" -> period?.seasonAr ?: ""
                    else -> period?.seasonFr ?: ""
                }

                // With a period, day 3 of 12 in English gives a message like Day 3 of 12 of period
                // with the period name and season in parentheses. Without one, a fixed transition
                // message is chosen per language.
                val (title, message) = if (period != null) {
                    val t: String
                    val m: String
                    when (lang) {
                        "en" -> {
                            t = "Algerian Agrarian Ephemeris 🌾"
                            m = "Day $dayNumber of $totalDays of period: \"${period.name}\" ($seasonName)."
                        }
                        "ber" -> {
                            t = "Tafella\u1e25t n tmurt 🌾"
                            m = "Ass $dayNumber di $totalDays n tallit: \"${period.name}\" ($seasonName)."
                        }
                        "ar" -> {
                            t = "\u0627\u0644\u062a\u0642\u0648\u064a\u0645 \u0627\u0644\u0641\u0644\u0627\u062d\u064a \u0627\u0644\u062c\u0632\u0627\u0626\u0631\u064a 🌾"
                            m = "\u0627\u0644\u064a\u0648\u0645 $dayNumber \u0645\u0646 $totalDays \u0644\u0641\u062a\u0631\u0629: \"${period.name}\" ($seasonName)."
                        }
                        else -> {
                            t = "DZ \u00c9ph\u00e9m\u00e9ride Agricole 🌾"
                            m = "Jour $dayNumber sur $totalDays de la p\u00e9riode : \"${period.name}\" ($seasonName)."
                        }
                    }
                    Pair(t, m)
                } else {
                    val t = when (lang) {
                        "en" -> "Algerian Agrarian Ephemeris 🌾"
                        "ber" -> "Tafella\u1e25t n tmurt 🌾"
                        "ar" -> "\u0627\u0644\u062a\u0642\u0648\u064a\u0645 \u0627\u0644\u0641\u0644\u0627\u062d\u064a \u0627\u0644\u062c\u0632\u0627\u0626\u0631\u064a 🌾"
                        else -> "DZ \u00c9ph\u00e9m\u00e9ride Agricole 🌾"
                    }
                    val m = when (lang) {
                        "en" -> "We are currently in a transition interval (preparing the land)."
                        "ber" -> "Tagrest n tmit - Tallit n ttrest agraire (tukaci n wakal)."
                        "ar" -> "\u0646\u062d\u0646 \u062d\u0627\u0644\u064a\u0627\u064b \u0641\u064a \u0641\u062a\u0631\u0629 \u0627\u0646\u062a\u0642\u0627\u0644 \u0641\u0644\u0627\u062d\u064a\u0629 (\u062a\u062d\u0636\u064a\u0631 \u0627\u0644\u062a\u0631\u0628\u0629 \u0648\u0627\u0644\u0631\u064a)."
                        else -> "Nous sommes actuellement en p\u00e9riode de Transition agraire (pr\u00e9paration de la terre)."
                    }
                    Pair(t, m)
                }

                showNotification(context, title, message)
            } catch (e: Exception) {
                Log.e("NotificationWorker", "Error checking and sending notifications: ${e.message}", e)
            }
        }

        private fun showNotification(context: Context, title: String, message: String) {
            // Creating a channel whose ID already exists does not reset its importance, so calling
            // this before every post just guarantees the channel is there on the first run.
            createNotificationChannel(context)

            // Open Main activity when clicked
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a non-activity context such as a
                // worker; CLEAR_TASK drops any existing task so a tap opens a fresh MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. With request
            // code 0 and UPDATE_CURRENT, each post reuses and refreshes the same PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // BigTextStyle lets the long message expand past one line. PRIORITY_HIGH only matters
            // below Android O, since from O on the channel's importance decides. AutoCancel
            // removes the notification once it is tapped.
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_today)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

            // Android 13+ requires the runtime notification permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Without the grant the method returns silently, so nothing is posted and nothing
                // is logged.
                if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }

            try {
                // A SecurityException from notify is caught and ignored, so showNotification never
                // throws over permissions.
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(NOTIFICATION_ID, builder.build())
            } catch (e: SecurityException) {
            }
        }

        fun createNotificationChannel(context: Context) {
            // Channels exist only from Android O; older versions post without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // These are the channel name and description the user sees in the system
                // notification settings.
                val name = "Changements de P\u00e9riodes Agraires"
                val descriptionText = "Notifications quotidiennes de la p\u00e9riode du calendrier agricole alg\u00e9rien"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }
                val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Returns milliseconds from now until the next occurrence of hour:minute in the default
         * time zone. At 20:30 with a target of 08:00, the target is earlier today, so a day is
         * added and the delay is 11.5 hours, or 41,400,000 ms. At 07:00 the delay is 3,600,000 ms.
         */
        fun calculateInitialDelay(hour: Int, minute: Int): Long {
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Seconds and milliseconds are zeroed, so at 08:00:30 a target of 08:00 counts as past
            // and moves to tomorrow. A target exactly equal to now is not before it, which gives a
            // delay of 0.
            if (target.before(now)) {
                target.add(Calendar.DATE, 1)
            }
            return target.timeInMillis - now.timeInMillis
        }

        /**
         * Cancelling, then enqueuing with REPLACE under the same unique name, means repeated
         * calls, such as a changed time, leave one periodic job. Its first run is at the new
         * hour:minute, and later runs follow every 24 hours from that start.
         */
        fun scheduleDailyNotification(context: Context, hour: Int, minute: Int) {
            // The application context keeps WorkManager from holding a reference to an activity.
            val appContext = context.applicationContext
            val workManager = WorkManager.getInstance(appContext)
            val workName = "dz_ephemeride_daily_work"

            // Cancel existing work first
            workManager.cancelUniqueWork(workName)

            // Compute the delay until the specified hour:minute
            val initialDelayMillis = calculateInitialDelay(hour, minute)

            // Build the repeating daily schedule (24 hrs)
            val notificationRequest = PeriodicWorkRequest.Builder(
                EphemerisNotificationWorker::class.java, 24, TimeUnit.HOURS
            )
                .setInitialDelay(initialDelayMillis, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build()
                )
                .build()

            // Enqueue unique work
            workManager.enqueueUniquePeriodicWork(
                workName,
                ExistingPeriodicWorkPolicy.REPLACE,
                notificationRequest
            )
            Log.d("NotificationWorker", "Daily work scheduled. Hour: $hour, Minute: $minute, Initial Delay: ${initialDelayMillis / 1000}s")
        }
    }
}
