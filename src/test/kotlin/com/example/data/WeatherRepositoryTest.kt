/*
 * Exercises WeatherRepository against the Open-Meteo stub, whose answers are derived from the
 * request: temperature = latitude / 2, weathercode = |longitude| rounded. This lets each expected
 * WeatherInfo be computed from the coordinates. pointAt stores a base URL and drops the cached
 * Retrofit service, so the next call uses that URL. Fetches run either blocking or through
 * runIdlingMainLooper when the call involves location work.
 */
package com.example.data

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.start.Launcher
import com.example.start.serve
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reading TestStubs.openMeteo starts the stub lazily, once for the whole JVM.
     */
    private val stubUrl = TestStubs.openMeteo.url("/").toString()

    @Before
    fun online() = Launcher.online(context)

    private fun pointAt(url: String) = TestStubs.pointWeatherAt(context, url)

    @Test
    fun weatherOfAlgiersWhenNoLocationFix() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        pointAt(stubUrl)

        // The Algiers coordinates (36.75, 3.06) give 36.75 / 2 = 18.375 degrees and code
        // round(3.06) = 3, so the expected value proves the default city was used.
        val weather = runIdlingMainLooper { WeatherRepository.getWeather(context, force = true) }

        assertEquals(WeatherInfo(18.375, 3, true, "Alger", "Partiellement nuageux", null), weather)
    }

    @Test
    fun unreachableGivesSavedValueElseFixedFallback() {
        // Nothing listens on port 1 of the loopback address, so the connection is refused at once.
        pointAt("http://127.0.0.1:1/")
        val none = runBlocking { WeatherRepository.getWeather(context, force = true) }
        assertEquals(WeatherInfo(18.0, 0, true, "Alger", "Météo indisponible", null), none)

        pointAt(stubUrl)
        val fetched = runBlocking { WeatherRepository.getWeather(context, force = true) }
        pointAt("http://127.0.0.1:1/")
        // Once a fetch has succeeded, a failed forced fetch returns that saved value, not the
        // fixed fallback.
        assertEquals(fetched, runBlocking { WeatherRepository.getWeather(context, force = true) })
    }

    // Saved weather from an earlier run; the app's scope is cancelled mid-fetch; the next call still fetches.
    @Test
    fun cancelledFetchLeavesSavedValueStale() {
        pointAt(stubUrl)
        val saved = runBlocking { WeatherRepository.getWeather(context, force = true) }
        // Clearing the in-memory copy and its timestamp leaves only the persisted value, as at a
        // fresh start.
        listOf("cachedWeather" to null, "lastFetchTime" to 0L).forEach { (name, value) ->
            WeatherRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        val server = serve(QueueDispatcher().apply {
            // The first request gets no response and hangs until cancelled; the second gets the
            // body below.
            enqueueResponse(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            enqueueResponse(MockResponse().setBody(
                """{"latitude":36.75,"longitude":3.06,"current_weather":{"temperature":9.5,"windspeed":1.0,"weathercode":0,"time":"2026-12-17T08:00"}}"""
            ))
        })
        pointAt(server.url("/").toString())
        val fetch = CoroutineScope(Dispatchers.IO).launch { WeatherRepository.getWeather(context) }
        // Blocks until the hanging request reaches the server, so the cancel lands mid-fetch
        // rather than before the request goes out.
        server.takeRequest(10, TimeUnit.SECONDS)
        runBlocking { fetch.cancelAndJoin() }

        val next = runBlocking { WeatherRepository.getWeather(context) }
        // The call is not forced, yet it fetches and gets 9.5 degrees and code 0. Its other
        // fields, such as the city, stay those of the saved value.
        assertEquals(saved.copy(temperature = 9.5, weatherCode = 0, description = "Ciel dégagé"), next)
    }

    @Test
    fun alertRules() {
        pointAt(stubUrl)
        fun alert(lat: Double, lon: Double) =
            runBlocking { WeatherRepository.getWeatherForCoordinates(context, lat, lon, "X").alert?.substringBefore(' ') }

        // Each pair feeds the stub: latitude 80 gives 40 degrees and heat. Latitude 40 gives 20
        // degrees, with code 95 a storm, 65 rain and 63 no alert at all.
        assertEquals("❄️", alert(4.0, 95.0)) // 2 degrees and storm code: frost first
        assertEquals("🔥", alert(80.0, 0.0))
        assertEquals("🌩️", alert(40.0, 95.0))
        assertEquals("🌧️", alert(40.0, 65.0))
        assertNull(alert(40.0, 63.0))
    }
}
