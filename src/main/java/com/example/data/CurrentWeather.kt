/*
 * Carries temperature, wind speed, weather code and time, each mapped to the JSON key of the same
 * name for Moshi.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentWeather(
    @Json(name = "temperature") val temperature: Double,
    @Json(name = "windspeed") val windspeed: Double,
    @Json(name = "weathercode") val weathercode: Int,
    @Json(name = "time") val time: String
)
