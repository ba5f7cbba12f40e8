/*
 * Maps a calendar date to one of eight moon phases and supplies display text for each phase.
 * calculateMoonPhase converts the date to a Julian day and measures the moon's age within the
 * synodic month from a reference new moon. It then buckets that age into a MoonPhase, whose emoji,
 * getLocalizedName and getAgriculturalAdvice give the glyph, name and farming advice. Both text
 * lookups are nested when expressions keyed first by phase and then by language code, with French
 * as the fallback. Nothing here keeps state, so calls need no particular order.
 */
package com.example.data

import java.time.LocalDate

/**
 * Constants are declared in cycle order from new to waning crescent, the same order as the age
 * bands in calculateMoonPhase, and emoji holds the glyph shown for each phase.
 */
enum class MoonPhase(val emoji: String) {
    NEW_MOON("🌑"),
    WAXING_CRESCENT("🌒"),
    FIRST_QUARTER("🌓"),
    WAXING_GIBBOUS("🌔"),
    FULL_MOON("🌕"),
    WANING_GIBBOUS("🌖"),
    LAST_QUARTER("🌗"),
    WANING_CRESCENT("🌘");

    /**
     * Returns the phase name for lang; only "ar", "ber" and "en" have their own strings, and any
     * other code, including a differently cased one such as "EN", falls through to the French
     * name. The outer when is exhaustive over the enum, so a new constant needs a branch here
     * before the file compiles.
     */
    fun getLocalizedName(lang: String): String {
        return when (this) {
            NEW_MOON -> when (lang) {
                "ar" -> "مـحـاق"
                "ber" -> "Tiri (Nouveau)"
                "en" -> "New Moon"
                else -> "Nouvelle Lune"
            }
            WAXING_CRESCENT -> when (lang) {
                "ar" -> "هـلال مـتـزايـد"
                "ber" -> "Tiri tamgurt"
                "en" -> "Waxing Crescent"
                else -> "Premier Croissant"
            }
            FIRST_QUARTER -> when (lang) {
                "ar" -> "الـتـربـيـع الأول"
                "ber" -> "Amsisḍer amezwaru"
                "en" -> "First Quarter"
                else -> "Premier Quartier"
            }
            WAXING_GIBBOUS -> when (lang) {
                "ar" -> "أحـدب مـتـزايـد"
                "ber" -> "Azyar aneggaru"
                "en" -> "Waxing Gibbous"
                else -> "Lune Gibbeuse Croissante"
            }
            FULL_MOON -> when (lang) {
                "ar" -> "بـدر مـكـتـمـل"
                "ber" -> "Urir (Pleine lune)"
                "en" -> "Full Moon"
                else -> "Pleine Lune"
            }
            WANING_GIBBOUS -> when (lang) {
                "ar" -> "أحـدب مـتـنـاقـص"
                "ber" -> "Azyar amezwaru"
                "en" -> "Waning Gibbous"
                else -> "Lune Gibbeuse Décroissante"
            }
            LAST_QUARTER -> when (lang) {
                "ar" -> "الـتـربـيـع الأخـيـر"
                "ber" -> "Amsisḍer aneggaru"
                "en" -> "Last Quarter"
                else -> "Dernier Quartier"
            }
            WANING_CRESCENT -> when (lang) {
                "ar" -> "هـلال مـتـنـاقـص"
                "ber" -> "Tiri tamezwarut"
                "en" -> "Waning Crescent"
                else -> "Dernier Croissant"
            }
        }
    }

    /**
     * Uses the same phase-then-language lookup and French fallback as getLocalizedName, returning
     * one sentence of sowing, pruning or soil-work advice for the phase.
     */
    fun getAgriculturalAdvice(lang: String): String {
        return when (this) {
            NEW_MOON -> when (lang) {
                "ar" -> "الـعـصـارة هـابـطـة فـي الـجـذور. وقـت مـثـالـي لـتـهـيـئـة الـتـربـة، تـقـلـيـم الأشـجـار الـمـريـضـة وتـنـمـيـة الـمـنـظـومـة الـجـذريـة."
                "ber" -> "Azenzem deg yizuran. Yelha i usizdeg n wakal d umger n yisγaren n diri."
                "en" -> "Sap resides in the roots. Ideal for soil preparation, weeding, and structural pruning to encourage strong root development."
                else -> "Sève concentrée dans les racines. Idéal pour travailler le sol, sarcler et effectuer des tailles de nettoyage."
            }
            WAXING_CRESCENT -> when (lang) {
                "ar" -> "الـعـصـارة تـبـدأ بـالـصـعـود. وقـت مـمـتـاز لـبـذر الـحـبـوب (الـقـمـح والـشـعـيـر) وزراعـة الـخـضـروات الـورقـيـة."
                "ber" -> "Azenzem yebda yetfeg. Yelha i tẓert n yired d tsulas d yimγan n yifrawen."
                "en" -> "Sap begins to rise. Excellent time for sowing rustic grains (durum wheat, barley) and planting leafy green crops."
                else -> "Sève montante. Période faste pour semer les céréales rustiques et repiquer les légumes-feuilles."
            }
            FIRST_QUARTER -> when (lang) {
                "ar" -> "حـالـة تـوازن حـيـويـة طـاقـيـة. وقـت مـنـاسـب جـداً لـتـطـعـيـم (لـقـامـة) الأشـجـار كـالـتـيـن والـلـوز والـزيتـون."
                "ber" -> "Tallit n talwit n uzenzem. Yelha s waṭas i leqqum d usgured n tsebula d zzemmur."
                "en" -> "Energetically balanced phase. Perfect for traditional grafting (cleft-grafting) of olives, figs, and almond trees."
                else -> "Équilibre de sève. Moment idéal pour le greffage traditionnel en fente (leqqum) des oliviers sauvages et figuiers."
            }
            WAXING_GIBBOUS -> when (lang) {
                "ar" -> "صـعـود الـمـيـاه فـي الـتـربـة. يـنـصـح بـبـذر الـخـضـروات ذات الـبـذور الـخـارجـيـة والـفـول والـجـلـبـان."
                "ber" -> "Aman llin deg wakal. Yelha i uẓer n yibawen, tijeḍḍigin, d krayer n tfellaḥt."
                "en" -> "Strong sap draw. Sow above-ground vine and seed crops like broad beans, peas, and winter legumes."
                else -> "Sève vigoureuse. Semez et repiquez les légumes-fruits comme les fèves de Kabylie et petits pois."
            }
            FULL_MOON -> when (lang) {
                "ar" -> "رطـوبـة عـالـيـة وجـاذبـيـة نـشـطـة. الـوقـت الأمـثـل لـجـنـي الـشـتـلات الـطـبـيـة وتـقـلـيـع الـدرنـات والـجـذور كـالـجـزر والـبـصـل."
                "ber" -> "Lḥal yebgiten. Yelha s waṭas i umgert n tsulas d tzurin d weqyis n yisγaren yebdan ifrawen."
                "en" -> "Maximum moisture retention. Best for planting root crops (garlic, onions, carrots) and harvesting wild herbal teas."
                else -> "Humidité maximale. Parfait pour planter les bulbes et racines (oignons, ail, carottes de terroir) et récolter l'origan sauvage."
            }
            WANING_GIBBOUS -> when (lang) {
                "ar" -> "الـطـاقـة تـتـجـه نـحـو الأسـفـل. الـوقـت مـلائـم لـتـهـيـئـة صـنـاديـق الـسـمـاد، فـك الـتـربـة، ومـكـافـحـة الآفـات."
                "ber" -> "Azenzem yerra s dda. Yelha i usegured d fuk n ukal d tukksa n tbexxax n diri."
                "en" -> "Downward energy flow. Excellent for aerating the soil, organic composting, and applying natural pest controls."
                else -> "Sève descendante. Période optimale pour aérer la terre, enrichir le compost organique et lutter contre les pucerons."
            }
            LAST_QUARTER -> when (lang) {
                "ar" -> "نـقـص الـنـشـاط والـطـاقـة الـخـارجـيـة. الـوقـت مـمـتـاز لـقـطـع الأخـشـاب والـتـقـلـيـم وإزالـة الأعـشـاب الـضـارة."
                "ber" -> "Tallit n tgunfa n tfellaḥt. Yelha i umgert n yisγaren n tmezgida d uheggi."
                "en" -> "Vegetation resting. Best for structural olive-tree pruning, harvesting timber, and removing robust persistent weeds."
                else -> "Sommeil végétatif. Fortement recommandé pour la taille structurelle des oliviers, le bûcheronnage et le nettoyage foncier."
            }
            WANING_CRESCENT -> when (lang) {
                "ar" -> "فـتـرة راحـة الأرض. يـنـصـح بـالـكـف عـن الـزرع، والـقـيـام بـالـتـسـمـيـد الآمـن وصـيـانـة الآلات الـزراعـيـة."
                "ber" -> "Tallit n usgunfu n wakal. Yelha i userwet d usegured n tcubirin d wallalen."
                "en" -> "Earth's resting phase. Sowing is discouraged; focus on soil fertilization, natural manure spreading, and tool storage."
                else -> "Dernier Croissant : Repos de la terre. Semis déconseillés ; privilégiez l'amendement organique et l'entretien des outils."
            }
        }
    }
}

/**
 * Works from the date alone with no time of day or zone, so the Julian day computed below is for
 * the start of that calendar day.
 */
fun calculateMoonPhase(date: LocalDate): MoonPhase {
    // Compute Julian day approximation
    val y = if (date.monthValue <= 2) date.year - 1 else date.year
    // January and February count as months 13 and 14 of the previous year, so the leap day falls
    // at the end of the counted year; for 2000-01-06 this gives y = 1999 and m = 13.
    val m = if (date.monthValue <= 2) date.monthValue + 12 else date.monthValue
    val d = date.dayOfMonth

    // The Gregorian correction uses integer division; for y = 1999, a = 19, b = 4 and c = -13.
    val a = y / 100
    val b = a / 4
    val c = 2 - a + b
    // Truncating after the multiplications yields whole days for past years and past months; for
    // the example, e = 2452653 and f = 428.
    val e = (365.25 * (y + 4716)).toInt()
    val f = (30.6001 * (m + 1)).toInt()

    // Tracing the example gives -13 + 6 + 2452653 + 428 - 1524.5 = 2451549.5; the half day is
    // there because Julian days begin at noon.
    val julianDay = c + d + e + f - 1524.5
    
    // Days elapsed since a reference new moon
    val daysSinceNewMoon = julianDay - 2451550.1
    // 29.530588853 is the mean synodic month length in days, so this counts lunations elapsed
    // since the reference.
    val lunarCycles = daysSinceNewMoon / 29.530588853
    // toInt truncates toward zero, so for dates before the reference the age stays negative,
    // between -29.53 and 0, which is why it is normalised next. In the example, daysSinceNewMoon =
    // -0.6, the cycle count is about -0.0203, the whole part is 0 and the age is -0.6.
    val age = (lunarCycles - lunarCycles.toInt()) * 29.530588853
    
    // Normalize the moon's age into one synodic month
    val normalizedAge = if (age < 0.0) age + 29.530588853 else age

    // Map the age in days to a discrete phase
    return when {
        // Each band is about 29.53 / 8 ≈ 3.69 days wide. The new-moon band wraps across the cycle
        // boundary, covering ages below 1.84 and from 27.68 on, so it is centred on age zero. The
        // example's -0.6 normalises to 28.93 and reaches the else branch as NEW_MOON, while an age
        // of 15 gives FULL_MOON.
        normalizedAge < 1.84 -> MoonPhase.NEW_MOON
        normalizedAge < 5.53 -> MoonPhase.WAXING_CRESCENT
        normalizedAge < 9.22 -> MoonPhase.FIRST_QUARTER
        normalizedAge < 12.91 -> MoonPhase.WAXING_GIBBOUS
        normalizedAge < 16.61 -> MoonPhase.FULL_MOON
        normalizedAge < 20.3 -> MoonPhase.WANING_GIBBOUS
        normalizedAge < 23.99 -> MoonPhase.LAST_QUARTER
        normalizedAge < 27.68 -> MoonPhase.WANING_CRESCENT
        else -> MoonPhase.NEW_MOON
    }
}
