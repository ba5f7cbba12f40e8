/*
 * Builds the daily ephemeris home-screen widget with Glance. DailyEphemerisWidget initializes the
 * ephemeris data and takes a first weather snapshot, then hands them to GlanceWidgetContent. That
 * function reads the language from shared preferences and lays out a header, the dates, the moon
 * phase, optional weather, the active period and a footer. A change in either watched preferences
 * file makes the content reload weather and compose again. The language toggle and the refresh
 * button run their own callbacks, and a tap anywhere else opens MainActivity.
 */
package com.example.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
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
import com.example.data.WeatherInfo
import com.example.data.WeatherRepository
import com.example.data.calculateMoonPhase
import com.example.getLocalizedAmazighDate
import com.example.getLocalizedDateString
import com.example.getLocalizedHijriDate
import com.example.getLocalizedString
import com.example.localizedName
import com.example.localizedSeason
import java.time.LocalDate

class DailyEphemerisWidget : GlanceAppWidget() {

    /**
     * Runs the ephemeris initialization and the first weather read before provideContent, so the
     * first composition already has period data and a weather value or null.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // This must run before composition, which calls EphemerisRepository.getActivePeriodInfo.
        EphemerisRepository.initialize(context)
        
        // Weather is optional; the widget is shown without it on failure
        val weather: WeatherInfo? = try {
            WeatherRepository.getWeather(context)
        } catch (e: Exception) {
            null
        }

        // Weather is read once before composition, so the first content receives that snapshot,
        // which may be null.
        provideContent {
            // A refresh or a language change saves new weather: it is read again from the cache.
            val version = preferencesVersion(context, "dz_ephemeride_prefs", "dz_weather_persistent_cache_v2")
            // produceState restarts whenever version changes. At version 0 it keeps the snapshot
            // taken before composition. At a higher version it reloads weather and keeps the
            // previous value if the call throws.
            val current by produceState(weather, version) {
                if (version > 0) value = try { WeatherRepository.getWeather(context) } catch (e: Exception) { value }
            }
            // Keying on version discards the content's composed state and builds it afresh for
            // each new version.
            key(version) { GlanceWidgetContent(context, current) }
        }
    }
}

/**
 * Builds the whole widget layout for one language and one weather value. When weather is null, the
 * weather lines are left out. When no period is active, a rest message replaces the period block.
 */
@Composable
fun GlanceWidgetContent(context: Context, weather: WeatherInfo?) {
    // The date is taken at composition time, so it only moves on when the widget composes again.
    val today = LocalDate.now()
    // This is a triple of period, day number and total days. A null value selects the rest branch
    // further down.
    val activeInfo = EphemerisRepository.getActivePeriodInfo(today)
    
    val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    // The language falls back to "fr" when the key is missing or holds null.
    val currentLang = prefs.getString("app_lang", "fr") ?: "fr"
    
    val dateStr = getLocalizedDateString(today, currentLang)
    
    // "ar" and "ber" share one flag. Any other code, including "fr", gets the fallback flag.
    val langFlag = when (currentLang) {
        "ar" -> "🇩🇿"
        "en" -> "🇬🇧"
        "ber" -> "🇩🇿"
        else -> "🇫🇷"
    }
    
    // Any code without its own branch, including "fr", gets the French label.
    val refreshActionString = when (currentLang) {
        "ar" -> "تحديث"
        "en" -> "Refresh"
        "ber" -> "Sgured"
        else -> "Actualiser"
    }
    
    // NEW_TASK lets the activity start from the widget host, which is outside any task of this
    // app.
    val intent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // The whole card opens MainActivity. The language toggle and the refresh button carry their
    // own actions.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(18.dp)
            .background(ColorProvider(Color(0xFF0F141C)))
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Row: Logo name + Language Toggle
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "DZ EPHEMERIDE",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE9C46A)), // Gold
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The weighted spacer takes the free width, which pushes the language toggle to
                // the right edge.
                Spacer(modifier = GlanceModifier.defaultWeight())
                
                // Language toggle button
                Row(
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<CycleLanguageActionCallback>())
                        .padding(horizontal = 6.dp, vertical = 3.dp)
                        .background(ColorProvider(Color(0x33FFFFFF)))
                        .cornerRadius(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two trailing spaces separate the flag from the language code.
                    Text(
                        text = langFlag + "  ",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 11.sp
                        )
                    )
                    // The code is shown uppercased, so "ber" displays as "BER".
                    Text(
                        text = currentLang.uppercase(),
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
            // Glance drops the children of a Column past the tenth, so the dates, moon and weather
            // lines stand in a Column of their own.
            Column {
                Spacer(modifier = GlanceModifier.height(6.dp))
                // French/localized date formatting
                Text(
                    text = dateStr.replaceFirstChar { it.uppercase() },
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE2E2E2)),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            
                Spacer(modifier = GlanceModifier.height(2.dp))
            
                // Amazigh & Hijri dates
                val amazighLabel = when (currentLang) {
                    "ar" -> "الأمازيغي: "
                    "ber" -> "Amaziɣ: "
                    else -> "Amazigh: "
                }
                val amazighDate = getLocalizedAmazighDate(today, currentLang)
                val islamicLabel = when (currentLang) {
                    "ar" -> "الهجري: "
                    "en" -> "Hijri: "
                    "ber" -> "Aheǧri: "
                    else -> "Hégire: "
                }
                val islamicDate = getLocalizedHijriDate(today, currentLang)
                // Both calendar dates share one Text line, joined by a bullet, which keeps this
                // Column's child count down.
                val datesText = "\u2D63 $amazighLabel$amazighDate  •  🌙 $islamicLabel$islamicDate"
                Text(
                    text = datesText,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF90E0EF)),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Normal
                    )
                )
            
                Spacer(modifier = GlanceModifier.height(2.dp))
            
                // Moon phase
                val moonPhase = calculateMoonPhase(today)
                val moonLabel = when (currentLang) {
                    "ar" -> "طور القمر: "
                    "en" -> "Moon Phase: "
                    "ber" -> "Akar n waggur: "
                    else -> "Phase Lunaire: "
                }
                // The line joins the phase's emoji, a localized label and the phase name for the
                // current language.
                Text(
                    text = "${moonPhase.emoji} $moonLabel${moonPhase.getLocalizedName(currentLang)}",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFFFD166)),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            
                // The spacer sits inside the check, so no gap is left when weather is absent. With
                // weather and an alert, this Column holds ten children: three spacers and three
                // texts above, then a spacer, the Row, a spacer and the alert text.
                if (weather != null) {
                    Spacer(modifier = GlanceModifier.height(4.dp))
                    // Several code groups share the rain icon. Any code not listed, such as 57,
                    // falls back to the sun icon, which is the same one used for 0.
                    val weatherIcon = when (weather.weatherCode) {
                        0 -> "☀️"
                        1, 2, 3 -> "⛅"
                        45, 48 -> "🌫️"
                        51, 53, 55 -> "🌧️"
                        61, 63, 65 -> "🌧️"
                        71, 73, 75 -> "❄️"
                        80, 81, 82 -> "🌧️"
                        95, 96, 99 -> "⛈️"
                        else -> "☀️"
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The temperature and city name are interpolated exactly as WeatherInfo
                        // holds them.
                        Text(
                            text = "$weatherIcon  ${weather.temperature}°C  (${weather.cityName})",
                            style = TextStyle(
                                color = ColorProvider(Color(0xFF48CAE4)),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    // An alert line is added only when the weather carries an alert text.
                    if (weather.alert != null) {
                        Spacer(modifier = GlanceModifier.height(2.dp))
                        Text(
                            text = weather.alert,
                            style = TextStyle(
                                color = ColorProvider(Color(0xFFFFB703)),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
            
            // This spacer and the one after the period block share the leftover height equally,
            // which centres the period block between the dates column and the footer.
            Spacer(modifier = GlanceModifier.defaultWeight())
            
            // The outer Column keeps eight children in either branch: the header Row, the dates
            // Column, two weighted spacers, two texts with one spacer between them, and the footer
            // Row.
            if (activeInfo != null) {
                val period = activeInfo.first
                val dayNumber = activeInfo.second
                val totalDays = activeInfo.third
                
                // For example, day 5 of a 40-day period in "en" reads "Day 5 of 40". The season
                // name is then appended in parentheses.
                val dayCounterText = when (currentLang) {
                    "ar" -> "اليوم $dayNumber من $totalDays"
                    "en" -> "Day $dayNumber of $totalDays"
                    "ber" -> "Ass $dayNumber seg $totalDays"
                    else -> "Jour $dayNumber sur $totalDays"
                }
                
                val translatedPeriodName = localizedName(period, currentLang)
                val translatedSeason = localizedSeason(period, currentLang)
                val seasonTagText = "$dayCounterText ($translatedSeason)"
                
                Text(
                    text = translatedPeriodName,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(modifier = GlanceModifier.height(3.dp))
                Text(
                    text = seasonTagText,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFF4A261)),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            } else {
                // The title comes from the shared string lookup, while the subtitle is chosen from
                // the fixed texts below.
                val restTitle = getLocalizedString("no_active_period_title", currentLang)
                val subtitle = when (currentLang) {
                    "ar" -> "التحضير وراحة الأرض"
                    "en" -> "Earth rest & transition"
                    "ber" -> "Asisfeq n waman d usegrec"
                    else -> "Préparation & repos de la terre"
                }
                Text(
                    text = restTitle,
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(modifier = GlanceModifier.height(3.dp))
                Text(
                    text = subtitle,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE2E2E2)),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
            
            // Together with the spacer above the period block, this pushes the footer to the
            // bottom of the card.
            Spacer(modifier = GlanceModifier.defaultWeight())
            
            // Interactive footer
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Indicator icon
                Column {
                    // The progress indicator sits in its own Column and serves as the footer's
                    // indicator icon at 16 by 16 dp.
                    androidx.glance.appwidget.CircularProgressIndicator(
                        modifier = GlanceModifier.height(16.dp).width(16.dp),
                        color = ColorProvider(Color(0xFFE9C46A))
                    )
                }
                // The signature texts are passed in as this Column's content lambda.
                Column(content = dailyEphemerisSignature)
                
                // The weighted spacer pushes the refresh button to the right end of the footer.
                Spacer(modifier = GlanceModifier.defaultWeight())
                
                // The button has a fixed size of 84 by 24 dp, and its label follows the current
                // language. Tapping it runs RefreshActionCallback instead of opening the app.
                Button(
                    text = refreshActionString,
                    onClick = actionRunCallback<RefreshActionCallback>(),
                    modifier = GlanceModifier
                        .width(84.dp)
                        .height(24.dp)
                )
            }
        }
    }
}
