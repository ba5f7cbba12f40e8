/*
 * Renders a home-screen widget that shows one agrarian tip for today's season, in the language
 * stored in shared preferences. provideGlance wraps the content in key() on a preferences version,
 * so a changed value makes Compose discard and recreate the content instead of reusing it. The
 * composable reads the date, derives the season key and its tips, then reads the language and the
 * rotation index. Every label is picked by a when on the language code. Tapping anywhere on the
 * widget opens MainActivity, while the button runs CycleAdviceActionCallback.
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
import androidx.glance.action.actionParametersOf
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
import com.example.getAgrarianSeasonForDate
import com.example.getNorthAfricanSeasonalTips
import java.time.LocalDate

class SeasonalAdviceWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            key(preferencesVersion(context)) { SeasonalAdviceWidgetContent(context) }
        }
    }
}

/**
 * Preferences are read directly on each composition, so new values appear only when the widget is
 * recomposed or updated.
 */
@Composable
fun SeasonalAdviceWidgetContent(context: Context) {
    // LocalDate.now() uses the device's default time zone, so the season follows the local
    // calendar date at the moment of composition.
    val todayDate = LocalDate.now()
    val seasonKey = getAgrarianSeasonForDate(todayDate)
    val tips = getNorthAfricanSeasonalTips(seasonKey)

    // Lire la préférence linguistique et de rotation dans les SharedPreferences du téléphone
    val sharedPrefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
    // Both the default and the elvis fall back to "fr". Any stored code other than en, ar or ber
    // also lands in the French else branch of every when below.
    val lang = sharedPrefs.getString("app_lang", "fr") ?: "fr"
    
    // Lire l'index de rotation circulaire
    val tipIndex = sharedPrefs.getInt("active_tip_index", 0)
    // Wraps the stored index into the tip list. For example, index 7 with 3 tips gives 7 % 3 = 1,
    // the second tip. The isNotEmpty guard avoids a modulo by zero, which throws
    // ArithmeticException for Int.
    val activeTipIndex = if (tips.isNotEmpty()) {
        tipIndex % tips.size
    } else {
        0
    }
    
    // activeTip is null only when the season has no tips. The title, description and icon then
    // fall back to placeholders.
    val activeTip = if (tips.isNotEmpty()) tips[activeTipIndex] else null

    // Localisation des libellés de la page glace
    val widgetTitle = when(lang) {
        "en" -> "Seasonal Agrarian Advice 🌾"
        "ar" -> "نصائح وإرشادات fلاحية 🌾"
        "ber" -> "Tiwizi n tfellaḥt 🌾"
        else -> "Conseils & Usages Agraires 🌾"
    }

    // Any season key other than Winter, Spring or Summer, including an unexpected value, is
    // labelled as autumn.
    val translatedSeason = when(seasonKey) {
        "Winter" -> when(lang) {
            "en" -> "Winter Season"
            "ar" -> "الشتاء (Tagrest)"
            "ber" -> "Tagrest (❄️)"
            else -> "Saison d'Hiver (Tagrest)"
        }
        "Spring" -> when(lang) {
            "en" -> "Spring Season"
            "ar" -> "الربيع (Tafsut)"
            "ber" -> "Tafsut (🌱)"
            else -> "Saison du Printemps (Tafsut)"
        }
        "Summer" -> when(lang) {
            "en" -> "Summer Season"
            "ar" -> "الصيف (Anebdu)"
            "ber" -> "Anebdu (☀️)"
            else -> "Saison d'Été (Anebdu)"
        }
        else -> when(lang) {
            "en" -> "Autumn Season"
            "ar" -> "الخريف (Iweğğiben)"
            "ber" -> "Iweğğiben (🍂)"
            else -> "Saison d'Automne (Iweğğiben)"
        }
    }

    val nextBtnLabel = when(lang) {
        "en" -> "Next Tip ➡️"
        "ar" -> "النصيحة التالية ➡️"
        "ber" -> "Ar d-iteddun ➡️"
        else -> "Conseil Suivant ➡️"
    }

    val footerLabel = when(lang) {
        "en" -> "Yanis AMRANI Advice"
        "ar" -> "إرشادات ي. عمراني"
        "ber" -> "Inemguren n Y. Amrani"
        else -> "Conseils de Yanis AMRANI"
    }

    // Chooses the tip title field matching the language, with French for unknown codes. The
    // ellipsis is shown only when there is no tip.
    val tipTitle = activeTip?.let {
        when(lang) {
            "en" -> it.titleEn
            "ar" -> it.titleAr
            "ber" -> it.titleBer
            else -> it.titleFr
        }
    } ?: "..."

    // Follows the same language mapping as the title, so the title and description always come
    // from the same tip and language.
    val tipDesc = activeTip?.let {
        when(lang) {
            "en" -> it.descEn
            "ar" -> it.descAr
            "ber" -> it.descBer
            else -> it.descFr
        }
    } ?: "..."

    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that is not
    // an activity.
    val intent = Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    val clickAction = actionStartActivity(intent)

    // Putting the clickable on the outer Box makes the whole widget surface open the app, while
    // the Button below keeps its own action.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .cornerRadius(18.dp)
            .background(ColorProvider(Color(0xFF142013)))
            .clickable(clickAction),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // En-tête avec titre + Badge Saison
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = widgetTitle,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFE9C46A)),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // The weighted spacer takes the row's leftover width, pushing the season label to
                // the right edge.
                Spacer(modifier = GlanceModifier.defaultWeight())
                Text(
                    text = translatedSeason,
                    style = TextStyle(
                        color = ColorProvider(Color(0xFFB5C0AA)),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }

            Spacer(modifier = GlanceModifier.height(8.dp))

            // Icône + Titre de l'Astuce active
            Text(
                text = "${activeTip?.icon ?: "📝"} $tipTitle",
                style = TextStyle(
                    color = ColorProvider(Color(0xFF81C784)),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                ),
                maxLines = 1
            )

            // The description below carries defaultWeight, so it absorbs the column's spare
            // height. maxLines 3 truncates longer tips instead of growing the widget.
            Spacer(modifier = GlanceModifier.height(4.dp))

            // Description de l'astuce
            Text(
                text = tipDesc,
                style = TextStyle(
                    color = ColorProvider(Color(0xFFE2E2E2)),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Normal
                ),
                modifier = GlanceModifier.defaultWeight(),
                maxLines = 3
            )

            // Because the description above takes the weighted height, this spacer and the footer
            // row stay at the bottom of the widget.
            Spacer(modifier = GlanceModifier.height(6.dp))

            // Pied avec bouton de rotation circulaire (Cycle Action)
            Row(
                modifier = GlanceModifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = footerLabel,
                    style = TextStyle(
                        color = ColorProvider(Color(0x66FFFFFF)),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Normal
                    )
                )
                // This pushes the button to the right end, so the footer label sits at the left.
                Spacer(modifier = GlanceModifier.defaultWeight())
                // An empty parameter set is sent, so nothing about the currently shown tip reaches
                // CycleAdviceActionCallback. The fixed 135 dp width leaves the footer label and
                // spacer only the remaining row width.
                Button(
                    text = nextBtnLabel,
                    onClick = actionRunCallback<CycleAdviceActionCallback>(actionParametersOf()),
                    modifier = GlanceModifier.width(135.dp).height(24.dp)
                )
            }
        }
    }
}
