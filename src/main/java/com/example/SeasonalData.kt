/*
 * Maps a date to one of four season keys by month, and uses those same keys to pick seasonal
 * farming tips and to label the four season descriptions. getAgrarianSeasonForDate returns a
 * string such as "Winter". A caller can pass it to getNorthAfricanSeasonalTips, whose when matches
 * the same exact strings, and it equals the id of one entry in agrarianSeasons. The three parts
 * share no state and agree only on the four key strings, so renaming a key in one place but not
 * the others sends tips to the autumn branch and leaves the key matching no id. Season colours are
 * written as 0xAARRGGBB with alpha FF, so every one is fully opaque.
 */
package com.example

import androidx.compose.ui.graphics.Color
import java.time.LocalDate

/**
 * Season key of a date by month: 12, 1, 2 winter; 3, 4, 5 spring; 6, 7, 8 summer; else autumn.
 * The keys are the ones MyApplicationTheme matches.
 */
fun getAgrarianSeasonForDate(date: LocalDate): String {
    // monthValue runs from 1 to 12, so the else branch takes exactly September, October and
    // November. For example, 15 October has monthValue 10, matches none of the three listed
    // branches and yields "Autumn".
    return when (date.monthValue) {
        // December is grouped with January and February, so winter crosses the year boundary: 31
        // December and 1 January both give "Winter" even though their years differ.
        12, 1, 2 -> "Winter"
        // March through May give "Spring". The palm pollination tip under that key, dated
        // March–April, falls inside this range.
        3, 4, 5 -> "Spring"
        6, 7, 8 -> "Summer"
        else -> "Autumn"
    }
}

/**
 * Farming tips of a season. Any key other than Winter, Spring or Summer gets the autumn tips.
 */
fun getNorthAfricanSeasonalTips(seasonKey: String): List<NorthAfricanAdviceItem> {
    // Matching uses exact, case-sensitive strings, so "winter" or an empty key falls to the else
    // branch and returns the autumn list. Each call builds a new two-item list. The items are
    // built positionally: an id, four titles, four texts, an emoji, then four region names, each
    // group ordered Arabic, French, Berber, English. Swapping two arguments therefore mislabels a
    // language without any compile error.
    return when (seasonKey) {
        "Winter" -> listOf(
            NorthAfricanAdviceItem(
                "winter_pruning",
                "تقليم الزيتون والأشجار المثمرة",
                "Taille des oliviers et fruitiers",
                "Agzam n tzemrin d ttjur",
                "Pruning olive and fruit trees",
                "قلّم الأشجار في فترة السكون بعد جني الزيتون، وأزل الأغصان اليابسة.",
                "Taillez au repos végétatif, après la cueillette des olives, et enlevez le bois mort.",
                "Gzem ttjur deg tegrest, deffir n tuzzma n uzemmur, kkes ifurkawen yeqquren.",
                "Prune while trees are dormant, after the olive harvest, and remove dead wood.",
                "✂️",
                "التل والقبائل",
                "Tell et Kabylie",
                "Tell d Tmurt n Leqbayel",
                "Tell and Kabylia"
            ),
            NorthAfricanAdviceItem(
                "winter_weeding",
                "التعشيب والتسميد الآزوتي",
                "Désherbage et azote",
                "Azizdeg n yigran",
                "Weeding and nitrogen",
                "عند إشطاء القمح والشعير، نقّ الحقول من الأعشاب وأضف السماد الآزوتي بعد المطر.",
                "Au tallage du blé et de l'orge, désherbez et apportez l'engrais azoté après une pluie.",
                "Mi ara d-yefsu yired d temzin, kkes leḥcic, rnu asemɣer deffir n ugeffur.",
                "When wheat and barley tiller, weed the fields and spread nitrogen after a rain.",
                "🌾",
                "الهضاب العليا (سطيف)",
                "Hauts Plateaux (Sétif)",
                "Tiwririn n Sṭif",
                "High Plateaus (Setif)"
            )
        )
        "Spring" -> listOf(
            NorthAfricanAdviceItem(
                "spring_grafting",
                "التطعيم",
                "Greffage",
                "Aṭeɛɛem n ttjur",
                "Grafting",
                "عند صعود النسغ، طعّم الزيتون البري والأشجار المثمرة بالشق أو بالعين.",
                "Quand la sève monte, greffez oléastres et fruitiers en fente ou en écusson.",
                "Mi ara yali lcreb, ṭeɛɛem azebbuj d ttjur.",
                "As the sap rises, graft wild olives and fruit trees by cleft or bud.",
                "🌿",
                "القبائل (تيزي وزو)",
                "Kabylie (Tizi Ouzou)",
                "Tizi Wezzu",
                "Kabylia (Tizi Ouzou)"
            ),
            NorthAfricanAdviceItem(
                "spring_palm_pollination",
                "تذكير النخيل",
                "Pollinisation des palmiers",
                "Adekker n tezdayin",
                "Date palm pollination",
                "في مارس وأفريل، ضع شماريخ الطلع الذكري داخل عراجين نخيل دقلة نور.",
                "En mars-avril, placez des brins de pollen mâle dans les régimes des palmiers Deglet Nour.",
                "Deg meɣres d yebrir, fk lqaḥ awtem i tezdayin n Deglet Nour.",
                "In March-April, place male pollen strands in the flower clusters of Deglet Nour palms.",
                "🌴",
                "بسكرة (الزيبان)",
                "Biskra (Ziban)",
                "Biskra (Ziban)",
                "Biskra (Ziban)"
            )
        )
        "Summer" -> listOf(
            NorthAfricanAdviceItem(
                "summer_harvest",
                "الحصاد والتخزين",
                "Moisson et stockage",
                "Tamegra d usekles",
                "Harvest and storage",
                "احصد عند اكتمال النضج وخزّن الحبوب جافة تماماً بعيداً عن السوس.",
                "Moissonnez dès la maturité et stockez le grain bien sec, à l'abri des charançons.",
                "Megger mi ara yewweḍ yired, sekles-it yeqqur akken ur t-ttetten ara yibxuxen.",
                "Harvest as soon as the grain is ripe and store it fully dry, safe from weevils.",
                "🌾",
                "الهضاب العليا",
                "Hauts Plateaux",
                "Tiwririn tiɛlayin",
                "High Plateaus"
            ),
            NorthAfricanAdviceItem(
                "summer_watering",
                "السقي في الساعات الباردة",
                "Arrosage aux heures fraîches",
                "Asessew s tasaɛtin tisemmaḍin",
                "Water in the cool hours",
                "اسقِ في الصباح الباكر أو المساء وغطِّ التربة بالقش للحد من التبخر.",
                "Arrosez tôt le matin ou le soir et paillez le sol pour limiter l'évaporation.",
                "Sessew zik taṣebḥit neɣ tameddit, ɣumm akal s walim.",
                "Water early in the morning or at dusk and mulch the soil to limit evaporation.",
                "💧",
                "متيجة",
                "Mitidja",
                "Mitidja",
                "Mitidja"
            )
        )
        else -> listOf(
            NorthAfricanAdviceItem(
                "autumn_sowing",
                "بذر الحبوب",
                "Semis des céréales",
                "Tayerza d uzraɛ",
                "Cereal sowing",
                "بعد الأمطار الأولى، احرث الأرض ثم ازرع القمح الصلب والشعير قبل اشتداد البرد.",
                "Après les premières pluies, labourez puis semez blé dur et orge avant les grands froids.",
                "Deffir n yigeffuren imezwura, kerrez, zreɛ irden d temzin uqbel asemmiḍ.",
                "After the first rains, plough, then sow durum wheat and barley before the hard cold.",
                "🚜",
                "الهضاب العليا (سطيف)",
                "Hauts Plateaux (Sétif)",
                "Tiwririn n Sṭif",
                "High Plateaus (Setif)"
            ),
            NorthAfricanAdviceItem(
                "autumn_olives",
                "جني الزيتون",
                "Cueillette des olives",
                "Tuzzma n uzemmur",
                "Olive picking",
                "اجنِ الزيتون على الشباك دون ضرب الأغصان بقوة، واعصره في غضون 48 ساعة.",
                "Récoltez sur filets sans gauler fort, et portez les olives au pressoir sous 48 heures.",
                "Lqeḍ azemmur ɣef tcebkatin war ma tewwteḍ ifurkawen, awi-t ɣer tmeɛṣert deg 48 n yisragen.",
                "Pick onto nets without beating the branches hard, and press the olives within 48 hours.",
                "🫒",
                "القبائل وتلمسان",
                "Kabylie et Tlemcen",
                "Tamurt n Leqbayel d Tilimsan",
                "Kabylia and Tlemcen"
            )
        )
    }
}

/**
 * The four agrarian seasons; id is the season key of getAgrarianSeasonForDate.
 */
val agrarianSeasons: List<AgrarianSeasonData> = listOf(
    AgrarianSeasonData(
        id = "Winter",
        name = "Hiver",
        nativeTerm = "Tagrest",
        dateRange = "Décembre – Février",
        emoji = "❄️",
        color = Color(0xFF90CAF9),
        cropActivities = "Taille des oliviers et fruitiers, désherbage et fumure azotée des céréales, soin du bétail et des réserves.",
        traditionalWisdom = "Après Yennayer, les jours rallongent : on ménage les réserves jusqu'au retour de la sève.",
        mainSubperiods = listOf("Uḍan Iberkanen", "Uḍan Imellalen", "Imerɣan", "Iɛezriyen")
    ),
    AgrarianSeasonData(
        id = "Spring",
        name = "Printemps",
        nativeTerm = "Tafsut",
        dateRange = "Mars – Mai",
        emoji = "🌱",
        color = Color(0xFF81C784),
        cropActivities = "Greffage, semis maraîchers, pollinisation des palmiers, suivi des céréales à l'épiaison.",
        traditionalWisdom = "Les pluies de Nnisan valent de l'or : elles remplissent les épis avant la moisson.",
        mainSubperiods = listOf("Laḥsum / Timɣarin", "Leqwareḥ", "Saâd E-Soud", "Aheggan", "Nnisan Ilɣiten")
    ),
    AgrarianSeasonData(
        id = "Summer",
        name = "Été",
        nativeTerm = "Anebdu",
        dateRange = "Juin – Août",
        emoji = "☀️",
        color = Color(0xFFFFB74D),
        cropActivities = "Moisson et battage de l'orge et du blé, stockage du grain, irrigation des vergers, séchage des figues.",
        traditionalWisdom = "La moisson se fait en Tiwizi : l'entraide du village rentre le grain avant les grandes chaleurs.",
        mainSubperiods = listOf("Tamegra", "Lansla", "Ssmaym / Awussu", "Tirza n Smayem")
    ),
    AgrarianSeasonData(
        id = "Autumn",
        name = "Automne",
        nativeTerm = "Amwan",
        dateRange = "Septembre – Novembre",
        emoji = "🍂",
        color = Color(0xFFA1887F),
        cropActivities = "Labours après les premières pluies, semis du blé dur, de l'orge et des fèves, récolte des grenades, dattes et olives.",
        traditionalWisdom = "Les « labours d'Adam » : qui sème tôt dans une terre ressuyée remplit ses silos.",
        mainSubperiods = listOf("Smayem n Lekhrif", "Iweğğiben", "Iṭṭij n Ṛeman")
    )
)
