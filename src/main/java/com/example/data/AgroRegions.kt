package com.example.data

/**
 * Algerian farming regions; the coordinates are those of each region's main town.
 */
val agroRegions: List<AgroRegion> = listOf(
    AgroRegion(
        id = "mitidja",
        nameAr = "سهل متيجة (البليدة)",
        nameEn = "Mitidja Plain (Blida)",
        nameBer = "Lluḍa n Mitidja (Leblida)",
        nameFr = "Plaine de la Mitidja (Blida)",
        latitude = 36.4703,
        longitude = 2.8277,
        infoAr = "سهل ساحلي خصب ذو مناخ متوسطي رطب ومياه سقي وفيرة.",
        infoEn = "Fertile coastal plain with a mild, humid Mediterranean climate and ample irrigation water.",
        infoFr = "Plaine littorale fertile au climat méditerranéen doux et humide, bien irriguée.",
        infoBer = "Lluḍa yelhan ɣer yiri n lebḥer, s waman ugar.",
        cropsAr = "الحمضيات، الخضروات، الكروم",
        cropsEn = "Citrus, vegetables, vineyards",
        cropsFr = "Agrumes, maraîchage, vigne",
        cropsBer = "Tiččina, lxedra, tiẓurin"
    ),
    AgroRegion(
        id = "setif",
        nameAr = "الهضاب العليا (سطيف)",
        nameEn = "High Plateaus (Setif)",
        nameBer = "Tiwririn tiɛlayin (Sṭif)",
        nameFr = "Hauts Plateaux (Sétif)",
        latitude = 36.1911,
        longitude = 5.4137,
        infoAr = "هضاب مرتفعة بشتاء بارد وصقيع وأمطار متوسطة، مخزن الحبوب.",
        infoEn = "High plains with cold, frosty winters and moderate rain: the country's granary.",
        infoFr = "Hautes plaines aux hivers froids et gelés, pluies modérées : le grenier à céréales.",
        infoBer = "Tiwririn s tegrest tasemmaḍt d ugris, d axxam n yirden.",
        cropsAr = "القمح الصلب، الشعير، البقول",
        cropsEn = "Durum wheat, barley, pulses",
        cropsFr = "Blé dur, orge, légumineuses",
        cropsBer = "Irden, timzin, ibawen d lɛdes"
    ),
    AgroRegion(
        id = "biskra",
        nameAr = "بسكرة (الزيبان)",
        nameEn = "Biskra (Ziban)",
        nameBer = "Biskra (Ziban)",
        nameFr = "Biskra (Ziban)",
        latitude = 34.8504,
        longitude = 5.7280,
        infoAr = "واحات على أبواب الصحراء، صيف حار جداً وسقي من الآبار.",
        infoEn = "Oases at the gate of the Sahara, very hot summers, irrigation from wells.",
        infoFr = "Oasis aux portes du Sahara, étés très chauds, irrigation par forages.",
        infoBer = "Tiwaḥin ɣer tewwurt n Ṣṣeḥra, anebdu yeḥma aṭas.",
        cropsAr = "تمور دقلة نور، الخضروات المحمية",
        cropsEn = "Deglet Nour dates, greenhouse vegetables",
        cropsFr = "Dattes Deglet Nour, maraîchage sous serre",
        cropsBer = "Tiyni n Deglet Nour, lxedra"
    ),
    AgroRegion(
        id = "tlemcen",
        nameAr = "تلمسان",
        nameEn = "Tlemcen",
        nameBer = "Tilimsan",
        nameFr = "Tlemcen",
        latitude = 34.8783,
        longitude = -1.3150,
        infoAr = "جبال وسهول غرب البلاد بمناخ متوسطي شبه رطب.",
        infoEn = "Western mountains and plains with a sub-humid Mediterranean climate.",
        infoFr = "Monts et plaines de l'Ouest au climat méditerranéen subhumide.",
        infoBer = "Idurar d tiwririn n utaram, s lehwa n lebḥer.",
        cropsAr = "الزيتون، الكرز، الأشجار المثمرة",
        cropsEn = "Olives, cherries, fruit trees",
        cropsFr = "Olives, cerises, arboriculture fruitière",
        cropsBer = "Azemmur, lḥeb lmluk, ttjur"
    ),
    AgroRegion(
        id = "tizi_ouzou",
        nameAr = "القبائل (تيزي وزو)",
        nameEn = "Kabylia (Tizi Ouzou)",
        nameBer = "Tamurt n Leqbayel (Tizi Wezzu)",
        nameFr = "Kabylie (Tizi Ouzou)",
        latitude = 36.7169,
        longitude = 4.0497,
        infoAr = "منطقة جبلية ممطرة، بساتين على المنحدرات ومعاصر تقليدية.",
        infoEn = "Rainy mountain region with hillside orchards and traditional olive presses.",
        infoFr = "Région montagneuse pluvieuse, vergers en pente et pressoirs traditionnels.",
        infoBer = "Tamurt n yidurar d ugeffur, tibḥirin d tmeɛṣrin n zzit.",
        cropsAr = "الزيتون، التين، الكرز",
        cropsEn = "Olives, figs, cherries",
        cropsFr = "Olives, figues, cerises",
        cropsBer = "Azemmur, tazart, lḥeb lmluk"
    )
)
