/*
 * Draws the moon widget for today's date. It reads the saved language, works out the moon's age
 * from the date's Julian day and a linear illumination percentage from that age, then builds
 * labels in Arabic, English, "ber" or French, with French as the fallback. The phase emoji, name
 * and advice come from the object calculateMoonPhase returns. The age and illumination shown
 * beside them come only from this file's own arithmetic. Everything is recomputed on each
 * composition, and a tap anywhere on the widget opens MainActivity.
 */
package com.example.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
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
import com.example.data.calculateMoonPhase
import java.time.LocalDate

@Composable
fun MoonPhaseWidgetContent(context: Context) {
    // Uses the device's default time zone, so the date, and with it the phase, changes at local
    // midnight.
    val today = LocalDate.now()
    val moonPhase = calculateMoonPhase(today)

    // Fetch saved language from SharedPreferences
    val sharedPrefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    // A missing key gives "fr". Any code other than "ar", "en" or "ber" falls through to the
    // French else branches below.
    val lang = sharedPrefs.getString("app_lang", "fr") ?: "fr"

    // Compute moon age and illumination directly from the date
    val calculatedMoonAge: Double = run {
        val year = today.year
        val month = today.monthValue
        val day = today.dayOfMonth
        var fYear = year
        var fMonth = month
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (fMonth <= 2) {
            fYear -= 1
            fMonth += 12
        }
        val a = fYear / 100
        val b = a / 4
        // c is the Gregorian century correction. For 2023, a=20 and b=5, so c=-13.
        val c = 2 - a + b
        val e = (365.25 * (fYear + 4716)).toInt()
        val f = (30.6001 * (fMonth + 1)).toInt()
        val jd = c + day + e + f - 1524.5
        val daysSinceNew = jd - 2451550.1
        val synodicMonth = 29.530588853
        val newMoons = daysSinceNew / synodicMonth
        // Keeps only the fractional month. toInt truncates toward zero, so dates before the
        // reference point give a negative fraction here.
        val ageDays = (newMoons - newMoons.toInt()) * synodicMonth
        // Wraps a negative age into the range 0 to one synodic month. For example, -2.0 becomes
        // 27.53.
        if (ageDays < 0) ageDays + synodicMonth else ageDays
    }

    val illuminationPercent = run {
        val halfCycle = 14.765
        // Linear ramp: 0 at age 0, 1 at 14.765 days, then back down to 0 at 29.53. An age of 3.8
        // gives 3.8/14.765 = 0.258, shown as 25%. The coerceIn clamps the small overshoot just
        // past halfCycle.
        val illuminationFraction = if (calculatedMoonAge < halfCycle) {
            calculatedMoonAge / halfCycle
        } else {
            (29.530588853 - calculatedMoonAge) / halfCycle
        }
        (illuminationFraction * 100.0).toInt().coerceIn(0, 100)
    }

    // Localized labels
    val moonTitle = when (lang) {
        "ar" -> "الطور اللوني اليومي 🌙"
        "en" -> "Daily Moon Phase 🌙"
        "ber" -> "Akar n waggur 🌙"
        else -> "Phase Lunaire 🌙"
    }

    // Every branch builds the same emoji-plus-name string, with the name localized through
    // getLocalizedName(lang).
    val phaseTranslation = when (lang) {
        "ar" -> "${moonPhase.emoji} ${moonPhase.getLocalizedName(lang)} "
        "en" -> "${moonPhase.emoji} ${moonPhase.getLocalizedName(lang)} "
        "ber" -> "${moonPhase.emoji} ${moonPhase.getLocalizedName(lang)} "
        else -> "${moonPhase.emoji} ${moonPhase.getLocalizedName(lang)} "
    }

    // String.format uses the default locale, so the decimal separator in the age follows the
    // device setting, not lang.
    val moonAgeLabel = when (lang) {
        "ar" -> "عمر القمر: ${String.format("%.1f", calculatedMoonAge)} يوم • الإضاءة: $illuminationPercent%"
        "en" -> "Moon Age: ${String.format("%.1f", calculatedMoonAge)} days • Illumination: $illuminationPercent%"
        "ber" -> "Ass seg ubagur: ${String.format("%.1f", calculatedMoonAge)} wussan • Tafat: $illuminationPercent%"
        else -> "Âge de la lune : ${String.format("%.1f", calculatedMoonAge)} j • Éclat : $illuminationPercent%"
    }

    val adviceLabel = moonPhase.getAgriculturalAdvice(lang)

    // Opens the app when the widget is tapped
    val intent = Intent(context, MainActivity::class.java).apply {
        // Starting an activity from outside an existing activity task requires the NEW_TASK flag.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // The click action sits on the outermost Box, so a tap anywhere on the widget launches the
    // app.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(18.dp)
            .background(ColorProvider(Color(0xFF0F121C)))
            .clickable(actionStartActivity(intent)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, content = moonInfluenceHeader)
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = moonTitle,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE9C46A)), // Solar Gold
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The weighted spacer takes up the leftover width and pushes the "LUNAIRE" tag to
                // the right edge. The tag reads the same in every language.
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = "LUNAIRE",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF90E0EF)),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }

            Spacer(modifier = GlanceModifier.height(6.dp))

            Text(
                text = phaseTranslation,
                style = TextStyle(
                    color = ColorProvider(Color.White),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Text(
                text = moonAgeLabel,
                style = TextStyle(
                    color = ColorProvider(Color(0xFFE0E0E0)),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            )

            Spacer(modifier = GlanceModifier.height(4.dp))

            // defaultWeight gives the advice text the remaining height, and maxLines = 3 caps it
            // so the badge row below stays visible.
            Text(
                text = adviceLabel,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(
                    color = ColorProvider(Color(0xFFB0C4DB)),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Normal
                ),
                maxLines = 3
            )

            Spacer(modifier = GlanceModifier.height(4.dp))

            // Metadata badges inside Jetpack Glance
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = GlanceModifier
                        .cornerRadius(6.dp)
                        .background(ColorProvider(Color(0xFF334155)))
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "ECHO COMMUNITY",
                        style = TextStyle(
                            color = ColorProvider(Color(0xFFFACC15)),
                            fontSize = 7.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                Spacer(modifier = GlanceModifier.width(4.dp))

                Box(
                    modifier = GlanceModifier
                        .cornerRadius(6.dp)
                        .background(ColorProvider(Color(0xFF334155)))
                        .padding(horizontal = 5.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "🔮 Clairvoyance",
                        style = TextStyle(
                            color = ColorProvider(Color(0xFFF472B6)),
                            fontSize = 7.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
