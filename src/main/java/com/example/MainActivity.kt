/*
 * Sets up the app's single Compose screen and its startup chores. onCreate first prepares the
 * repository and the speech helper. It then schedules or cancels daily notification work from
 * stored preferences and creates the notification channel. Next it checks the current period and
 * asks for notification and location permissions. Compose content reads theme mode, selected date
 * and dark-theme choice from EphemerisViewModel, and from these derives the season theme. Each
 * startup step has its own try/catch, so a failure is logged and later steps still run.
 */
package com.example

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.data.EphemerisRepository
import com.example.notification.EphemerisNotificationWorker
import com.example.ui.EphemerisViewModel
import com.example.ui.theme.MyApplicationTheme

/**
 * The TtsManager lives from onCreate to onDestroy. It is stopped whenever the activity leaves the
 * screen and released for good when the activity is destroyed.
 */
class MainActivity : ComponentActivity() {

    /**
     * Nullable so onDestroy can drop it. It is set before setContent runs, so MainScreen receives
     * the instance made in onCreate.
     */
    private var ttsManager: TtsManager? = null

    // Launcher for Location Permissions
    private val requestLocationPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineGranted = permissions[android.Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        // A key missing from the result map, as when the dialog is dismissed, reads as null and
        // counts as denied.
        val coarseGranted = permissions[android.Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        // Either grant is enough, since coarse location alone is accepted.
        if (fineGranted || coarseGranted) {
            // A grant only logs here; a denial leaves no trace and is not retried.
            android.util.Log.d("MainActivity", "Location permission granted. Weather will use live coordinates.")
        }
    }

    /**
     * The period check runs from here only when notifications are granted; a denial is not
     * retried. Either way the location request, held back while this one was pending, follows.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            try {
                // Caught inside the callback so a failure here cannot skip the location request
                // below.
                EphemerisNotificationWorker.checkAndNotifyPeriod(this)
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Error in permission check callback: ${e.message}", e)
            }
        }
        // Checked afresh rather than reusing onCreate's values, because onCreate skipped location
        // while this request was pending.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissionLauncher.launch(arrayOf(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Given the application context, and run before the worker, notification and UI steps
        // below.
        EphemerisRepository.initialize(applicationContext)
        ttsManager = TtsManager(this)
        // Pairs with the Scaffold's safeDrawing insets, which keep content clear of the system
        // bars.
        enableEdgeToEdge()
        try {
            setupWorkManager()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to setup WorkManager: ${e.message}", e)
        }

        try {
            // Created before checkAndNotifyPeriod runs below, since Android 8+ posts notifications
            // only to an existing channel.
            EphemerisNotificationWorker.createNotificationChannel(this)
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed to create NotificationChannel: ${e.message}", e)
        }

        // Check the current period, asking for the notification permission first on Android 13+
        // Android takes one permission request at a time, so location waits for this answer.
        var notificationRequestPending = false
        try {
            // Below Android 13 there is no runtime notification permission, so the period check
            // runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permission = android.Manifest.permission.POST_NOTIFICATIONS
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionLauncher.launch(permission)
                    // launch returns immediately and the answer arrives later in
                    // requestPermissionLauncher's callback. This flag only tells the location step
                    // below to stand aside.
                    notificationRequestPending = true
                } else {
                    EphemerisNotificationWorker.checkAndNotifyPeriod(this)
                }
            } else {
                EphemerisNotificationWorker.checkAndNotifyPeriod(this)
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed during notification check: ${e.message}", e)
        }

        // Trigger Runtime Permissions request on startup if not granted
        try {
            val hasFine = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasCoarse = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            // Both are requested so the user may pick approximate location; nothing is asked if
            // either is held, or yet while the notification request is pending.
            if (!hasFine && !hasCoarse && !notificationRequestPending) {
                requestLocationPermissionLauncher.launch(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "Failed during location grant check: ${e.message}", e)
        }

        setContent {
            // Scoped to this activity, so the same view model survives configuration changes.
            val viewModel: EphemerisViewModel = viewModel()
            val selectedThemeMode by viewModel.selectedThemeMode.collectAsState()
            val selectedDate by viewModel.selectedDate.collectAsState()
            val darkThemeConfig by viewModel.darkThemeConfig.collectAsState()

            // Any value other than "Dark" or "Light" follows the system setting.
            val darkTheme = when (darkThemeConfig) {
                "Dark" -> true
                "Light" -> false
                else -> isSystemInDarkTheme()
            }

            // Keyed on the date, so the season lookup reruns only when selectedDate changes.
            val currentSeasonForDate = remember(selectedDate) {
                getAgrarianSeasonForDate(selectedDate)
            }

            val activeSeasonTheme = remember(selectedThemeMode, currentSeasonForDate) {
                // With "Auto" the theme follows the season of the selected date. Any other mode
                // string is passed through as the season theme, so picking another date does not
                // change it.
                if (selectedThemeMode == "Auto") currentSeasonForDate else selectedThemeMode
            }

            MyApplicationTheme(darkTheme = darkTheme, seasonTheme = activeSeasonTheme) {
                Scaffold(
                    modifier = Modifier.fillMaxSize().testTag("main_scaffold"),
                    contentWindowInsets = WindowInsets.safeDrawing
                ) { innerPadding ->
                    MainScreen(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        viewModel = viewModel,
                        ttsManager = ttsManager
                    )
                }
            }
        }
    }

    private fun setupWorkManager() {
        // Prefs with this name hold both the on/off switch and the time of day.
        val prefs = getSharedPreferences("dz_ephemeride_prefs", MODE_PRIVATE)
        val enabled = prefs.getBoolean("daily_notifications_enabled", true)
        
        if (enabled) {
            // With nothing stored, notifications default to enabled at 08:00, so hour 8 and minute
            // 0 are passed on.
            val hour = prefs.getInt("notification_hour", 8)
            val minute = prefs.getInt("notification_minute", 0)
            EphemerisNotificationWorker.scheduleDailyNotification(this, hour, minute)
        } else {
            // Disabling cancels any unique work queued under this name, so it stops even if a
            // schedule was made on an earlier launch.
            androidx.work.WorkManager.getInstance(applicationContext)
                .cancelUniqueWork("dz_ephemeride_daily_work")
        }
    }

    override fun onStop() {
        super.onStop()
        // Speech stops whenever the activity is no longer visible. The instance is kept so it can
        // be used again on return.
        ttsManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown releases the engine. Clearing the field afterwards makes the null-safe calls
        // skip it from then on.
        ttsManager?.shutdown()
        ttsManager = null
    }
}
