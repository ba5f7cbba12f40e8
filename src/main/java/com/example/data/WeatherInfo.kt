/*
 * Holds one weather reading with its city, description and optional alert.
 */
package com.example.data

data class WeatherInfo(
    val temperature: Double,
    val weatherCode: Int,
    val isDefaultLocation: Boolean,
    val cityName: String,
    val description: String,
    val alert: String? = null
)
