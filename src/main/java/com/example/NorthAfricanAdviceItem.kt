/*
 * Holds one advice entry as plain strings: an id, an icon, and four variants each of title,
 * description and location.
 */
package com.example

data class NorthAfricanAdviceItem(
    val id: String,
    val titleAr: String,
    val titleFr: String,
    val titleBer: String,
    val titleEn: String,
    val descAr: String,
    val descFr: String,
    val descBer: String,
    val descEn: String,
    val icon: String,
    val locationAr: String,
    val locationFr: String,
    val locationBer: String,
    val locationEn: String
)
