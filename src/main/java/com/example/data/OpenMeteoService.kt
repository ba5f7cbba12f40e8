package com.example.data

import retrofit2.http.GET
import retrofit2.http.Query

interface OpenMeteoService {
    /**
     * current_weather=true is fixed in the path; the path is resolved against the Retrofit base URL.
     */
    @GET("v1/forecast?current_weather=true")
    suspend fun getCurrentWeather(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): OpenMeteoResponse
}
