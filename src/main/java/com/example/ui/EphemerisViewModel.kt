/*
 * Holds the app's screen state as observable flows backed by one private preferences file, and
 * keeps each setting in the flow and in storage at once. Setters write the flow first and then
 * persist; a preference listener copies outside edits of the same keys back into the flows.
 * Dashboard widget order and enabled state are stored as two comma-joined id strings and rebuilt
 * into a list on load. Update checks, APK downloads and the daily tip run in IO coroutines on
 * viewModelScope, and each clears its busy flag in a finally block.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppUpdateInfo
import com.example.data.EphemerisPeriod
import com.example.data.EphemerisRepository
import com.example.data.GeminiRepository
import com.example.data.UpdateManager
import com.example.widget.CalendarClockWidget
import com.example.widget.DailyEphemerisWidget
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class EphemerisViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * All settings below read from and write to this one file, so the listener registered in init
     * sees writes made by any other component to the same file.
     */
    private val sharedPrefs: SharedPreferences = application.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)

    // Current active language: "fr", "ber", "en", "ar" (defaults to French)
    val currentLanguage = MutableStateFlow(sharedPrefs.getString("app_lang", "fr") ?: "fr")

    // App theme mode (defaults to "Auto")
    val selectedThemeMode = MutableStateFlow(sharedPrefs.getString("app_theme_mode", "Auto") ?: "Auto")

    // Dark theme saved preference (defaults to "System")
    val darkThemeConfig = MutableStateFlow(sharedPrefs.getString("app_dark_theme", "System") ?: "System")

    // Custom Berber calendar start day setting. Defaults to 14; also accepts a value stored as a string.
    val berberStartDay = MutableStateFlow(
        try {
            // SharedPreferences.getInt throws when the key holds a non-int value, so the fallback
            // reads it as a string instead: a stored "21" gives 21, while "abc" or a missing key
            // gives 14.
            sharedPrefs.getInt("berber_start_day", 14)
        } catch (e: Exception) {
            try { sharedPrefs.getString("berber_start_day", "14")?.toIntOrNull() ?: 14 }
            catch (e2: Exception) { 14 }
        }
    )

    // Ordered widgets on Dashboard screen
    val defaultWidgetIds = listOf("clock", "ephemeris", "tips", "moon", "weather")

    /**
     * Written only by loadDashboardWidgets and updateDashboardWidgets; callers get the read-only
     * view below.
     */
    private val _dashboardWidgets = MutableStateFlow<List<DashboardWidget>>(emptyList())
    val dashboardWidgets: StateFlow<List<DashboardWidget>> = _dashboardWidgets

    /**
     * Only these four keys are mirrored; the dashboard keys are not, so an outside change to them
     * shows up only after loadDashboardWidgets runs again. A null key matches no branch and is
     * ignored.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "app_lang" -> {
                val newLang = sharedPrefs.getString("app_lang", "fr") ?: "fr"
                // Because the setters assign the flow before persisting, their own write reaches
                // this branch with an equal value and is not assigned again.
                if (currentLanguage.value != newLang) {
                    currentLanguage.value = newLang
                }
            }
            "app_theme_mode" -> {
                val newTheme = sharedPrefs.getString("app_theme_mode", "Auto") ?: "Auto"
                if (selectedThemeMode.value != newTheme) {
                    selectedThemeMode.value = newTheme
                }
            }
            "app_dark_theme" -> {
                val newDarkTheme = sharedPrefs.getString("app_dark_theme", "System") ?: "System"
                if (darkThemeConfig.value != newDarkTheme) {
                    darkThemeConfig.value = newDarkTheme
                }
            }
            "berber_start_day" -> {
                // Same int-then-string fallback as the berberStartDay initializer, so both paths
                // agree on stored strings and bad values.
                val newDay = try {
                    sharedPrefs.getInt("berber_start_day", 14)
                } catch (e: Exception) {
                    try { sharedPrefs.getString("berber_start_day", "14")?.toIntOrNull() ?: 14 }
                    catch (e2: Exception) { 14 }
                }
                if (berberStartDay.value != newDay) {
                    berberStartDay.value = newDay
                }
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so defaultWidgetIds must
     * stay declared above this block for loadDashboardWidgets to see it. The repository is also
     * initialized here, before the activePeriodInfo initializer further down first queries it.
     */
    init {
        EphemerisRepository.initialize(application)
        loadDashboardWidgets()
        
        // Keep language, theme and start day in sync with external preference changes
        sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    /**
     * Example: stored order "moon,clock" and enabled "clock" give moon, clock, ephemeris, tips,
     * weather, with only clock enabled. Unknown ids in the stored order are kept and get the
     * fallback icon.
     */
    fun loadDashboardWidgets() {
        val orderStr = sharedPrefs.getString("dashboard_widgets_order", "clock,ephemeris,tips,moon,weather")
            ?: "clock,ephemeris,tips,moon,weather"
        val enabledStr = sharedPrefs.getString("dashboard_widgets_enabled", "clock,ephemeris,tips,moon,weather")
            ?: "clock,ephemeris,tips,moon,weather"

        // Dropping empty pieces makes an empty string or a trailing comma yield no ids; an empty
        // enabled string leaves every widget disabled, while a missing key enables all five
        // defaults.
        val order = orderStr.split(",").filter { it.isNotEmpty() }
        val enabled = enabledStr.split(",").filter { it.isNotEmpty() }.toSet()

        val iconMap = mapOf(
            "clock" to "🕒",
            "ephemeris" to "🌾",
            "tips" to "💡",
            "moon" to "🌙",
            "weather" to "⛅"
        )

        // Make sure all default ids are present even if the stored order lacks some
        val fullOrder = order.toMutableList()
        // Missing default ids are appended after the stored ones, keeping the stored ids first. An
        // id appended here is enabled only if it appears in the enabled string.
        for (id in defaultWidgetIds) {
            if (!fullOrder.contains(id)) {
                fullOrder.add(id)
            }
        }

        _dashboardWidgets.value = fullOrder.map { id ->
            DashboardWidget(
                id,
                iconMap[id] ?: "\u2699\ufe0f",
                enabled.contains(id)
            )
        }
    }

    /**
     * The list order becomes the stored order, and disabled widgets appear only in the order
     * string. Example: clock on and moon off store order "clock,moon" and enabled "clock".
     */
    fun updateDashboardWidgets(newList: List<DashboardWidget>) {
        _dashboardWidgets.value = newList
        val orderStr = newList.joinToString(",") { it.id }
        val enabledStr = newList.filter { it.isEnabled }.joinToString(",") { it.id }
        sharedPrefs.edit()
            .putString("dashboard_widgets_order", orderStr)
            .putString("dashboard_widgets_enabled", enabledStr)
            .apply()
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering stops the preferences file from calling into a cleared ViewModel.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    // Update selected language dynamically
    fun setLanguage(langCode: String) {
        currentLanguage.value = langCode
        // apply writes to disk asynchronously, but the in-memory value is visible to readers as
        // soon as it returns.
        sharedPrefs.edit().putString("app_lang", langCode).apply()

        // Refresh the daily widget so it shows the new language
        viewModelScope.launch(Dispatchers.IO) {
            // A failed widget refresh is only printed; the language flow and the stored preference
            // have already changed by then.
            try {
                DailyEphemerisWidget().updateAll(getApplication())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Update App Theming Mode & Dark Mode toggle modes dynamically
    fun setThemeMode(themeMode: String) {
        selectedThemeMode.value = themeMode
        sharedPrefs.edit().putString("app_theme_mode", themeMode).apply()
    }

    fun setDarkThemeConfig(config: String) {
        darkThemeConfig.value = config
        sharedPrefs.edit().putString("app_dark_theme", config).apply()
    }

    /**
     * No range check is made, so any Int reaches the flow, the preferences and both widgets.
     */
    fun setBerberStartDay(day: Int) {
        berberStartDay.value = day
        sharedPrefs.edit().putInt("berber_start_day", day).apply()

        // Refresh both widgets
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Both widgets are refreshed in sequence, so if the first throws, the second is
                // not refreshed.
                DailyEphemerisWidget().updateAll(getApplication())
                CalendarClockWidget().updateAll(getApplication())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Store selected day for inspecting calendar forecasts. Defaults to today.
    val selectedDate = MutableStateFlow(LocalDate.now())

    // Active dashboard tab index
    val activeTab = MutableStateFlow(0)

    // Store loaded Gemini Wisdom tips
    val dailyWisdomTip = MutableStateFlow<String?>(null)
    /**
     * Set true and then false around each tip load; with overlapping loads, the first one to
     * finish clears it.
     */
    val isLoadingWisdom = MutableStateFlow(false)

    // Reactive state for clicking on a calendar period to see details
    val selectedPeriodForDetail = MutableStateFlow<EphemerisPeriod?>(null)

    // Compute the active agrarian period information bound to the selected date
    val activePeriodInfo = selectedDate.map { day ->
        EphemerisRepository.getActivePeriodInfo(day)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = EphemerisRepository.getActivePeriodInfo(LocalDate.now())
    )

    // Update state models
    val isCheckingForUpdates = MutableStateFlow(false)
    /**
     * Null means the latest check found nothing or has not run; a failed check leaves the previous
     * value in place.
     */
    val updateAvailable = MutableStateFlow<AppUpdateInfo?>(null)
    val isDownloadingUpdate = MutableStateFlow(false)
    val downloadProgress = MutableStateFlow(0.0f)
    val updateDownloadedFile = MutableStateFlow<File?>(null)

    /**
     * The check itself runs on IO. The download is launched as a separate coroutine, so
     * isCheckingForUpdates turns false while the download may still be running. Overlapping checks
     * are not prevented.
     */
    fun triggerCheckForUpdates(context: Context, silent: Boolean = false) {
        viewModelScope.launch(Dispatchers.IO) {
            isCheckingForUpdates.value = true
            try {
                val info = UpdateManager.checkForUpdates(context)
                // A check that returns null clears any update found earlier.
                updateAvailable.value = info
                if (info != null) {
                    // Trigger notification, unless the check is silent
                    if (!silent) UpdateManager.showUpdateNotification(context, info)
                    // Start background download silently
                    startDownloadingUpdate(context, info)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isCheckingForUpdates.value = false
            }
        }
    }

    fun startDownloadingUpdate(context: Context, update: AppUpdateInfo) {
        // Checked and set in one step, so two callers on different threads can't both pass.
        if (!isDownloadingUpdate.compareAndSet(false, true)) return
        viewModelScope.launch(Dispatchers.IO) {
            // Progress is reset only after the compareAndSet succeeds, so a rejected second call
            // cannot disturb a running download.
            downloadProgress.value = 0.0f
            try {
                val file = UpdateManager.downloadApk(context, update.apkUrl) { progress ->
                    downloadProgress.value = progress
                }
                // A null or missing file leads to no install; the finally block still clears the
                // flag, so a later call can try again.
                if (file != null && file.exists()) {
                    updateDownloadedFile.value = file
                    // Start the install of the downloaded file
                    UpdateManager.triggerInstall(context, file)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Cleared on success, failure or cancellation alike, which is what lets the next
                // compareAndSet succeed.
                isDownloadingUpdate.value = false
            }
        }
    }

    /**
     * With concurrent calls, the last to finish sets the tip. On failure the previous tip stays
     * shown.
     */
    fun loadWisdomTip(context: Context, date: LocalDate, lang: String) {
        viewModelScope.launch(Dispatchers.IO) {
            isLoadingWisdom.value = true
            try {
                val tip = GeminiRepository.getHaddadHocineTipOfTheDay(context, date, lang)
                dailyWisdomTip.value = tip
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isLoadingWisdom.value = false
            }
        }
    }

    fun changeDate(date: LocalDate) {
        selectedDate.value = date
    }

    /**
     * No bounds check is made on the index.
     */
    fun selectTab(tabIndex: Int) {
        activeTab.value = tabIndex
        // Selecting tab 0 clears the selected period detail
        if (tabIndex == 0) {
            // Any other tab keeps the selected period, so returning to tab 0 through selectTab
            // clears the detail.
            selectedPeriodForDetail.value = null
        }
    }

    fun showPeriodDetail(period: EphemerisPeriod) {
        selectedPeriodForDetail.value = period
        // Unlike selectTab(0), this keeps the period it has just set.
        activeTab.value = 0 // The detail is shown on tab 0
    }

    fun clearSelectedPeriodDetail() {
        selectedPeriodForDetail.value = null
    }

    // Localized agrarian season name for the month of the given date (French by default)
    fun getAgrarianSeasonName(date: LocalDate, lang: String): String {
        // Months are grouped in threes: 12–2, 3–5, 6–8, and everything else (9–11). Example: a
        // date in October gives month 10, which reaches the else branch, so "en" returns the
        // ploughing-autumn name. Any language code that is not "ar", "en" or "ber" gets the French
        // names.
        val month = date.monthValue
        return when (lang) {
            "ar" -> {
                when (month) {
                    12, 1, 2 -> "\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0644\u0634\u062a\u0627\u0621 (\u062a\u0631\u064a\u0633\u062a)"
                    3, 4, 5 -> "\u0627\u0644\u0631\u0628\u064a\u0639 \u0627\u0644\u0645\u0632\u0647\u0631 (\u062a\u0641\u0633\u0648\u062a)"
                    6, 7, 8 -> "\u0645\u0648\u0633\u0645 \u0627\u0644\u0635\u064a\u0641 \u0648\u0627\u0644\u062d\u0635\u0627\u062f (\u0623\u0646\u064a\u0628\u062f\u0648)"
                    else -> "\u062e\u0631\u064a\u0641 \u0627\u0644\u062d\u0631\u062b (\u0623\u0645\u064a\u0648\u0627\u0646)"
                }
            }
            "en" -> {
                when (month) {
                    12, 1, 2 -> "Transition Winter (Trest)"
                    3, 4, 5 -> "Blooming Spring (Tafsut)"
                    6, 7, 8 -> "Summer and Harvest Season (Anebdu)"
                    else -> "Ploughing Autumn (Amewan)"
                }
            }
            "ber" -> {
                when (month) {
                    12, 1, 2 -> "Tagrest n tmit (Trest)"
                    3, 4, 5 -> "Tafsut tufayant (Tafsut)"
                    6, 7, 8 -> "Tallit n tnefduxt d teryula (Anebdu)"
                    else -> "Amewan n tyerza (Amewan)"
                }
            }
            else -> {
                when (month) {
                    12, 1, 2 -> "Hiver de transition (Trest)"
                    3, 4, 5 -> "Printemps florissant (Tafsut)"
                    6, 7, 8 -> "Saison de l'été et des récoltes (Anebdu)"
                    else -> "Automne des labours (Amewan)"
                }
            }
        }
    }
}
