/*
 * Builds the app's single Compose screen: a scrollable tab row over the content of the chosen
 * DashboardTileType, with every tab reading state flows from EphemerisViewModel and writing
 * changes back through its setters. MainScreen collects the language, tab and selected date, loads
 * the weather once, watches date changes for a change of agrarian season, and sets the layout
 * direction before handing everything to MainContent. Texts come in four languages through tr,
 * which picks among the French, Arabic, English and Berber variants of each string. A single
 * ReadAloud holder ties every SpeakButton to one TtsManager. Each SectionCard carries the test tag
 * it is given.
 */
package com.example

import android.content.Context
import android.util.Log
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkManager
import com.example.data.AgroRegion
import com.example.data.EphemerisPeriod
import com.example.data.EphemerisRepository
import com.example.data.WeatherInfo
import com.example.data.WeatherRepository
import com.example.data.agroRegions
import com.example.data.calculateMoonPhase
import com.example.notification.EphemerisNotificationWorker
import com.example.ui.EphemerisViewModel
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

// Any code other than "ar", "en" or "ber" gets the French text.
private fun tr(lang: String, fr: String, ar: String, en: String, ber: String): String = when (lang) {
    "ar" -> ar
    "en" -> en
    "ber" -> ber
    else -> fr
}

/**
 * Formats with a fixed pattern, taking month and day names from dateLocale. For example, "d MMMM
 * yyyy" gives a full month name in the language's locale, and "d MMM" gives that locale's short
 * form.
 */
private fun formatDate(date: LocalDate, lang: String, pattern: String): String =
    date.format(DateTimeFormatter.ofPattern(pattern, dateLocale(lang)))

/**
 * This when is an expression over an enum, so it must be exhaustive: a new DashboardTileType entry
 * without a label here fails to compile.
 */
private fun tabLabel(tab: DashboardTileType, lang: String): String = when (tab) {
    DashboardTileType.DASHBOARD -> tr(lang, "🏠 Accueil", "🏠 الرئيسية", "🏠 Home", "🏠 Agejdan")
    DashboardTileType.EPHEMERIS -> tr(lang, "🌾 Éphéméride", "🌾 اليومية الفلاحية", "🌾 Ephemeris", "🌾 Ass s wass")
    DashboardTileType.MOON_PHASE -> tr(lang, "🌙 Lune", "🌙 القمر", "🌙 Moon", "🌙 Ayyur")
    DashboardTileType.WEATHER -> tr(lang, "⛅ Météo", "⛅ الطقس", "⛅ Weather", "⛅ Tignewt")
    DashboardTileType.TIPS -> tr(lang, "💡 Conseils", "💡 نصائح", "💡 Tips", "💡 Iwellihen")
    DashboardTileType.CALENDAR -> tr(lang, "📅 Calendrier", "📅 الرزنامة", "📅 Calendar", "📅 Awitay")
    DashboardTileType.SETTINGS -> tr(lang, "⚙️ Réglages", "⚙️ الإعدادات", "⚙️ Settings", "⚙️ Iɣewwaṛen")
}

/**
 * Maps a dashboard widget id to its title. Every id other than the four listed, unknown ones
 * included, gets the weather label.
 */
private fun cardLabel(id: String, lang: String): String = when (id) {
    "clock" -> tr(lang, "Horloge", "الساعة", "Clock", "Tamrilt")
    "ephemeris" -> tr(lang, "Éphéméride", "اليومية الفلاحية", "Ephemeris", "Ass s wass")
    "tips" -> tr(lang, "Conseils", "نصائح", "Tips", "Iwellihen")
    "moon" -> tr(lang, "Lune", "القمر", "Moon", "Ayyur")
    else -> tr(lang, "Météo", "الطقس", "Weather", "Tignewt")
}

/**
 * The period description in the current language, with the same French fallback as tr.
 */
private fun periodDescription(p: EphemerisPeriod, lang: String) =
    tr(lang, p.descriptionFr, p.descriptionAr, p.descriptionEn, p.descriptionBer)

/**
 * Texts of a seasonal advice item, chosen through tr, so any unlisted language code reads the
 * French fields.
 */
private fun tipTitle(t: NorthAfricanAdviceItem, lang: String) = tr(lang, t.titleFr, t.titleAr, t.titleEn, t.titleBer)
private fun tipDesc(t: NorthAfricanAdviceItem, lang: String) = tr(lang, t.descFr, t.descAr, t.descEn, t.descBer)
private fun tipLocation(t: NorthAfricanAdviceItem, lang: String) =
    tr(lang, t.locationFr, t.locationAr, t.locationEn, t.locationBer)

/**
 * Region names follow the same four-way choice and are also passed to the weather lookup as the
 * place name.
 */
private fun regionName(r: AgroRegion, lang: String) = tr(lang, r.nameFr, r.nameAr, r.nameEn, r.nameBer)

// Remembers which read-aloud button was tapped last, so only that one shows the speaking state.
private class ReadAloud(val tts: TtsManager?) {
    // lastTag is Compose state, so assigning it in SpeakButton recomposes every button that reads
    // it. Only the button whose tag matches can then show the stop label.
    var lastTag by mutableStateOf<String?>(null)
}

/**
 * Root composable. It reads the view model's flows as state, keeps the weather and the season
 * overlay in remembered state, and provides the layout direction to everything below.
 */
@Composable
fun MainScreen(modifier: Modifier = Modifier, viewModel: EphemerisViewModel, ttsManager: TtsManager?) {
    val context = LocalContext.current
    // collectAsState turns each flow into Compose state, so a new language, tab or date recomposes
    // the whole screen.
    val lang by viewModel.currentLanguage.collectAsState()
    val activeTab by viewModel.activeTab.collectAsState()
    val selectedDate by viewModel.selectedDate.collectAsState()
    // Keyed on ttsManager: a new ReadAloud, with lastTag reset, is made only when a different
    // manager instance is passed in.
    val reader = remember(ttsManager) { ReadAloud(ttsManager) }

    // Weather of the device location (or Algiers), fetched once per screen.
    var weather by remember { mutableStateOf<WeatherInfo?>(null) }
    // Until getWeather returns, weather stays null and WeatherLines shows its loading text. If
    // MainScreen leaves composition first, the coroutine is cancelled.
    LaunchedEffect(Unit) { weather = WeatherRepository.getWeather(context) }

    // The overlay appears only when a date change crosses into another season.
    var overlay by remember { mutableStateOf<TransitionOverlayState?>(null) }
    // Starts at the season of the first selected date, so the screen opens without an overlay;
    // only later changes can show one.
    var shownSeason by remember { mutableStateOf(getAgrarianSeasonForDate(selectedDate)) }
    // Reruns on every new selectedDate. Stepping one day across a season boundary sets the
    // overlay. Stepping within the same season leaves shownSeason equal and does nothing.
    LaunchedEffect(selectedDate) {
        val season = getAgrarianSeasonForDate(selectedDate)
        if (season != shownSeason) {
            shownSeason = season
            // If no agrarianSeasons entry has this id, shownSeason is still updated but no overlay
            // is shown.
            agrarianSeasons.find { it.id == season }?.let {
                overlay = TransitionOverlayState(it.name, "${it.nativeTerm} · ${it.dateRange}", it.emoji, it.color)
            }
        }
    }

    // Arabic is laid out right to left.
    val direction = if (lang == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    // Both the tab content and the overlay dialog are composed inside this provider, so both read
    // the same direction.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        MainContent(modifier, viewModel, lang, activeTab, selectedDate, weather, reader)
        // Dismissing sets overlay back to null, which removes the dialog. A later season change
        // sets it again.
        overlay?.let { o -> SeasonOverlay(o, lang) { overlay = null } }
    }
}

/**
 * Tab row on top and one scrolling column below it, filled by the composable of the active tab.
 */
@Composable
private fun MainContent(
    modifier: Modifier,
    viewModel: EphemerisViewModel,
    lang: String,
    activeTab: Int,
    selectedDate: LocalDate,
    weather: WeatherInfo?,
    reader: ReadAloud
) {
    Column(modifier) {
        // activeTab is used as an index into DashboardTileType.entries. Tabs are built in entry
        // order, so each tab's ordinal equals its position in the row.
        ScrollableTabRow(selectedTabIndex = activeTab, edgePadding = 8.dp) {
            DashboardTileType.entries.forEach { tab ->
                Tab(
                    selected = activeTab == tab.ordinal,
                    onClick = { viewModel.selectTab(tab.ordinal) },
                    text = { Text(tabLabel(tab, lang)) },
                    modifier = Modifier.testTag("tab_${tab.ordinal}")
                )
            }
        }
        // Each tab composable emits its cards straight into this column, so the 12 dp spacing
        // falls between every card or text they emit.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Requires activeTab to be a valid ordinal of DashboardTileType, because the entry is
            // looked up by index.
            when (DashboardTileType.entries[activeTab]) {
                DashboardTileType.DASHBOARD -> DashboardTab(viewModel, lang, selectedDate, weather, reader)
                DashboardTileType.EPHEMERIS -> EphemerisTab(viewModel, lang, selectedDate, reader)
                DashboardTileType.MOON_PHASE -> MoonTab(lang, selectedDate, reader)
                DashboardTileType.WEATHER -> WeatherTab(lang, weather)
                DashboardTileType.TIPS -> TipsTab(lang, selectedDate, reader)
                DashboardTileType.CALENDAR -> CalendarTab(viewModel, lang, selectedDate)
                DashboardTileType.SETTINGS -> SettingsTab(viewModel, lang)
            }
        }
    }
}

/**
 * Dialog for a new agrarian season, with the season's color as its background. All text is forced
 * to black rather than taken from the theme.
 */
@Composable
private fun SeasonOverlay(o: TransitionOverlayState, lang: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("overlay_dismiss")) {
                Text("OK", color = Color.Black)
            }
        },
        title = { Text("${o.emoji} ${o.title}", modifier = Modifier.testTag("overlay_title")) },
        text = {
            Column {
                Text(tr(lang, "Nouvelle saison agraire", "موسم فلاحي جديد", "New agrarian season", "Tallit tamaynut n tfellaḥt"))
                Text(o.subtitle)
            }
        },
        containerColor = o.color,
        titleContentColor = Color.Black,
        textContentColor = Color.Black,
        modifier = Modifier.testTag("season_overlay")
    )
}

/**
 * Full-width card with an optional bold title, an optional background color and an optional click
 * action. The content is laid out in a padded column.
 */
@Composable
private fun SectionCard(
    tag: String,
    title: String? = null,
    color: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // A null color keeps the default Material card colors.
    val colors = if (color != null) CardDefaults.cardColors(containerColor = color) else CardDefaults.cardColors()
    // The inner lambda is shared by both Card calls, so the title and content layout are defined
    // once.
    val inner: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            content()
        }
    }
    // Material3 has a separate clickable Card overload, so only cards given onClick receive click
    // handling; the others stay plain.
    if (onClick != null) {
        Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag), colors = colors, content = inner)
    } else {
        Card(modifier = Modifier.fillMaxWidth().testTag(tag), colors = colors, content = inner)
    }
}

@Composable
private fun SpeakButton(text: String, tag: String, lang: String, reader: ReadAloud) {
    // Both conditions must hold: the TTS manager reports an utterance id, and this button's tag
    // was tapped last. With a null manager the label is always Listen.
    val speaking = reader.tts?.currentlySpeakingUtteranceId != null && reader.lastTag == tag
    // Every tap records this tag and hands the text and language to speak, whatever the label
    // currently shows.
    TextButton(
        onClick = {
            reader.lastTag = tag
            reader.tts?.speak(text, lang)
        },
        modifier = Modifier.testTag(tag)
    ) {
        Text(
            if (speaking) "⏹ " + tr(lang, "Arrêter", "إيقاف", "Stop", "Seḥbes")
            else "🔊 " + tr(lang, "Écouter", "استماع", "Listen", "Sel")
        )
    }
}

/**
 * Home tab. It shows either the detail of a period chosen in the calendar, or the enabled widget
 * cards in their stored order.
 */
@Composable
private fun DashboardTab(
    viewModel: EphemerisViewModel,
    lang: String,
    date: LocalDate,
    weather: WeatherInfo?,
    reader: ReadAloud
) {
    val detail by viewModel.selectedPeriodForDetail.collectAsState()
    val widgets by viewModel.dashboardWidgets.collectAsState()
    val info by viewModel.activePeriodInfo.collectAsState()
    // While a period detail is selected, it replaces the whole tab; the return skips every widget
    // card. Back clears the selection through the view model.
    detail?.let {
        PeriodDetail(it, date.year, lang, reader) { viewModel.clearSelectedPeriodDetail() }
        return
    }
    // Only enabled widgets are shown, in list order, so reordering or switching them in
    // SettingsTab changes this tab directly.
    widgets.filter { it.isEnabled }.forEach { w ->
        val title = "${w.icon} ${cardLabel(w.id, lang)}"
        // This when has no else branch, so a widget with an id outside these five renders nothing
        // here, even though cardLabel would give it the weather title.
        when (w.id) {
            "clock" -> SectionCard("card_clock", title) {
                // The clock state and its ticking effect live inside the card. They are cancelled
                // when the card leaves composition, for example when the widget is disabled or
                // another tab is chosen.
                var now by remember { mutableStateOf(LocalTime.now()) }
                LaunchedEffect(Unit) {
                    while (true) {
                        now = LocalTime.now()
                        delay(1000)
                    }
                }
                // The time is the device's current time, while the line below shows the selected
                // date, which can be a different day.
                Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), fontSize = 36.sp, modifier = Modifier.testTag("clock_time"))
                Text(getLocalizedDateString(date, lang))
            }
            "ephemeris" -> SectionCard("card_ephemeris", title) { PeriodSummary(info, lang) }
            "tips" -> SectionCard("card_tips", title) {
                // Shows the season of the selected date and only the first tip for it; TipsTab
                // lists them all.
                val season = getAgrarianSeasonForDate(date)
                agrarianSeasons.find { it.id == season }?.let { Text("${it.emoji} ${it.name}", fontWeight = FontWeight.Medium) }
                getNorthAfricanSeasonalTips(season).firstOrNull()?.let { Text("${it.icon} ${tipTitle(it, lang)}") }
            }
            "moon" -> SectionCard("card_moon", title) {
                val phase = calculateMoonPhase(date)
                Text("${phase.emoji} ${phase.getLocalizedName(lang)}")
            }
            "weather" -> SectionCard("card_weather", title) { WeatherLines(weather, lang, "dash_weather") }
        }
    }
}

// Name, day counter and season of the active period, or the no-period texts.
@Composable
private fun PeriodSummary(info: Triple<EphemerisPeriod, Int, Int>?, lang: String) {
    // info holds the period, the day counter and the total. For example, (p, 3, 7) shows "Day 3 of
    // 7 · " followed by the season in English.
    if (info != null) {
        val (period, day, total) = info
        Text(
            localizedName(period, lang),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("period_name")
        )
        Text(
            tr(lang, "Jour $day sur $total", "اليوم $day من $total", "Day $day of $total", "Ass $day seg $total") +
                " · " + localizedSeason(period, lang),
            modifier = Modifier.testTag("period_day")
        )
    } else {
        // With no active period, a title from getLocalizedString and a fixed subtitle are shown
        // instead.
        Text(
            getLocalizedString("no_active_period_title", lang),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("no_period")
        )
        Text(tr(lang, "Préparation & repos de la terre", "التحضير وراحة الأرض", "Earth rest & transition", "Asisfeq n waman d usegrec"))
    }
}

/**
 * Detail of one period, with its start and end dates placed in the given year, its length and a
 * read-aloud button for the description.
 */
@Composable
private fun PeriodDetail(period: EphemerisPeriod, year: Int, lang: String, reader: ReadAloud, onBack: () -> Unit) {
    TextButton(onClick = onBack, modifier = Modifier.testTag("detail_back")) {
        // Under the Arabic right-to-left layout the back button starts on the right, so its arrow
        // points right.
        Text(tr(lang, "← Retour", "→ رجوع", "← Back", "← Uɣal"))
    }
    SectionCard("period_detail") {
        // The start and end of this period in the given year, used only for the date line below.
        val (start, end) = EphemerisRepository.getPeriodOccurrence(period, year)
        val description = periodDescription(period, lang)
        val days = period.durationDays
        Text(
            localizedName(period, lang),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("detail_name")
        )
        Text(localizedSeason(period, lang))
        // The Arabic plural form depends on the count: 3 to 10 takes أيام, and any other value,
        // such as 2, 11 or 40, takes يوماً.
        Text(
            "${formatDate(start, lang, "d MMMM yyyy")} – ${formatDate(end, lang, "d MMMM yyyy")} · " +
                tr(lang, "$days jours", if (days in 3..10) "$days أيام" else "$days يوماً", "$days days", "$days wussan"),
            modifier = Modifier.testTag("detail_dates")
        )
        Text(description, modifier = Modifier.testTag("detail_description"))
        SpeakButton(description, "speak_detail", lang, reader)
    }
}

/**
 * Ephemeris tab: date navigation, the active period with its description, the agrarian season name
 * and the daily wisdom tip.
 */
@Composable
private fun EphemerisTab(viewModel: EphemerisViewModel, lang: String, date: LocalDate, reader: ReadAloud) {
    val context = LocalContext.current
    val info by viewModel.activePeriodInfo.collectAsState()
    val tip by viewModel.dailyWisdomTip.collectAsState()
    val loading by viewModel.isLoadingWisdom.collectAsState()
    // The wisdom tip is reloaded whenever the selected date or the language changes, since the
    // effect is keyed on both.
    LaunchedEffect(date, lang) { viewModel.loadWisdomTip(context, date, lang) }

    SectionCard("date_card") {
        Text(getLocalizedDateString(date, lang), fontWeight = FontWeight.Bold, modifier = Modifier.testTag("selected_date"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The steps read the current value, so taps faster than a recomposition are not lost.
            TextButton(onClick = { viewModel.changeDate(viewModel.selectedDate.value.minusDays(1)) }, modifier = Modifier.testTag("date_prev")) {
                // In Arabic the arrows are mirrored to match the right-to-left order of the
                // buttons.
                Text(tr(lang, "◀ Veille", "▶ السابق", "◀ Previous", "◀ Iḍelli"))
            }
            // Resets the selection to the device's current date.
            TextButton(onClick = { viewModel.changeDate(LocalDate.now()) }, modifier = Modifier.testTag("date_today")) {
                Text(tr(lang, "Aujourd'hui", "اليوم", "Today", "Ass-a"))
            }
            TextButton(onClick = { viewModel.changeDate(viewModel.selectedDate.value.plusDays(1)) }, modifier = Modifier.testTag("date_next")) {
                Text(tr(lang, "Lendemain ▶", "التالي ◀", "Next ▶", "Azekka ▶"))
            }
        }
    }
    SectionCard("period_card") {
        PeriodSummary(info, lang)
        // The description and its read-aloud button appear only while a period is active.
        info?.let {
            val description = periodDescription(it.first, lang)
            Text(description, modifier = Modifier.testTag("period_description"))
            SpeakButton(description, "speak_description", lang, reader)
        }
    }
    SectionCard("season_card", tr(lang, "Saison agraire", "الموسم الفلاحي", "Agrarian season", "Tallit n tfellaḥt")) {
        Text(viewModel.getAgrarianSeasonName(date, lang), modifier = Modifier.testTag("agrarian_season"))
    }
    SectionCard("wisdom_card", tr(lang, "📜 Sagesse du jour", "📜 حكمة اليوم", "📜 Wisdom of the day", "📜 Tamusni n wass")) {
        // While loading, only the loading text shows. Once loading ends with a null tip, the card
        // shows just its title.
        if (loading) {
            Text(tr(lang, "Chargement…", "جارٍ التحميل…", "Loading…", "Asali…"), modifier = Modifier.testTag("wisdom_loading"))
        } else {
            tip?.let {
                Text(it, modifier = Modifier.testTag("wisdom_tip"))
                SpeakButton(it, "speak_wisdom", lang, reader)
            }
        }
    }
}

/**
 * Moon tab. The phase is recomputed from the selected date on each recomposition, and the same
 * advice text is both displayed and spoken.
 */
@Composable
private fun MoonTab(lang: String, date: LocalDate, reader: ReadAloud) {
    val phase = calculateMoonPhase(date)
    val advice = phase.getAgriculturalAdvice(lang)
    SectionCard("moon_card") {
        Text(getLocalizedDateString(date, lang))
        Text(phase.emoji, fontSize = 64.sp)
        Text(
            phase.getLocalizedName(lang),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("moon_name")
        )
        Text(advice, modifier = Modifier.testTag("moon_advice"))
        SpeakButton(advice, "speak_moon", lang, reader)
    }
}

// City, temperature, description and alert; "…" while nothing has arrived yet.
@Composable
private fun WeatherLines(w: WeatherInfo?, lang: String, tag: String) {
    // A null WeatherInfo means no result has been set yet; the early return skips every other
    // line.
    if (w == null) {
        Text(tr(lang, "Chargement…", "جارٍ التحميل…", "Loading…", "Asali…"), modifier = Modifier.testTag("${tag}_loading"))
        return
    }
    Text("📍 ${w.cityName}", fontWeight = FontWeight.Bold, modifier = Modifier.testTag("${tag}_city"))
    // Locale.ROOT keeps a decimal point in every language. HALF_UP rounding to one decimal turns
    // 21.46 into "21.5 °C".
    Text(String.format(Locale.ROOT, "%.1f °C", w.temperature), fontSize = 28.sp, modifier = Modifier.testTag("${tag}_temp"))
    Text(w.description, modifier = Modifier.testTag("${tag}_description"))
    // The alert line appears only when the weather carries an alert.
    w.alert?.let { Text("⚠️ $it", color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("${tag}_alert")) }
}

/**
 * Weather tab: the screen's local weather, plus a chip for each farming region, which loads that
 * region's info and weather when tapped.
 */
@Composable
private fun WeatherTab(lang: String, weather: WeatherInfo?) {
    val context = LocalContext.current
    // The chosen region id survives configuration changes. regionWeather does not: after a
    // recreation it starts as null and the effect below fetches it again.
    var regionId by rememberSaveable { mutableStateOf<String?>(null) }
    var regionWeather by remember { mutableStateOf<WeatherInfo?>(null) }
    // region is null when no chip has been chosen or when the id matches no entry in agroRegions.
    val region = agroRegions.find { it.id == regionId }
    // Keyed on region: a new selection cancels any fetch still running and clears the old result,
    // so the loading text shows until the new weather arrives.
    LaunchedEffect(region) {
        regionWeather = null
        if (region != null) {
            // The place name is passed in the current language, but lang is not an effect key, so
            // it stays in that language until another region is chosen.
            regionWeather = WeatherRepository.getWeatherForCoordinates(
                context, region.latitude, region.longitude, regionName(region, lang)
            )
        }
    }

    SectionCard("weather_card", tr(lang, "⛅ Météo locale", "⛅ الطقس المحلي", "⛅ Local weather", "⛅ Tignewt n wadeg")) {
        WeatherLines(weather, lang, "weather")
    }
    Text(
        tr(lang, "Régions agricoles", "المناطق الفلاحية", "Farming regions", "Timnaḍin n tfellaḥt"),
        style = MaterialTheme.typography.titleMedium
    )
    // One chip per region. Tapping a chip selects it, and tapping the selected chip again keeps
    // the same id, so the effect does not rerun.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        agroRegions.forEach { r ->
            FilterChip(
                selected = r.id == regionId,
                onClick = { regionId = r.id },
                label = { Text(regionName(r, lang)) },
                modifier = Modifier.testTag("region_${r.id}")
            )
        }
    }
    region?.let { r ->
        SectionCard("region_card", regionName(r, lang)) {
            Text(tr(lang, r.infoFr, r.infoAr, r.infoEn, r.infoBer), modifier = Modifier.testTag("region_info"))
            Text(
                "🌱 " + tr(lang, r.cropsFr, r.cropsAr, r.cropsEn, r.cropsBer),
                modifier = Modifier.testTag("region_crops")
            )
            WeatherLines(regionWeather, lang, "region_weather")
        }
    }
}

/**
 * Tips tab: the season of the selected date, drawn on its own color, followed by every tip for
 * that season.
 */
@Composable
private fun TipsTab(lang: String, date: LocalDate, reader: ReadAloud) {
    val season = getAgrarianSeasonForDate(date)
    agrarianSeasons.find { it.id == season }?.let { s ->
        SectionCard("season_data", color = s.color.copy(alpha = 0.2f)) {
            Text(
                "${s.emoji} ${s.name}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("season_name")
            )
            Text("${s.nativeTerm} · ${s.dateRange}")
            Text(s.cropActivities)
            Text("« ${s.traditionalWisdom} »", fontWeight = FontWeight.Medium)
            s.mainSubperiods.forEach { Text("• $it") }
        }
    }
    // Each tip card and its speak button get tags built from the tip id. The spoken text is the
    // title, then the description.
    getNorthAfricanSeasonalTips(season).forEach { t ->
        SectionCard("tip_${t.id}", "${t.icon} ${tipTitle(t, lang)}") {
            Text(tipDesc(t, lang))
            Text("📍 ${tipLocation(t, lang)}", style = MaterialTheme.typography.bodySmall)
            SpeakButton("${tipTitle(t, lang)}. ${tipDesc(t, lang)}", "speak_tip_${t.id}", lang, reader)
        }
    }
}

/**
 * Calendar tab: every period placed in the selected date's year, with the active period
 * highlighted.
 */
@Composable
private fun CalendarTab(viewModel: EphemerisViewModel, lang: String, date: LocalDate) {
    val info by viewModel.activePeriodInfo.collectAsState()
    Text(
        tr(lang, "Périodes agraires ${date.year}", "الفترات الفلاحية ${date.year}", "Agrarian periods ${date.year}", "Tallitin n tfellaḥt ${date.year}"),
        style = MaterialTheme.typography.titleMedium
    )
    // Periods are listed in repository order, each one's dates computed for date.year.
    EphemerisRepository.periods.forEach { p ->
        val (start, end) = EphemerisRepository.getPeriodOccurrence(p, date.year)
        // Highlights the card whose period equals the first element of activePeriodInfo. Tapping a
        // card passes the period to showPeriodDetail, and DashboardTab renders it from
        // selectedPeriodForDetail.
        SectionCard(
            "calendar_period_${p.id}",
            color = if (p == info?.first) MaterialTheme.colorScheme.primaryContainer else null,
            onClick = { viewModel.showPeriodDetail(p) }
        ) {
            Text(localizedName(p, lang), fontWeight = FontWeight.Bold)
            Text("${formatDate(start, lang, "d MMM")} – ${formatDate(end, lang, "d MMM")} · ${localizedSeason(p, lang)}")
        }
    }
}

/**
 * Generic row of filter chips. The chip whose value equals selected is marked, and each test tag
 * uses the value's string form.
 */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, selected: T, tagPrefix: String, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) },
                modifier = Modifier.testTag("${tagPrefix}_$value")
            )
        }
    }
}

// A value between a minus and a plus button.
@Composable
private fun Stepper(value: String, tag: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // Stepper shows only the value it is given, so callers decide whether that is a number or a
    // unit label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onMinus, modifier = Modifier.testTag("${tag}_minus")) { Text("−") }
        Text(value, fontWeight = FontWeight.Bold, modifier = Modifier.testTag(tag))
        TextButton(onClick = onPlus, modifier = Modifier.testTag("${tag}_plus")) { Text("+") }
    }
}

/**
 * Settings tab. Every control writes through a view model setter, and the new value comes back
 * through the flows collected here.
 */
@Composable
private fun SettingsTab(viewModel: EphemerisViewModel, lang: String) {
    val context = LocalContext.current
    val themeMode by viewModel.selectedThemeMode.collectAsState()
    val darkConfig by viewModel.darkThemeConfig.collectAsState()
    val startDay by viewModel.berberStartDay.collectAsState()
    val widgets by viewModel.dashboardWidgets.collectAsState()

    SectionCard("settings_language", tr(lang, "Langue", "اللغة", "Language", "Tutlayt")) {
        Choices(
            listOf("fr" to "Français", "ar" to "العربية", "en" to "English", "ber" to "Tamaziɣt"),
            lang, "lang"
        ) { viewModel.setLanguage(it) }
    }
    SectionCard("settings_theme", tr(lang, "Thème", "المظهر", "Theme", "Asentel")) {
        Choices(
            listOf(
                "Auto" to tr(lang, "Auto (saison)", "تلقائي (الموسم)", "Auto (season)", "Awurman"),
                "Spring" to tr(lang, "Printemps", "الربيع", "Spring", "Tafsut"),
                "Summer" to tr(lang, "Été", "الصيف", "Summer", "Anebdu"),
                "Autumn" to tr(lang, "Automne", "الخريف", "Autumn", "Amwan"),
                "Winter" to tr(lang, "Hiver", "الشتاء", "Winter", "Tagrest")
            ),
            themeMode, "theme"
        ) { viewModel.setThemeMode(it) }
        Choices(
            listOf(
                "System" to tr(lang, "Système", "النظام", "System", "Anagraw"),
                "Light" to tr(lang, "Clair", "فاتح", "Light", "Tafat"),
                "Dark" to tr(lang, "Sombre", "داكن", "Dark", "Tallest")
            ),
            darkConfig, "dark"
        ) { viewModel.setDarkThemeConfig(it) }
    }
    SectionCard(
        "settings_berber_day",
        tr(lang, "Début du calendrier berbère (janvier)", "بداية التقويم الأمازيغي (يناير)", "Berber calendar start (January)", "Tazwara n uwitay amaziɣ (yennayer)")
    ) {
        // Keeps the start day within 1 to 31: minus at 1 stays at 1, and plus at 31 stays at 31.
        Stepper("$startDay", "berber_day", { viewModel.setBerberStartDay((startDay - 1).coerceAtLeast(1)) }) {
            viewModel.setBerberStartDay((startDay + 1).coerceAtMost(31))
        }
    }
    SectionCard("settings_cards", tr(lang, "Cartes de l'accueil", "بطاقات الرئيسية", "Home cards", "Tikarḍiwin n ugejdan")) {
        // Each row can move its card up or down, and its switch turns the card on or off on the
        // dashboard.
        widgets.forEachIndexed { i, w ->
            fun move(to: Int) {
                val list = widgets.toMutableList()
                list[i] = widgets[to]
                list[to] = w
                viewModel.updateDashboardWidgets(list)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${w.icon} ${cardLabel(w.id, lang)}", modifier = Modifier.weight(1f))
                TextButton(onClick = { move(i - 1) }, enabled = i > 0, modifier = Modifier.testTag("card_up_${w.id}")) { Text("▲") }
                TextButton(onClick = { move(i + 1) }, enabled = i < widgets.size - 1, modifier = Modifier.testTag("card_down_${w.id}")) { Text("▼") }
                Switch(
                    checked = w.isEnabled,
                    onCheckedChange = { on ->
                        viewModel.updateDashboardWidgets(widgets.map { if (it.id == w.id) it.copy(isEnabled = on) else it })
                    },
                    modifier = Modifier.testTag("card_switch_${w.id}")
                )
            }
        }
    }
    NotificationSettings(context, lang)
    UpdateSettings(viewModel, context, lang)
}

/**
 * Daily notification settings, read from shared preferences and written back together with the
 * WorkManager schedule.
 */
@Composable
private fun NotificationSettings(context: Context, lang: String) {
    // The same prefs MainActivity and the worker read; missing keys mean on at 08:00.
    val prefs = remember { context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE) }
    // The values are read once, when the composable first enters composition; changes made
    // elsewhere are not seen until it is composed again.
    var enabled by remember { mutableStateOf(prefs.getBoolean("daily_notifications_enabled", true)) }
    var hour by remember { mutableStateOf(prefs.getInt("notification_hour", 8)) }
    var minute by remember { mutableStateOf(prefs.getInt("notification_minute", 0)) }

    // Stores the choice, then reschedules the daily work or cancels it as MainActivity does.
    fun apply(on: Boolean, h: Int, m: Int) {
        enabled = on
        hour = h
        minute = m
        // The SharedPreferences apply() call writes asynchronously, so the new values are on disk
        // only some time after this returns.
        prefs.edit()
            .putBoolean("daily_notifications_enabled", on)
            .putInt("notification_hour", h)
            .putInt("notification_minute", m)
            .apply()
        // A scheduling or cancelling failure is only logged; the preferences and on-screen state
        // already hold the new values.
        try {
            if (on) {
                EphemerisNotificationWorker.scheduleDailyNotification(context, h, m)
            } else {
                WorkManager.getInstance(context.applicationContext).cancelUniqueWork("dz_ephemeride_daily_work")
            }
        } catch (e: Exception) {
            Log.e("MainScreen", "Failed to update the daily work: ${e.message}", e)
        }
    }

    SectionCard("settings_notifications", tr(lang, "Notification quotidienne", "الإشعار اليومي", "Daily notification", "Alɣu n yal ass")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (enabled) tr(lang, "Activée", "مفعّل", "On", "Yermed") else tr(lang, "Désactivée", "معطّل", "Off", "Yensa"),
                modifier = Modifier.weight(1f)
            )
            Switch(
                checked = enabled,
                onCheckedChange = { apply(it, hour, minute) },
                modifier = Modifier.testTag("notif_switch")
            )
        }
        // The time controls show only while notifications are on, and every step calls apply with
        // on set to true.
        if (enabled) {
            // Locale.ROOT with zero padding keeps ASCII digits in every language, so 8 and 5 show
            // as "08:05".
            Text(String.format(Locale.ROOT, "%02d:%02d", hour, minute), fontSize = 24.sp, modifier = Modifier.testTag("notif_time"))
            Row {
                // Adding 23 modulo 24 steps back one hour without going negative: 0 becomes 23.
                // Forward from 23 wraps to 0.
                Stepper(tr(lang, "h", "ساعة", "h", "h"), "notif_hour", { apply(true, (hour + 23) % 24, minute) }) {
                    apply(true, (hour + 1) % 24, minute)
                }
                // Minutes move in steps of 5 and wrap: back from 0 gives 55, back from 3 gives 58,
                // and forward from 58 gives 3.
                Stepper(tr(lang, "min", "دقيقة", "min", "min"), "notif_minute", { apply(true, hour, (minute + 55) % 60) }) {
                    apply(true, hour, (minute + 5) % 60)
                }
            }
        }
    }
}

/**
 * Update section. It starts a check, reports its state and shows the changelog and download
 * progress of an available update.
 */
@Composable
private fun UpdateSettings(viewModel: EphemerisViewModel, context: Context, lang: String) {
    val checking by viewModel.isCheckingForUpdates.collectAsState()
    val update by viewModel.updateAvailable.collectAsState()
    val downloading by viewModel.isDownloadingUpdate.collectAsState()
    val progress by viewModel.downloadProgress.collectAsState()
    // checked is set on the first press, so "up to date" appears only after the user has asked for
    // a check, not when the section first opens.
    var checked by remember { mutableStateOf(false) }

    SectionCard("settings_updates", tr(lang, "Mises à jour", "التحديثات", "Updates", "Ileqman")) {
        Button(
            onClick = {
                checked = true
                viewModel.triggerCheckForUpdates(context)
            },
            enabled = !checking,
            modifier = Modifier.testTag("check_updates")
        ) {
            Text(tr(lang, "Rechercher une mise à jour", "البحث عن تحديث", "Check for updates", "Nadi ileqman"))
        }
        val version = update?.versionName
        // The status has a fixed priority: an ongoing check first, then an available version, then
        // up to date. Before any check and with no update known, no status line is shown.
        val status = when {
            checking -> tr(lang, "Recherche en cours…", "جارٍ البحث…", "Checking…", "Anadi…")
            version != null -> tr(lang, "Version $version disponible", "الإصدار $version متوفر", "Version $version available", "Lqem $version yella")
            checked -> tr(lang, "L'application est à jour", "التطبيق محدّث", "The app is up to date", "Asnas yettwaleqqem")
            else -> null
        }
        status?.let { Text(it, modifier = Modifier.testTag("update_status")) }
        update?.let { u ->
            Text(u.changeLog, style = MaterialTheme.typography.bodySmall)
            // The bar shows while downloading or once progress is above zero, so it stays at its
            // last value after the download stops. Progress is a fraction, and toInt truncates:
            // 0.456 shows "45 %".
            if (downloading || progress > 0f) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().testTag("update_progress"))
                Text("${(progress * 100).toInt()} %")
            }
        }
    }
}
