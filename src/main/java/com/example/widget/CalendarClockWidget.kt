/*
 * Renders a home-screen widget that shows the current time and today's date in one of four
 * calendar systems. The calendar system and language come from shared preferences. The date text
 * comes from helper functions and the ephemeris repository. Tapping the widget body opens the main
 * activity. The footer button runs a separate callback.
 */
package com.example.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.example.MainActivity
import com.example.data.EphemerisRepository
import com.example.getLocalizedAmazighDate
import com.example.getLocalizedDateString
import com.example.getLocalizedHijriDate
import com.example.localizedName
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Glance entry point that builds the widget's content for each widget instance.
 */
class CalendarClockWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The repository is initialized before composing because the agrarian branch of the
        // content queries it for the active period.
        EphemerisRepository.initialize(context)
        provideContent {
            // Keying the content on the preferences version makes Compose discard and rebuild the
            // subtree whenever that value changes. Preference-driven text is then recomputed
            // instead of reusing remembered state.
            key(preferencesVersion(context)) { CalendarClockWidgetContent(context) }
        }
    }
}

/**
 * Reads preferences and the clock on each composition, picks a title and date line for the chosen
 * calendar, then lays them out in a fixed column.
 */
@Composable
fun CalendarClockWidgetContent(context: Context) {
    // Get current date and time
    val today = LocalDate.now()
    // The time is read once per composition, so the widget shows the minute at which it was last
    // composed rather than a ticking clock.
    val now = LocalTime.now()
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    val formattedTime = now.format(timeFormatter)

    // Read preferences for display and localization
    val sharedPrefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    // A missing key or stored null both fall back to "fr". Any language code other than "ar", "en"
    // or "ber" also gets the French strings in every when below.
    val lang = sharedPrefs.getString("app_lang", "fr") ?: "fr"
    // Any value other than "hijri", "amazigh" or "agrarian", including the default, selects the
    // Gregorian branch.
    val activeCalendar = sharedPrefs.getString("active_clock_calendar", "gregorian") ?: "gregorian"

    // Button text based on localization
    val toggleButtonText = when (lang) {
        "ar" -> "تغيير التقويم"
        "en" -> "Change Calendar"
        "ber" -> "Snfel Akalendar"
        else -> "Changer le Calendrier"
    }

    // Resolving title, name and localized details based on calendar choice
    val (calName, calDateString) = when (activeCalendar) {
        "hijri" -> {
            // Each calendar branch yields a Pair of localized title and date line, destructured
            // into calName and calDateString.
            val n = when (lang) {
                "ar" -> "التقويم الهجري الإسلامي \uD83C\uDF19"
                "en" -> "Islamic Hijri Calendar \uD83C\uDF19"
                "ber" -> "Akalendar Aheǧri \uD83C\uDF19"
                else -> "Calendrier Islamique Hégire \uD83C\uDF19"
            }
            n to getLocalizedHijriDate(today, lang)
        }
        "amazigh" -> {
            val n = when (lang) {
                "ar" -> "التقويم الأمازيغي الفلاحي ⵣ"
                "en" -> "Amazigh Agrarian Calendar ⵣ"
                "ber" -> "Akalendar Amaziɣ ⵣ"
                else -> "Calendrier Amazigh Agraire ⵣ"
            }
            n to getLocalizedAmazighDate(today, lang)
        }
        "agrarian" -> {
            val n = when (lang) {
                "ar" -> "الموسم الفلاحي الحالي \uD83C\uDF3E"
                "en" -> "Current Agrarian Season \uD83C\uDF3E"
                "ber" -> "Tallit n tyerza \uD83C\uDF3E"
                else -> "Saison Agraire Actuelle \uD83C\uDF3E"
            }
            // A null result means today falls in no period, which selects the rest and transition
            // text below.
            val activeInfo = EphemerisRepository.getActivePeriodInfo(today)
            val seasonDetails = if (activeInfo != null) {
                // The triple is read positionally as period, day number within it, and the
                // period's total length in days.
                val period = activeInfo.first
                val day = activeInfo.second
                val totalDuration = activeInfo.third
                // For example, day 12 of a 40-day period with lang "en" gives "Day 12 of 40",
                // which is appended in parentheses after the period's localized name.
                val dayLabel = when (lang) {
                    "ar" -> "اليوم $day من $totalDuration"
                    "en" -> "Day $day of $totalDuration"
                    "ber" -> "Ass $day seg $totalDuration"
                    else -> "Jour $day sur $totalDuration"
                }
                "${period.localizedName(lang)} ($dayLabel)"
            } else {
                // Fallback line shown when no agrarian period covers today.
                when (lang) {
                    "ar" -> "فترة انتقالية - راحة الأرض"
                    "en" -> "Rest & Transition Period"
                    "ber" -> "Tallit n usegrec"
                    else -> "Période de transition & repos"
                }
            }
            n to seasonDetails
        }
        else -> {
            val n = when (lang) {
                "ar" -> "التقويم الميلادي العالمي \uD83D\uDCC5"
                "en" -> "Gregorian Calendar \uD83D\uDCC5"
                "ber" -> "Akalendar Agreguri \uD83D\uDCC5"
                else -> "Calendrier Grégorien \uD83D\uDCC5"
            }
            // Default branch, also reached for unrecognized calendar values.
            n to getLocalizedDateString(today, lang)
        }
    }

    // Click listener to open the main Activity
    val openAppIntent = Intent(context, MainActivity::class.java).apply {
       // Widget clicks launch from outside any activity, so the intent asks for a new task.
       addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // The whole rounded card is clickable and opens the app. The toggle button in the footer
    // carries its own action instead.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(18.dp)
            .background(ColorProvider(Color(0xFF13180E)))
            .clickable(actionStartActivity(openAppIntent)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header with Time
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "\uD83D\uDD52 $formattedTime",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE9C46A)),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // A weighted spacer pushes the app label to the right edge of the header row.
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = "DZ EPHEMERIDE",
                    style = TextStyle(
                        color = ColorProvider(Color(0x99E2E2E2)),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            // Fixed gaps separate the header, title and date; only the weighted spacer further
            // down absorbs leftover height.
            Spacer(modifier = GlanceModifier.height(8.dp))

            // Title dynamic
            Text(
                text = calName,
                style = TextStyle(
                    color = ColorProvider(Color(0xFF81C784)),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            
            Spacer(modifier = GlanceModifier.height(4.dp))

            // Big date for the active system
            Text(
                text = calDateString,
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 2
            )

            // Absorbs the remaining vertical space so the footer row sits at the bottom of the
            // widget, whatever the date text's length.
            Spacer(modifier = GlanceModifier.defaultWeight())

            // Footer with Toggle Button
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Small, faint footer text placed at the left of the bottom row, opposite the
                // toggle button.
                Text(
                    text = "Sam Rivers",
                    style = TextStyle(
                        color = ColorProvider(Color(0x66FFFFFF)),
                        fontSize = 8.sp
                    )
                )

                Spacer(modifier = GlanceModifier.defaultWeight())

                // Runs ToggleCalendarActionCallback on tap rather than opening the app. Its label
                // follows the same language fallback as the rest of the content.
                Button(
                    text = toggleButtonText,
                    onClick = actionRunCallback<ToggleCalendarActionCallback>(),
                    modifier = GlanceModifier.width(130.dp).height(24.dp)
                )
            }
        }
    }
}
