/*
 * Holds a fixed table of seasonal periods, monthly overviews and single calendar days, each with
 * several localized texts, a start month and day and a length in days, and maps real dates onto
 * them. A start-day setting read from app preferences shifts every period by the same number of
 * days, measured from a baseline of 14. That setting only takes effect after initialize has run;
 * until then the shift is zero. Lookups turn a period and a year into a concrete start date, add
 * its length to get an inclusive end, and scan the table in list order, so the first period
 * covering a date wins.
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.time.LocalDate
import java.time.Month
import java.time.temporal.ChronoUnit

/**
 * A process-wide singleton. The cached start day, the preferences handle and the listener are
 * shared by every caller, and one call to initialize configures all later lookups.
 */
object EphemerisRepository {
    /**
     * Stays null until initialize obtains the preferences. While it is null, updateCachedStartDay
     * returns at once, so berberStartDay keeps its current value and getPeriodStart uses whatever
     * offset that value gives.
     */
    private var sharedPrefs: SharedPreferences? = null

    // Berber agricultural periods, followed by the monthly overviews and specific calendar days
    val periods = listOf(
        EphemerisPeriod(
            1,
            "Uḍan Iberkanen (Les Nuits Noires / Jours Noirs)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 25 décembre au 13 janvier. Les Jours Noirs : Période hivernale la plus rude, associée aux Lḥusum. Jours de grand froid et de mauvais augure.",
            "من 25 ديسمبر إلى 13 يناير. الأيام السود: الفترة الشتوية الأشد قسوة، المرتبطة بالحسوم. أيام برد شديد نذير شؤم تقليدياً.",
            "From December 25 to January 13. Black Days: The harshest winter period, associated with Lḥusum. Days of extreme cold and historical bad omen.",
            "Seg 25 di dujember ar 13 di yennayer. Uḍan Iberkanen: tallit i d-yettasen d taseḥmit n tegrest s ugris d usemmeḍ d waḍu.",
            Month.DECEMBER,
            25,
            20
        ),
        EphemerisPeriod(
            2,
            "Uḍan Imellalen (Les Nuits Blanches)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 14 janvier au 2 février. Les Nuits Blanches : Période froide suivant Yennayer, où les jours commencent progressivement à rallonger.",
            "من 14 يناير إلى 2 فبراير. الليالي البيضاء: تلي يناير مباشرة وتتميز ببدء ازدياد طول النهار تدريجياً بالرغم من الصقيع الصباحي.",
            "From January 14 to February 2. The White Nights: Following Yennayer, a cold period where daylight hours begin to gradually lengthen.",
            "Seg 14 di yennayer ar 2 di furar. Uḍan Imellalen: tallit ideg ibeddu iɣil n yiṭij yetteɣziy.",
            Month.JANUARY,
            14,
            20
        ),
        EphemerisPeriod(
            3,
            "Imerɣan (Les Jours Rouges)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 6 au 12 février. Les Jours Rouges : Période caractérisée par des vents extrêmement violents et des pluies cinglantes.",
            "من 6 إلى 12 فبراير. الأيام الحمراء: تتميز بهبوب رياح عاصفة قوية وهطول أمطار غزيرة متواصلة.",
            "From February 6 to February 12. The Red Days: Characterized by highly violent winds and stinging cold rains.",
            "Seg 6 ar 12 di furar. Imerɣan: ussan n waḍu ujelbaṭ d usemmed.",
            Month.FEBRUARY,
            6,
            7
        ),
        EphemerisPeriod(
            4,
            "Iɛezriyen (Les Jours Solitaires)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 21 au 27 février. Les Jours Solitaires : Dernière vague de froid hivernal intense avec des gelées tardives rudes.",
            "من 21 إلى 27 فبراير. الأيام المنفردة أو العزارى: موجة البرد الشديد الأخيرة من الشتاء مع الصقيع الصباحي الحاد.",
            "From February 21 to February 27. The Solitary Days: The final wave of intense winter cold accompanied by harsh frost.",
            "Seg 21 ar 27 di furar. Iɛezriyen: tallit n ugris n tagara n tegrest.",
            Month.FEBRUARY,
            21,
            7
        ),
        EphemerisPeriod(
            5,
            "Laḥsum / Timɣarin",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 10 au 16 mars. Période redoutée de transitions climatiques, vents glacials et piquants ('jours de la vieille femme').",
            "من 10 إلى 16 مارس (الحسوم أو أيام العجوز): تتميز برياح باردة قارسة متواترة تعلن صراع الفصول بين الشتاء والربيع.",
            "From March 10 to March 16. Cold and piercing winds marking the sharp seasonal battle between winter and spring.",
            "Seg 10 ar 16 di meɣres. Laḥsum neɣ Ussan n Temyarin: aḍu areggan amsed.",
            Month.MARCH,
            10,
            7
        ),
        EphemerisPeriod(
            6,
            "Leqwareḥ / Leǧwareḥ (Les Blessures)",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 15 au 21 mars. Les Blessures : Période d'éclosion des bourgeons sur les branches d'arbres et retour du flux de sève.",
            "من 15 إلى 21 مارس. الجوارح أو الجروح: بدء تفتح البراعم الفتية في أغصان الأشجار المثمرة وسريان العصارة النباتية.",
            "From March 15 to March 21. The Wounds: The structural bud bursting on fruit trees and the rising of vital plant sap.",
            "Seg 15 ar 21 di meɣres. Leqwareḥ: asilef n tjeǧǧigin n ttejur d tnekra n lcreb.",
            Month.MARCH,
            15,
            7
        ),
        EphemerisPeriod(
            7,
            "Aḥeggan Illeliyen",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 7 au 13 avril. Pluies de printemps considérées de manière ancestrale comme potentiellement nocives pour certaines floraisons.",
            "من 7 إلى 13 أبريل. أمطار الحيان أو الأهقان: يرى الفلاحون تقليدياً أنها قد تكون ضارة لبعض الإزهار البري الحساس.",
            "From April 7 to April 13. Spring rains historically considered potentially harmful to early sensitive fruit blossoms.",
            "Seg 7 ar 13 di yebrir. Aḥeggan Illeliyen: ugeffur i d-yessufuɣen rrbeḥ tamyart.",
            Month.APRIL,
            7,
            7
        ),
        EphemerisPeriod(
            8,
            "Nnisan Ilɣiten (Pluies Bénéfiques)",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 1 au 7 mai. Pluies de mai extrêmement salvatrices et bénéfiques, déterminantes pour le plein gonflement des épis céréaliers.",
            "من 1 إلى 7 مايو . أمطار نيسان المباركة: بالغة الأهمية والفائدة لامتلاء وانتفاخ حبات القمح والشعير النهائية.",
            "From May 1 to May 7. Blessed Nissan Rains: Highly crucial and extremely beneficial for the final filling of grain ears.",
            "Seg 1 ar 7 di maggu. Nnisan Ilɣiten: ugeffur n lbaraka iyettfelfilen yirden.",
            Month.MAY,
            1,
            7
        ),
        EphemerisPeriod(
            9,
            "Ssmaym / Awussu (La Canicule)",
            "Summer",
            "Été (Anebdu)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 25 juillet au 2 septembre. Canicule de l'été : Les 40 jours les plus torrides de l'année, propices pour sécher figues et tomates.",
            "من 25 يوليو إلى 2 سبتمبر. السمائم أو العواسو: ذروة الصيف الحار (40 يوماً الأكثر حرارة) والمثالية لتجفيف الفواكه والتين.",
            "From July 25 to September 2. The Great Heatwave: The 40 hottest summer days, optimal for sun-drying figs and tomatoes.",
            "Seg 25 di yulyu ar 2 di ctember. Ssmaym / Awussu: tallit n canicula timset, lweqt n uleqqaḍ n ttebni.",
            Month.JULY,
            25,
            40
        ),
        EphemerisPeriod(
            22,
            "Gharat En-Nsa (La querelle des femmes)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 16 au 25 février. Instabilité climatique forte, marquée par un radoucissement de température trompeur suivi de brusques retours du froid.",
            "من 16 إلى 25 فبراير (غرّة النساء): فترة عدم استقرار جوي يتميز بدفء مؤقت مخادع يتبعه عودة مفاجئة للبرد القارس.",
            "From February 16 to February 25. Strong climatic instability characterized by deceptive temporary warming followed by sudden returns of biting cold.",
            "Seg 16 ar 25 di furar (Gharat En-Nsa): tallit n tjeǧǧigin tumes d usemmeḍ d waḍu ijerrben.",
            Month.FEBRUARY,
            16,
            10
        ),
        EphemerisPeriod(
            23,
            "Ayyam El Aâjouz (Les jours de la Vieille)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 26 février au 4 mars. Froids piquants très intenses et vents glaciaux marquant la fin symbolique et rude de l'hiver agraire.",
            "من 26 فبراير إلى 4 مارس (أيام العجوز): برد قارس شديد ورياح جليدية تعلن النهاية الرمزية لبرد الشتاء الفلاحي الصعب.",
            "From February 26 to March 4. Biting cold of extreme intensity and icy winds marking the symbolic and harsh end of the agricultural winter.",
            "Seg 26 di furar ar 4 di meɣres (Ayyam El Aâjouz): tallit n ugris ameqqran i d-ittcuffayen tagara n tegrest.",
            Month.FEBRUARY,
            26,
            7
        ),
        EphemerisPeriod(
            24,
            "Saâd E-Choula (Montée de la sève)",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 5 au 9 mars. Reprise de l'activité biologique végétale : la sève monte timidement dans les arbres fruitiers.",
            "من 5 إلى 9 مارس (سعد الشولة): بداية النشاط الحيوي للنباتات وسريان العصارة النباتية تدريجياً في الأشجار.",
            "From March 5 to March 9. Resumption of plant biological activity: sap begins to gradually rise within fruit trees.",
            "Seg 5 ar 9 di meɣres (Saâd E-Choula): asilef n tjeǧǧigin n ttejur d tnekra n lcreb.",
            Month.MARCH,
            5,
            5
        ),
        EphemerisPeriod(
            25,
            "Saâd E-Soud (Le bonheur de la terre)",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 23 mars au 4 avril. Éclosion massive de la flore printanière, verdissement généreux de l'herbe et des pâturages.",
            "من 23 مارس إلى 4 أبريل (سعد السعود): تفتح وازدهار واسع للنباتات والزهور البرية، حيث تخضر المراعي وتحتفل الأرض بحياة جديدة.",
            "From March 23 to April 4. Massive blooming of spring flora, generous greening of pastures and meadows.",
            "Seg 23 di meɣres ar 4 di yebrir (Saâd E-Soud): tallit n umegger n tefsut d tlallt n rrbeḥ deg wakal.",
            Month.MARCH,
            23,
            13
        ),
        EphemerisPeriod(
            26,
            "Tamegra (Saison des moissons)",
            "Summer",
            "Été (Anebdu)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 15 mai au 23 juin. Récolte intensive de l'orge puis du blé. Période de grande solidarité (Touza/Tiwizi) dans les champs.",
            "من 15 مايو إلى 23 يونيو (تيمقرا): موسم الحصاد المكثف للشعير ثم القمح. تتميز بالتعاون والتضامن التقليدي (التويزة) في الحقول.",
            "From May 15 to June 23. Intensive harvest period of barley and wheat. Marked by great communal solidarity and helping hands (Tiwizi).",
            "Seg 15 di maggu ar 23 di yunyu. Tallit n tmejra n yirden d temzin, d lweqt n twizi tallalt n yal yiwen.",
            Month.MAY,
            15,
            40
        ),
        EphemerisPeriod(
            27,
            "Iweğğiben (L'Automne / Préparation)",
            "Autumn",
            "Automne (Amwan)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Du 14 septembre au 13 octobre. Nettoyage des parcelles, enrichissement du sol par fumer d'automne et préparation active des grands labours.",
            "من 14 سبتمبر إلى 13 أكتوبر (التهيئة الزراعية): تنظيف الحقول وتسميد التربة خريفياً والتحضير الفعلي والواسع لعمليات الحرث الكبرى.",
            "From September 14 to October 13. Deep plot clearing, organic soil fertilizing, and active structural prep for major autumn tilling.",
            "Seg 14 di ctember ar 13 di tuber. Tallit n useggeri d usemreɣ n lexrif i tyerza tamezwarut deg useggas.",
            Month.SEPTEMBER,
            14,
            30
        ),
        // Monthly overviews
        EphemerisPeriod(
            10,
            "Yennayer",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 14 janvier au 13 février. Premier mois de l'année berbère agraire. Semailles d'orge et de blé, célébrations familiales.",
            "من 14 يناير إلى 13 فبراير. الشهر الأول للسنة الفلاحية الأمازيغية. إتمام بذر بذور الشعير والقمح والاحتفال بالعام الجديد.",
            "From January 14 to February 13. First month of the agrarian Berber year. Sowing of barley and wheat, and traditional celebrations.",
            "Seg 14 di yennayer ar 13 di furar. Ayur amezwaru n useggas n tfellaḥt. Tallit n uzraɛ n tfellaḥt.",
            Month.JANUARY,
            14,
            31
        ),
        EphemerisPeriod(
            11,
            "Furar / Fuṛar",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 14 février au 13 mars (climat rigoureux et vents amoncelant les dernières grosses pluies. Labours printaniers préparés).",
            "من 14 فبراير إلى 13 مارس. يتميز بالبرد والرياح الحيوية الجالبة للمطر النافع للأرض. بدء تحضير بذور الربيع.",
            "From February 14 to March 13. Sharp cold agricultural period with heavy nourishing rains. Land preparation for spring sewing.",
            "Seg 14 di furar ar 13 di meɣres. Ayur n Furar, tallit n usemmiḍ d waḍu ujelbaṭ.",
            Month.FEBRUARY,
            14,
            28
        ),
        EphemerisPeriod(
            12,
            "Meghres / Meɣres",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 14 mars au 13 avril. Équinoxe de printemps, réveil de la flore générale. Rituels traditionnels de Tislit n Unzar.",
            "من 14 مارس إلى 13 أبريل. الاعتدال الربيعي وعودة دفء الطبيعة. بدء هطول أمطار الخير وإقامة طقوس الاستسقاء الاستباقية.",
            "From March 14 to April 13. Spring equinox and nature awakening. Beneficial mild rains, traditional Tislit n Unzar prayer rituals.",
            "Seg 14 di meɣres ar 13 di yebrir. Ayur n Meɣres, akud n tmerrit n tefsut d tlallt n rrbeḥ.",
            Month.MARCH,
            14,
            31
        ),
        EphemerisPeriod(
            13,
            "Yebrir / Brir",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 14 avril au 13 mai. Les pluies légendaires de 'Nissan' irriguent les cultures céréalières en plein développement vert.",
            "من 14 أبريل إلى 13 مايو. ربيع خصب ترويه أمطار نيسان الهامة، تطور الخضار وازدهار حقول القمح ومملكة النحل.",
            "From April 14 to May 13. Important Nissan rains water developing cereal crops. Peak spring green vegetation and flora growth.",
            "Seg 14 di yebrir ar 13 di maggu. Ayur n Yebrir, ugeffur iyeflalen ttejur.",
            Month.APRIL,
            14,
            30
        ),
        EphemerisPeriod(
            14,
            "Mayyu / Maggu",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 14 mai au 13 juin. Transition de la végétation vers la saison sèche. Maturation avancée des céréales et début des récoltes.",
            "من 14 مايو إلى 13 يونيو. مرحلة انتقالية هامة. اكتمال نمو المحاصيل وبدء الاستعدادات لحقول الحصاد ومخازن الحبوب والتبن.",
            "From May 14 to June 13. Climatic transition into dry weeks. Maximum cereal ripening and early threshing work.",
            "Seg 14 di maggu ar 13 di yunyu. Ayur n Maggu, akud n tmettant n tefsut d tmejra.",
            Month.MAY,
            14,
            31
        ),
        EphemerisPeriod(
            15,
            "Yunyu",
            "Summer",
            "Été (Anebdu / Iwilen)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 14 juin au 13 juillet. Solstice d'été. Fête de la Laïnsara (feux de joie champêtres) et batteuse bat son plein.",
            "من 14 يونيو إلى 13 يوليو. الانقلاب الصيفي الفعلي وموسم الحصاد الكبير والدرس وإحياء احتفالات العنصرة التقليدية.",
            "From June 14 to July 13. Summer solstice. Broad-scale field harvesting and threshing of barley, combined with traditional Laïnsara fires.",
            "Seg 14 di yunyu ar 13 di yulyu. Ayur n Yunyu, tayerza d tmejra n yirden yeflalen.",
            Month.JUNE,
            14,
            30
        ),
        EphemerisPeriod(
            16,
            "Yulyu(z) / Yulyu",
            "Summer",
            "Été (Anebdu / Iwilen)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 14 juillet au 13 août. Chaleur d'été installée. Battage général du blé dur et rituels d'ablutions d'eau pour la prospérité.",
            "من 14 يوليو إلى 13 أغسطس. أجواء صيفية مشمسة جافة. استمرار درس الحبوب وتكديس التبن ورعاية وتغذية الحيوانات الفعالة.",
            "From July 14 to August 13. Deep dry quiet summer weeks. Sifting and storing grain harvests, stock breeding feeding.",
            "Seg 14 di yulyu ar 13 di ɣuct. Ayur n Yulyu, asfugel n wefras d tserrat.",
            Month.JULY,
            14,
            31
        ),
        EphemerisPeriod(
            17,
            "Ghuct / Ɣuct / Awussu",
            "Summer",
            "Été (Anebdu / Iwilen)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 14 août au 13 septembre. Canicule d'été s'achevant sur la récolte des raisins d'Algérie et le séchage traditionnel des figues.",
            "من 14 أغسطس إلى 13 سبتمبر. الأربعون يوماً الحارة من الصيف. إنهاء درس المحاصيل، تجفيف التين، وبداية جني العنب والتين البري.",
            "From August 14 to September 13. Peak late-summer dry weeks. Gathering mountain figs and grapes, sun-drying organic harvests.",
            "Seg 14 di ɣuct ar 13 di ctember. Ayur n Awussu, asegger n tserrat n yirden.",
            Month.AUGUST,
            14,
            31
        ),
        EphemerisPeriod(
            18,
            "Ctember / Ctembeṛ",
            "Autumn",
            "Automne (Amwan / Iweǧǧiben)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Du 14 septembre au 13 octobre. Équinoxe d'automne et premiers labours. Récolte des olives vertes précoces, dattes, grenades et miel.",
            "من 14 سبتمبر إلى 13 أكتوبر. الاعتدال الخريفي وعودة رطوبة التربة الحيوية. بداية الحرث الخريفي وجني محاصيل الرمان والتمور والزيتون.",
            "From September 14 to October 13. Autumn equinox, first soil plowing. Harvest of premium pomegranates, early sweet green olives, honey, and dates.",
            "Seg 14 di ctember ar 13 di tuber. Ayur n Ctember, asfugel n tyerza n lexrif.",
            Month.SEPTEMBER,
            14,
            30
        ),
        EphemerisPeriod(
            19,
            "Tubeṛ / Thuber",
            "Autumn",
            "Automne (Amwan / Iweǧǧiben)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Du 14 octobre au 13 novembre. 'Labours d'Adam'. Période par excellence des semailles majeures de blé dur, d'orge, fèves et lentilles.",
            "من 14 أكتوبر إلى 13 نوفمبر. حرث آدم: موسم البذر الأكبر والأوسع للحبوب والعدس والفول وحقول الزيتون الكثيفة.",
            "From October 14 to November 13. The Great Plowing of Adam: Sowing seed of main wheat, barley, and broad beans. Olive harvesting peaks.",
            "Seg 14 di tuber ar 13 di wanember. Ayur n Tuber, tayerza n yirden d usemreɣ n lexrif.",
            Month.OCTOBER,
            14,
            31
        ),
        EphemerisPeriod(
            20,
            "Wambeṛ / Wamber",
            "Autumn",
            "Automne (Amwan / Iweǧǧiben)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Du 14 novembre au 13 décembre. Fin des travaux de labours d'automne. Stockage pour l'hiver, récoltes d'olives et de glands doux.",
            "من 14 نوفمبر إلى 13 ديسمبر. استكمال وإغلاق بذر بذور القمح والشعير قبل حدوث الصقيع. جني الزيتون الجبلي وعصر زيت الزيتون الصافي.",
            "From November 14 to December 13. Finalizing cereal sowing, picking mountain mountain olives for premium cold-pressed oil extraction.",
            "Seg 14 di wanember ar 13 di dujember. Ayur n Erbeḥ, tagara n tyerza d uzraɛ.",
            Month.NOVEMBER,
            14,
            30
        ),
        EphemerisPeriod(
            21,
            "Dujember / Duǧembeṛ",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 14 décembre au 13 janvier. Stabilité hivernale froide marquant une pause végétative. Préservation attentive des silos de blé et d'orge.",
            "من 14 ديسمبر إلى 13 يناير. الشتاء القارس ورعاية التربة. تقتصر الهوايات الزراعية على تخزين الطعام ورعاية حظائر المواشي والتدفئة.",
            "From December 14 to January 13. Rigid winter cold blocks vegetal activity. Activities are limited to livestock caring and food stock conservation.",
            "Seg 14 di dujember ar 13 di yennayer. Ayur n Dujember, anekcum n tayerza n tegrest.",
            Month.DECEMBER,
            14,
            31
        ),
        // CALENDRIER AMAZIGH SPECIFIQUES
        EphemerisPeriod(
            30,
            "Imensi n Yennayer",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 11 au 12 janvier. Veille du Nouvel An berbère, marquée par la préparation du repas rituel (couscous aux 7 légumes).",
            "من 11 إلى 12 يناير. عشاء يناير: عشية رأس السنة الأمازيغية، تتميز بإعداد العشاء الطقسي (الكسكس بـ 7 خضروات).",
            "From January 11 to 12. Yennayer's Eve, marked by the preparation of the ritual meal (couscous with 7 vegetables).",
            "Seg 11 ar 12 di yennayer. Imensi n Yennayer: imensi n useggas amaynut Amaziɣ, yettili-d s useggi n seksu s 7 n leṣnaf n lxḍra.",
            Month.JANUARY,
            11,
            2
        ),
        EphemerisPeriod(
            31,
            "Lḥusum (ou Ussan Imbarken)",
            "Winter",
            "Hiver (Tagrest)",
            "الشتاء (تاغريست)",
            "Winter (Tagrest)",
            "Tagrest (Tagrest)",
            "Du 25 décembre au 13 janvier. Période de vents violents et de froid intense. Toutes les activités humaines cessent. On croit que les esprits (Imbarken) errent, d'où l'interdiction des mariages et des travaux agricoles.",
            "من 25 ديسمبر إلى 13 يناير. الأيام المباركة (الحسوم): فترة رياح عاصفة وبرد شديد. تتوقف فيها الأنشطة، مع الاعتقاد بتجوال الأرواح مما يمنع الزواج والأعمال الفلاحية.",
            "From December 25 to January 13. The Blessed Days (Lḥusum): Period of violent winds and intense cold. All human activities cease, with high traditional taboos.",
            "Seg 25 di dujember ar 13 di yennayer. Lḥusum neɣ Ussan Imbarken: tallit n waḍu ameqqran d usemmeḍ zuren, ɣef ay-a yettwalɣen tyerza d zzwaj.",
            Month.DECEMBER,
            25,
            20
        ),
        EphemerisPeriod(
            32,
            "El Azara",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 3 au 13 avril. Période de climat instable (tantôt chaud, tantôt froid). Le nom vient de 'azri' (homme célibataire), évoquant l'incertitude.",
            "من 3 إلى 13 أبريل. العزارة: فترة تقلب جوي شديد (تارة حار وتارة بارد). اشتق الاسم من العزري (الشاب الأعزب) إشارة إلى عدم الاستقرار والتردد.",
            "From April 3 to April 13. The Bachelor Days: A period of highly unstable weather. The name comes from 'azri' (unmarried man), reflecting uncertainty.",
            "Seg 3 ar 13 di yebrir. Lⵄⵣⴰⵔⴰ / Lɛezara: tallit n usig d yeṭij, d tallit n uskilil n tzewla, isem-is yusa-d seg 'azri'.",
            Month.APRIL,
            3,
            11
        ),
        EphemerisPeriod(
            33,
            "Aheggan (ou Aheggam, Aheggag)",
            "Spring",
            "Printemps (Tafsut)",
            "الربيع (تفسوت)",
            "Spring (Tafsut)",
            "Tafsut (Tafsut)",
            "Du 14 au 20 avril. Période de 'ciel bouché'. Radoucissement du climat, idéale pour le greffage des oléastres et les préparatifs du jardin d'été. On dit 'le sanglier a fini par trembler de froid' car c'est la dernière vague de froid.",
            "من 14 إلى 20 أبريل. أحقان: فترة 'السماء المغلقة'. اعتدال الجو ومثالية لتلقيم الزيتون البري وتجهيز حديقة الصيف. يُقال فيها 'ارتعش الخنزير البري برداً' لكونها آخر موجة برد.",
            "From April 14 to April 20. The Closed Sky (Aheggan): Milder weather, perfect for wild olive grafting and summer garden prep. Last cold snap.",
            "Seg 14 ar 20 di yebrir. Aheggan (Aheggam / Aheggag): tallit n tyerza deg unebdu d ulaqam n tzemrin. Tagara n usemmeḍ.",
            Month.APRIL,
            14,
            7
        ),
        EphemerisPeriod(
            34,
            "Lansla (ou Laɛnsla, Ainsla)",
            "Summer",
            "Été (Anebdu)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 6 au 7 juillet. Rituel ancestral d'enfumage des champs et des arbres fruitiers (surtout figuiers). On allume des feux purificateurs et on cueille 'ddwa n Lansla' (tisane de toutes les plantes). Commémorerait la mort de la reine Kahina (Dihya).",
            "من 6 إلى 7 يوليو. لانصلا (العنصرة): طقس عريق لتبخير الحقول والأشجار المثمرة (التين خاصة). يتم إشعال نيران تطهير وجمع 'دواء لانصلا' (شاي أعشاب طبيعي). تخلد ذكرى الملكة ديهيا (الكاهنة).",
            "From July 6 to July 7. The Purification Day (Lansla): Ancestral smoke ritual in orchards. Purifying fires are lit, and 'ddwa n Lansla' herb tea is gathered.",
            "Seg 6 ar 7 di yulyu. Lansla neɣ Ainsla: ussan n usifeɣ n daxan deg tebḥirin n ttejur (lektar n tkarza), d usfugel n tmettant n ddihiya (Kahina).",
            Month.JULY,
            6,
            2
        ),
        EphemerisPeriod(
            35,
            "Smayem n Tkarza",
            "Summer",
            "Été (Anebdu)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Du 30 août au 2 septembre. Sous-période des Smayem dédiée aux visites agricoles et à l'inspection des cultures avant la récolte.",
            "من 30 أغسطس إلى 2 سبتمبر. صمايم الكرزة: فترة فرعية من الصمايم مخصصة للجولات الفلاحية وتفقد المزروعات قبل الحصاد.",
            "From August 30 to September 2. Agricultural Smayem: Sub-period of Smayem dedicated to field inspections before harvesting.",
            "Seg 30 di ɣuct ar 2 di ctember. Smayem n Tkarza: tallit tamezwarut n usigg n tzemrin d lxḍra n lexrif.",
            Month.AUGUST,
            30,
            4
        ),
        EphemerisPeriod(
            36,
            "Smayem n Lekhrif (Tirza)",
            "Autumn",
            "Automne (Amwan)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Du 1 au 6 septembre. Période des visites familiales à la fin de la canicule, annonçant la fin de l'été et le début des préparatifs pour l'automne.",
            "من 1 إلى 6 سبتمبر. صمايم الخريف: فترة الزيارات العائلية بنهاية السمائم والحر الشديد، معلنة توديع الصيف وبداية التحضير للخريف.",
            "From September 1 to September 6. Autumn Smayem: Period of family visits signaling the transition into autumn.",
            "Seg 1 ar 6 di ctember. Smayem n Lekhrif (Tirza): tallit n zzyara n twaculin seg tagara n lḥamu, d usenfel n tyerza.",
            Month.SEPTEMBER,
            1,
            6
        ),
        EphemerisPeriod(
            37,
            "Tirza n Smayem",
            "Summer",
            "Été (Anebdu)",
            "الصيف (أنبدو)",
            "Summer (Anebdu)",
            "Anebdu (Anebdu)",
            "Le 16 août. Jour spécifique consacré aux visites entre familles et voisins pendant la période caniculaire.",
            "16 أغسطس. تيرزا ن الصمايم: يوم مخصص تقليدياً لتبادل الزيارات وصلة الرحم بين الأقارب والجيران خلال فترة الصمايم الحارة.",
            "August 16. Smayem Visiting Day: A specific day dedicated to social visits between family and friends during the heatwave.",
            "Ass n 16 di ɣuct. Tirza n Smayem: ass n zzyara n twaculin d lǧiran deg lweqt n canicula.",
            Month.AUGUST,
            16,
            1
        ),
        EphemerisPeriod(
            38,
            "Iṭṭij n Ṛeman (Teyab rreman)",
            "Autumn",
            "Automne (Amwan)",
            "الخريف (أموان)",
            "Autumn (Amwan)",
            "Amwan (Amwan)",
            "Le 24 septembre. 'Le temps des grenades'. Période de maturité des grenades et de célébration des premiers fruits.",
            "24 سبتمبر. أيام الرمان: 'وقت الرمان'، يمثل مرحلة نضج الرمان والاحتفاء بباكورة هذا المحصول المبارك.",
            "September 24. Pomegranate Days: Celebrated time representing the perfect ripening of sweet pomegranates.",
            "Ass n 24 di ctember. Iṭṭij n Ṛeman (Teyab rreman): lweqt n uqecco n rreman tamezwarut deg useggas.",
            Month.SEPTEMBER,
            24,
            1
        )
    )

    // Cached value of the berber_start_day preference
    var berberStartDay: Int = 14
        /**
         * Outside code can read the value, but only updateCachedStartDay writes it, either during
         * initialize or when the preference changes. Before initialize it stays at 14, which gives
         * getPeriodStart an offset of zero, so every period starts on its listed month and day.
         */
        private set

    /**
     * Kept in a field of the singleton so it stays reachable for the life of the process.
     * SharedPreferences does not hold registered listeners strongly, so a lambda created inline at
     * registration could be collected. Using one stored instance is also what lets initialize
     * unregister and re-register the same listener.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "berber_start_day") {
            // Changes to any other key are ignored. Re-reading here means the next getPeriodStart
            // call uses the new offset, and callers do not need to refresh anything themselves.
            updateCachedStartDay()
        }
    }

    /**
     * Binds the repository to the app's preference file, reads the start day once, and subscribes
     * to later changes. It can be called more than once; each call replaces the stored preferences
     * handle and re-reads the value.
     */
    fun initialize(context: Context?) {
        // A null context leaves the repository as it was: sharedPrefs is not set, no listener is
        // registered, and berberStartDay keeps its current value, 14 if nothing has been read yet.
        if (context == null) return
        try {
            // The application context lives as long as the process, so the preferences kept in
            // this singleton do not tie it to a shorter-lived context. The passed context is used
            // only when applicationContext is null.
            val appContext = context.applicationContext ?: context
            // MODE_PRIVATE limits the file to this app. The listener only sees changes written to
            // this same named file, so a start day saved anywhere else has no effect on the
            // offset.
            val prefs = appContext.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
            // Assigned before updateCachedStartDay runs, because that method reads this field
            // instead of taking the preferences as a parameter.
            sharedPrefs = prefs
            // Reads the stored value at once, so the offset is correct even if the preference
            // never changes after startup.
            updateCachedStartDay()

            // Unregister first so repeated initialization keeps a single listener
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
            // Registered after the first read. A later change then goes through the listener into
            // the same read path, so the initial value and later values are parsed the same way.
            prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        } catch (e: Exception) {
            // Any failure is only logged. The repository keeps working with whatever start day was
            // cached last, 14 if no read ever succeeded.
            Log.e("EphemerisRepository", "Error initializing repository context", e)
        }
    }

    /**
     * Reads berber_start_day whether it was stored as an int or as a numeric string, falling back
     * to 14. The value is not range-checked. A stored 20 gives getPeriodStart an offset of +6
     * days, and a stored 1 gives -13.
     */
    private fun updateCachedStartDay() {
        // No-op until initialize has stored the preferences.
        val prefs = sharedPrefs ?: return
        // The default when the key is missing, holds another type that is not parseable text, or
        // holds text that is not a number.
        var startDay = 14
        try {
            // getInt returns the default 14 when the key is absent. It throws ClassCastException
            // when the key holds a different type, such as a String, which sends control to the
            // string fallback below.
            startDay = prefs.getInt("berber_start_day", 14)
        } catch (e: Exception) {
            // The preference may be stored as a string
            try {
                // toIntOrNull returns null for text such as "abc", and a missing string is also
                // null. In both cases let is skipped and startDay stays 14. A stored "12" becomes
                // 12. A failure in getString itself is swallowed with the same result.
                prefs.getString("berber_start_day", "14")?.toIntOrNull()?.let { startDay = it }
            } catch (ignored: Exception) {
            }
        }
        // The field is assigned once, with the final parsed value, so it never holds an
        // intermediate result while the fallbacks are tried.
        berberStartDay = startDay
    }

    /**
     * Calculates the start date of a period for the given year, shifted by the configured Berber start day.
     */
    fun getPeriodStart(period: EphemerisPeriod, year: Int): LocalDate {
        // Builds the listed month and day in the requested year, before any shift. A period listed
        // in December still starts in that year even though it runs into the next one.
        // LocalDate.of throws for a day that does not exist in that month and year.
        val baseDate = LocalDate.of(year, period.startMonth, period.startDay)
        // The offset is measured from the default of 14. With berberStartDay 13 it is -1, so a
        // period listed at January 14 starts on January 13. The same shift applies to every entry,
        // including those listed in December, July or September, not only the monthly overviews.
        val offset = berberStartDay - 14
        // plusDays crosses month and year boundaries, so a shift can move a start into the
        // adjacent year. January 11 with an offset of -13 becomes December 29 of year - 1. A
        // positive offset can likewise move a late-December start into January of year + 1.
        return baseDate.plusDays(offset.toLong())
    }

    /**
     * Returns the first period containing the date, the day number within it and its duration.
     */
    fun getActivePeriodInfo(date: LocalDate): Triple<EphemerisPeriod, Int, Int>? {
        // Scans in list order and returns on the first hit, so where periods overlap the earlier
        // entry wins. With the default offset, January 20 lies both in the entry listed at January
        // 14 for 20 days and in the monthly overview listed at January 14 for 31 days. The first
        // of these comes earlier in the list, so it is returned.
        for (period in periods) {
            // Picks the occurrence that contains the date, starting in the previous, the current
            // or the next year. This lets a period spanning New Year match from either side of it.
            val dateRange = getPeriodRangeForDate(period, date)
            // Containment is checked again because getPeriodRangeForDate falls back to the
            // current-year occurrence even when no occurrence contains the date. Both ends are
            // inclusive: the start day and the last day both match.
            if (!date.isBefore(dateRange.first) && !date.isAfter(dateRange.second)) {
                // DAYS.between counts whole days from the start to the date, and +1 makes the
                // first day 1. For a period starting December 25, 2024, January 5, 2025 gives 11 +
                // 1 = 12. The start date itself gives 0 + 1 = 1.
                val daysElapsed = ChronoUnit.DAYS.between(dateRange.first, date).toInt() + 1
                // The third element is the stored length, not the days remaining, so callers can
                // show "day n of durationDays". Here n runs from 1 to durationDays, because the
                // end of the range is start plus durationDays - 1.
                return Triple(period, daysElapsed, period.durationDays)
            }
        }
        // Reached only when no period covers the date under the current offset. Callers must
        // handle null.
        return null
    }

    /**
     * Helper extracting the start/end range matching the queried `targetDate` across <year-1, year, year+1>.
     */
    private fun getPeriodRangeForDate(period: EphemerisPeriod, targetDate: LocalDate): Pair<LocalDate, LocalDate> {
        // The year of the query date is the middle of the three candidate years tried below.
        val year = targetDate.year
        // year - 1 catches periods that started in the previous December and run into January.
        // year + 1 catches periods whose listed start moved back from early January into late
        // December of the query year after a negative offset. Candidates are tried oldest first,
        // and the first one containing the date is returned.
        for (checkYear in listOf(year - 1, year, year + 1)) {
            // Each candidate start already includes the offset from berberStartDay, so shifted
            // periods are matched in their shifted positions.
            val checkStart = getPeriodStart(period, checkYear)
            // The end is inclusive. A 20-day period starting December 25 ends on January 13, which
            // is the start plus 19. Subtracting 1L makes the sum a Long, as plusDays expects. With
            // a durationDays of 0 the end falls before the start, so no date can match.
            val checkEnd = checkStart.plusDays(period.durationDays - 1L)
            // For January 5, 2025 and a period listed at December 25 for 20 days, the 2024
            // candidate spans December 25, 2024 to January 13, 2025, contains the date, and is
            // returned without trying 2025.
            if (!targetDate.isBefore(checkStart) && !targetDate.isAfter(checkEnd)) {
                return Pair(checkStart, checkEnd)
            }
        }
        // Reached only when no candidate contains the date. The query year's occurrence is
        // returned so the result is never null, which means callers must check containment
        // themselves, as getActivePeriodInfo does.
        val start = getPeriodStart(period, year)
        val end = start.plusDays(period.durationDays - 1L)
        return Pair(start, end)
    }

    /**
     * Returns the occurrence listed for the given year. After the offset, its start may fall in an
     * adjacent year, and for a period listed in December its end lies in year + 1. Unlike
     * getPeriodRangeForDate, it does not search neighbouring years for a particular date.
     */
    fun getPeriodOccurrence(period: EphemerisPeriod, year: Int): Pair<LocalDate, LocalDate> {
        // Uses the same shifted start as the date lookups, so a range shown from here matches what
        // getActivePeriodInfo would report.
        val start = getPeriodStart(period, year)
        // Uses the same inclusive end rule as getPeriodRangeForDate: the start plus durationDays -
        // 1. A 7-day period starting March 10 therefore ends on March 16.
        val end = start.plusDays(period.durationDays - 1L)
        return Pair(start, end)
    }
}
