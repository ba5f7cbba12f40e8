package com.example

import com.example.data.EphemerisPeriod
import com.example.data.EphemerisRepository
import java.time.LocalDate
import java.time.YearMonth
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Shared texts by key. An unknown key is returned as is.
 */
fun getLocalizedString(key: String, lang: String): String {
    val strings = when (lang) {
        "ar" -> mapOf("no_active_period_title" to "فترة انتقالية")
        "en" -> mapOf("no_active_period_title" to "Transition Period")
        "ber" -> mapOf("no_active_period_title" to "Tallit n usegrec")
        else -> mapOf("no_active_period_title" to "Période de transition")
    }
    return strings[key] ?: key
}

/**
 * The JDK locale whose date names serve the language: Algerian Arabic for "ar", Kabyle for "ber".
 */
fun dateLocale(lang: String): Locale = when (lang) {
    "ar" -> Locale("ar", "DZ")
    "en" -> Locale.ENGLISH
    "ber" -> Locale("kab")
    else -> Locale.FRENCH
}

/**
 * Full Gregorian date with weekday, in the names of dateLocale.
 */
fun getLocalizedDateString(date: LocalDate, lang: String): String {
    return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(dateLocale(lang)))
}

/**
 * Amazigh agrarian date: each month starts on day berberStartDay of its Gregorian month, as the
 * monthly periods of EphemerisRepository do, and the year (Gregorian + 950) changes on Yennayer 1.
 */
fun getLocalizedAmazighDate(date: LocalDate, lang: String): String {
    val startDay = EphemerisRepository.berberStartDay
    var month = YearMonth.from(date)
    // Before this month's start day the date still belongs to the previous Amazigh month.
    while (date.isBefore(month.atDay(1).plusDays(startDay - 1L))) {
        month = month.minusMonths(1)
    }
    val day = ChronoUnit.DAYS.between(month.atDay(1).plusDays(startDay - 1L), date) + 1
    val monthNames = when (lang) {
        "ar" -> listOf("يناير", "فورار", "مغرس", "يبرير", "مايو", "يونيو", "يوليوز", "غشت", "شتنبر", "توبر", "نونبر", "دجنبر")
        "ber" -> listOf("Yennayer", "Furar", "Meɣres", "Yebrir", "Maggu", "Yunyu", "Yulyu", "Ɣuct", "Ctembeṛ", "Tubeṛ", "Wambeṛ", "Duǧembeṛ")
        else -> listOf("Yennayer", "Furar", "Meghres", "Yebrir", "Mayyu", "Yunyu", "Yulyu", "Ghuct", "Ctember", "Tuber", "Wamber", "Dujember")
    }
    return "$day ${monthNames[month.monthValue - 1]} ${month.year + 950}"
}

/**
 * Hijri date from the JDK's Umm al-Qura calendar.
 */
fun getLocalizedHijriDate(date: LocalDate, lang: String): String {
    val hijri = HijrahDate.from(date)
    val monthNames = when (lang) {
        "ar" -> listOf("محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة")
        else -> listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula", "Jumada al-Akhira", "Rajab", "Shaban", "Ramadan", "Shawwal", "Dhu al-Qada", "Dhu al-Hijja")
    }
    val era = when (lang) {
        "ar" -> "هـ"
        "en" -> "AH"
        else -> "H"
    }
    val month = monthNames[hijri.get(ChronoField.MONTH_OF_YEAR) - 1]
    return "${hijri.get(ChronoField.DAY_OF_MONTH)} $month ${hijri.get(ChronoField.YEAR)} $era"
}

/**
 * The stored name is the Amazigh name, often followed by a French gloss in parentheses: French
 * keeps it whole, the other languages keep the part before " (".
 */
fun localizedName(period: EphemerisPeriod, lang: String): String {
    return when (lang) {
        "ar", "en", "ber" -> period.name.substringBefore(" (")
        else -> period.name
    }
}

// Same JVM signature as the function above, hence its own JVM name.
@JvmName("localizedNameOf")
fun EphemerisPeriod.localizedName(lang: String): String = localizedName(this, lang)

fun localizedSeason(period: EphemerisPeriod, lang: String): String {
    return when (lang) {
        "ar" -> period.seasonAr
        "en" -> period.seasonEn
        "ber" -> period.seasonBer
        else -> period.seasonFr
    }
}
