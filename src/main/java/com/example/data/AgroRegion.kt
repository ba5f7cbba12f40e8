/*
 * Holds one region's id, coordinates, and name, info and crops strings, each in Ar, En, Fr and Ber
 * variants.
 */
package com.example.data

data class AgroRegion(
    val id: String,
    val nameAr: String,
    val nameEn: String,
    val nameBer: String,
    val nameFr: String,
    val latitude: Double,
    val longitude: Double,
    val infoAr: String,
    val infoEn: String,
    val infoFr: String,
    val infoBer: String,
    val cropsAr: String,
    val cropsEn: String,
    val cropsFr: String,
    val cropsBer: String
)
