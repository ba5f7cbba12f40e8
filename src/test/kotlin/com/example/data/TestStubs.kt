package com.example.data

import android.content.Context
import android.os.Looper
import com.example.start.serve
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf
import stubs.GeminiStub
import stubs.OpenMeteoStub

/** The loopback stand-ins, started once per JVM so cached Retrofit services keep working. */
object TestStubs {
    val openMeteo: MockWebServer by lazy { serve(OpenMeteoStub()) }
    val gemini: MockWebServer by lazy { serve(GeminiStub()) }

    /** Drops WeatherRepository's cached service so the next call builds it from the "weather_base_url" setting. */
    fun pointWeatherAt(context: Context, url: String) {
        context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE).edit()
            .putString("weather_base_url", url).commit()
        WeatherRepository::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
    }
}

/** Runs [block] off the main thread while idling the main looper, as the app's main thread would. */
fun <T> runIdlingMainLooper(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + 20_000
    while (!result.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    check(result.isCompleted) { "still running after 20 s" }
    return runBlocking { result.await() }
}
