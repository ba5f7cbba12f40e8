/*
 * Holds one named period: its season label in several language variants (Fr, Ar, En, Ber),
 * matching descriptions, and where it starts and how many days it lasts.
 */
package com.example.data

import java.time.Month

data class EphemerisPeriod(
    val id: Int,
    val name: String,
    val season: String,
    val seasonFr: String,
    val seasonAr: String,
    val seasonEn: String,
    val seasonBer: String,
    val descriptionFr: String,
    val descriptionAr: String,
    val descriptionEn: String,
    val descriptionBer: String,
    val startMonth: Month,
    val startDay: Int,
    val durationDays: Int
)
