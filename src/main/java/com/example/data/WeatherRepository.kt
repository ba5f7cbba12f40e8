/*
 * Produces the current weather as a WeatherInfo for the app, using Retrofit over OkHttp against
 * the Open-Meteo service. getWeather first looks for the device's last known location and
 * otherwise uses fixed default coordinates. It reads the app language from SharedPreferences and
 * turns the returned code and temperature into a translated description and an optional alert.
 * Results pass through four layers in order: a 15-minute in-memory copy, OkHttp's disk cache, a
 * SharedPreferences snapshot and a hardcoded placeholder. The lazily built service and the
 * cachedWeather and lastFetchTime pair are process-wide state shared by every caller of this
 * object.
 */
package com.example.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.android.gms.location.LocationServices
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object WeatherRepository {
    private const val TAG = "WeatherRepository"

    // Algiers default coordinates
    private const val DEFAULT_LAT = 36.75
    /**
     * Both defaults are used together only when getDeviceLocation returns null; the result is then
     * flagged as the default location and named "Alger" without geocoding.
     */
    private const val DEFAULT_LON = 3.06

    /**
     * lastFetchTime and cachedWeather form a pair that only getWeather reads and writes; a stamp
     * of 0 makes the first call always miss the in-memory check.
     */
    private var lastFetchTime: Long = 0L
    private var cachedWeather: WeatherInfo? = null

    /**
     * Volatile lets the unsynchronized fast path in getService see an instance that was fully
     * published inside the lock.
     */
    @Volatile
    private var service: OpenMeteoService? = null

    /**
     * Returns true only when an active network exists and reports the INTERNET capability; a
     * missing ConnectivityManager, no active network or no capabilities all count as offline.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        return false
    }

    /**
     * Double-checked lazy initialisation: the first caller's context fixes the cache directory and
     * the base URL, and later contexts are ignored, so changing the base URL preference has no
     * effect once the service exists.
     */
    private fun getService(context: Context): OpenMeteoService {
        val instance = service
        if (instance != null) return instance

        return synchronized(this) {
            val s = service
            if (s != null) {
                s
            } else {
                // 5 * 1024 * 1024 = 5,242,880 bytes of on-disk HTTP cache.
                val cacheSize = 5L * 1024 * 1024 // 5 MB
                val cacheDir = File(context.cacheDir, "http_cache_open_meteo")
                val cache = Cache(cacheDir, cacheSize)

                // Added as an application interceptor, so it runs before OkHttp's cache; offline,
                // only-if-cached with max-stale=86400 lets an entry up to 24 hours past expiry be
                // served, and with nothing cached OkHttp answers with a 504 instead of touching
                // the network.
                val offlineInterceptor = object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        var request = chain.request()
                        if (!isNetworkAvailable(context)) {
                            // Stale up to 24 hours offline cache
                            request = request.newBuilder()
                                .header("Cache-Control", "public, only-if-cached, max-stale=86400")
                                .build()
                        }
                        return chain.proceed(request)
                    }
                }

                // Added as a network interceptor, it only sees responses that really came from the
                // server and overwrites their Cache-Control, so each stored entry stays fresh for
                // 900 seconds whatever the server sent.
                val networkInterceptor = object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val response = chain.proceed(chain.request())
                        return response.newBuilder()
                            .header("Cache-Control", "public, max-age=900") // 15 minutes
                            .build()
                    }
                }

                // Order matters: the offline rewrite must precede the cache lookup, and the
                // max-age rewrite must follow the network call so that the cache stores the
                // rewritten header.
                val okHttpClient = OkHttpClient.Builder()
                    .cache(cache)
                    .addInterceptor(offlineInterceptor)
                    .addNetworkInterceptor(networkInterceptor)
                    .build()

                // Retrofit rejects a base URL that does not end in "/"; that exception escapes
                // getService and is caught by the callers' try blocks, which then use their
                // fallbacks.
                val baseUrl = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
                    .getString("weather_base_url", "https://api.open-meteo.com/") ?: "https://api.open-meteo.com/"
                val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(MoshiConverterFactory.create())
                    .build()

                val newService = retrofit.create(OpenMeteoService::class.java)
                // Publishing before returning lets later calls take the fast path without locking.
                service = newService
                newService
            }
        }
    }

    /**
     * Temperature is narrowed to Float, so the restored value can differ slightly from the fetched
     * Double. apply() writes asynchronously, and any exception is only logged.
     */
    private fun saveWeatherToPersistentCache(context: Context, info: WeatherInfo) {
        try {
            val prefs = context.getSharedPreferences("dz_weather_persistent_cache_v2", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putFloat("temp", info.temperature.toFloat())
                putInt("code", info.weatherCode)
                putBoolean("is_default", info.isDefaultLocation)
                putString("city", info.cityName)
                putString("desc", info.description)
                putString("alert", info.alert)
                putLong("saved_at", System.currentTimeMillis())
                apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save weather persistence", e)
        }
    }

    /**
     * The presence of "temp" marks a saved snapshot; the other defaults apply only to keys missing
     * from it. Returns null when nothing was saved or reading fails.
     */
    private fun getSavedWeatherFromPersistentCache(context: Context): WeatherInfo? {
        try {
            val prefs = context.getSharedPreferences("dz_weather_persistent_cache_v2", Context.MODE_PRIVATE)
            if (!prefs.contains("temp")) return null

            return WeatherInfo(
                temperature = prefs.getFloat("temp", 18f).toDouble(),
                weatherCode = prefs.getInt("code", 0),
                isDefaultLocation = prefs.getBoolean("is_default", true),
                cityName = prefs.getString("city", "Alger") ?: "Alger",
                description = prefs.getString("desc", "") ?: "",
                alert = prefs.getString("alert", null)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load weather persistence", e)
            return null
        }
    }

    /**
     * force skips only the in-memory check; OkHttp's disk cache may still answer the request
     * without contacting the server.
     */
    suspend fun getWeather(context: Context, force: Boolean = false): WeatherInfo {
        return withContext(Dispatchers.IO) {
            // now is taken once and serves both the freshness check and the new stamp: 15 * 60 *
            // 1000 = 900,000 ms, so a result stamped at 1,000,000 is reused for calls before
            // 1,900,000.
            val now = System.currentTimeMillis()
            
            // Check in-memory quick cache (15 min retention)
            if (!force && cachedWeather != null && (now - lastFetchTime) < 15 * 60 * 1000) {
                return@withContext cachedWeather!!
            }

            // Lookup actual device location coordinates
            val location = getDeviceLocation(context)
            // True whenever permission is missing, no last location exists or the lookup fails.
            val isDefaultLocation = location == null
            val lat = location?.latitude ?: DEFAULT_LAT
            val lon = location?.longitude ?: DEFAULT_LON

            try {
                val apiService = getService(context)
                val response = apiService.getCurrentWeather(lat, lon)
                val currentData = response.currentWeather
                
                // A response without currentWeather is neither logged nor cached and falls through
                // to the fallbacks below.
                if (currentData != null) {
                    val regionName = if (isDefaultLocation) {
                        "Alger"
                    } else {
                        // If geocoding yields nothing, coordinates are shown to two decimals in
                        // the default locale, so 36.7538, 3.0588 becomes "36.75°, 3.06°", or
                        // "36,75°, 3,06°" under a French locale.
                        getRegionName(context, lat, lon) ?: String.format("%.2f°, %.2f°", lat, lon)
                    }

                    val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
                    // The language is read on every fetch, but a cached WeatherInfo keeps the
                    // description of the language that was active when it was built.
                    val lang = prefs.getString("app_lang", "fr") ?: "fr"
                    val description = getWeatherDescription(currentData.weathercode, lang)
                    val alert = getWeatherAlert(currentData.weathercode, currentData.temperature, lang)

                    val weather = WeatherInfo(
                        temperature = currentData.temperature,
                        weatherCode = currentData.weathercode,
                        isDefaultLocation = isDefaultLocation,
                        cityName = regionName,
                        description = description,
                        alert = alert
                    )
                    
                    // Update caches
                    cachedWeather = weather
                    // The stamp is the start time of this call, not the moment the fetch finished.
                    lastFetchTime = now
                    saveWeatherToPersistentCache(context, weather)
                    
                    return@withContext weather
                }
            } catch (e: Exception) {
                // A cancelled caller is no fetch failure: nothing falls back or is stamped fresh.
                if (e is CancellationException) throw e
                // Every other failure, including HTTP, parsing or geocoder errors, is logged and
                // swallowed so that the fallbacks run.
                Log.e(TAG, "Error fetching weather from Open-Meteo", e)
            }
            
            // Failover order: Persistent cached value -> hardcoded fallback
            val persistentFallback = getSavedWeatherFromPersistentCache(context)
            // A restored snapshot is also stamped as fresh, so for the next 15 minutes unforced
            // calls return it without trying the network again.
            if (persistentFallback != null) {
                cachedWeather = persistentFallback
                lastFetchTime = now
                return@withContext persistentFallback
            }
            
            // Hardcoded fallback
            val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
            val lang = prefs.getString("app_lang", "fr") ?: "fr"
            // Any language other than ar, en or ber gets the French text.
            val fallbackDescription = when (lang) {
                "ar" -> "الطقس غير متوفر"
                "en" -> "Weather unavailable"
                "ber" -> "Tgnawt ur tella"
                else -> "Météo indisponible"
            }
            
            // The placeholder is not cached, so the next call tries the network again.
            WeatherInfo(
                temperature = 18.0,
                weatherCode = 0,
                isDefaultLocation = true,
                cityName = "Alger",
                description = fallbackDescription,
                alert = null
            )
        }
    }

    /**
     * Fetches current weather for the given coordinates.
     */
    suspend fun getWeatherForCoordinates(
        context: Context,
        latitude: Double,
        longitude: Double,
        cityName: String,
        force: Boolean = false
    ): WeatherInfo {
        // Shares the service and its disk cache with getWeather, but never reads or writes
        // cachedWeather or the SharedPreferences snapshot, and the caller's cityName is used
        // without geocoding.
        return withContext(Dispatchers.IO) {
            try {
                val apiService = getService(context)
                val response = apiService.getCurrentWeather(latitude, longitude)
                val currentData = response.currentWeather
                
                if (currentData != null) {
                    val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
                    val lang = prefs.getString("app_lang", "fr") ?: "fr"
                    val description = getWeatherDescription(currentData.weathercode, lang)
                    val alert = getWeatherAlert(currentData.weathercode, currentData.temperature, lang)
                    
                    return@withContext WeatherInfo(
                        temperature = currentData.temperature,
                        weatherCode = currentData.weathercode,
                        isDefaultLocation = false,
                        cityName = cityName,
                        description = description,
                        alert = alert
                    )
                }
            } catch (e: Exception) {
                // Errors are logged and the method returns the placeholder below instead of
                // throwing.
                Log.e(TAG, "Error fetching weather for coordinates from Open-Meteo", e)
            }
            
            // Hardcoded fallback
            val prefs = context.getSharedPreferences("dz_ephemeride_prefs", Context.MODE_PRIVATE)
            val lang = prefs.getString("app_lang", "fr") ?: "fr"
            val fallbackDescription = when (lang) {
                "ar" -> "الطقس غير متوفر"
                "en" -> "Weather unavailable"
                "ber" -> "Tgnawt ur tella"
                else -> "Météo indisponible"
            }
            
            // The placeholder keeps the caller's cityName but is flagged as the default location,
            // which callers can use to tell it apart from a real reading.
            WeatherInfo(
                temperature = 18.0,
                weatherCode = 0,
                isDefaultLocation = true,
                cityName = cityName,
                description = fallbackDescription,
                alert = null
            )
        }
    }

    /**
     * Uses only the fused provider's last known location and never requests a new fix. Missing
     * permission, a failed task or an exception all resume with null, and a successful task can
     * also deliver null when no location is known.
     */
    private suspend fun getDeviceLocation(context: Context): Location? {
        return suspendCancellableCoroutine { continuation ->
            try {
                val fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                val coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                
                if (!fineGranted && !coarseGranted) {
                    // Returning right after resume keeps the continuation from being resumed a
                    // second time.
                    continuation.resume(null)
                    return@suspendCancellableCoroutine
                }

                // Either fine or coarse permission is enough to reach this call.
                val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
                val lastLocation = fusedLocationProviderClient.lastLocation
                lastLocation.addOnSuccessListener { location ->
                    continuation.resume(location)
                }.addOnFailureListener {
                    continuation.resume(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Exception getting last location", e)
                continuation.resume(null)
            }
        }
    }

    /**
     * Blocking geocoder call, acceptable here only because getWeather already runs on
     * Dispatchers.IO. The default locale sets the language of the returned names, not app_lang.
     * Only the first match is used, preferring locality, then adminArea, then subAdminArea.
     */
    private fun getRegionName(context: Context, latitude: Double, longitude: Double): String? {
        return try {
            val geocoder = Geocoder(context, Locale.getDefault())
            @Suppress("DEPRECATION")
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                address.locality ?: address.adminArea ?: address.subAdminArea
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reverse geocode location", e)
            null
        }
    }

    /**
     * Public and used by both fetch paths; codes are matched in groups, and any code outside them,
     * such as 56 or 77, falls to the last branch.
     */
    fun getWeatherDescription(code: Int, lang: String): String {
        return when (code) {
            0 -> when (lang) {
                "ar" -> "صافي"
                "en" -> "Clear sky"
                "ber" -> "Tifsayt"
                else -> "Ciel dégagé"
            }
            1, 2, 3 -> when (lang) {
                "ar" -> "غائم جزئياً"
                "en" -> "Partly cloudy"
                "ber" -> "Amdal n wallus"
                else -> "Partiellement nuageux"
            }
            45, 48 -> when (lang) {
                "ar" -> "ضباب"
                "en" -> "Foggy"
                "ber" -> "Agu"
                else -> "Brouillard"
            }
            51, 53, 55 -> when (lang) {
                "ar" -> "رذاذ خفيف"
                "en" -> "Drizzle"
                "ber" -> "Anẓif"
                else -> "Bruine"
            }
            61, 63, 65 -> when (lang) {
                "ar" -> "أمطار"
                "en" -> "Rain"
                "ber" -> "Ageffur"
                else -> "Pluie"
            }
            71, 73, 75 -> when (lang) {
                "ar" -> "تساقط الثلوج"
                "en" -> "Snowfall"
                "ber" -> "Adfel"
                else -> "Chute de neige"
            }
            80, 81, 82 -> when (lang) {
                "ar" -> "زخات كقيرة"
                "en" -> "Showers"
                "ber" -> "Agendur n ugeffur"
                else -> "Averses"
            }
            95, 96, 99 -> when (lang) {
                "ar" -> "عواصف رعدية"
                "en" -> "Thunderstorm"
                "ber" -> "Ajeɛɛeḍ n tignawt"
                else -> "Orage"
            }
            else -> when (lang) {
                "ar" -> "معتدل"
                "en" -> "Moderate"
                "ber" -> "Tanawt"
                else -> "Modéré"
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: 2.5° with code 95 returns the frost
     * alert, not the storm alert. Both bounds are strict, so exactly 3.0 or 38.0 raises no
     * temperature alert. Of the rain codes, only 65 and 82 raise an alert.
     */
    private fun getWeatherAlert(code: Int, temp: Double, lang: String): String? {
        // Temperature alerts take precedence over weather-code alerts
        if (temp < 3.0) {
            return when (lang) {
                "ar" -> "❄️ خطر الصقيع والجليد! احمِ مزروعاتك الحساسة."
                "en" -> "❄️ Frost risk! Take measures to protect sensitive crops."
                "ber" -> "❄️ Risque n ugris! Ḥrez imɣan nwen."
                else -> "❄️ Alerte Gel! Protégez vos plants sensibles."
            }
        }
        if (temp > 38.0) {
            return when (lang) {
                "ar" -> "🔥 موجة حر شديدة! ضاعف الري وتجنب شمس الظهيرة."
                "en" -> "🔥 Extreme heat warning! Double irrigation and avoid mid-day works."
                "ber" -> "🔥 Azenziy n useḥmu! Sfeq mliḥ imɣan."
                else -> "🔥 Canicule extrême ! Intensifiez l'irrigation et protégez les cultures."
            }
        }
        if (code in listOf(95, 96, 99)) {
            return when (lang) {
                "ar" -> "🌩️ عاصفة رعدية قوية! انتبه للمنشآت والتعرية."
                "en" -> "🌩️ Thunderstorm alert! Watch for lightning and visual covers."
                "ber" -> "🌩️ Ajeɛɛeḍ ijehren! Ḥrez taxratt d ssekka."
                else -> "🌩️ Vigilance Orages ! Risques de grêle et ruissellement intense."
            }
        }
        if (code in listOf(65, 82)) {
            return when (lang) {
                "ar" -> "🌧️ أمطار غزيرة متوقعة! خطر انجراف التربة."
                "en" -> "🌧️ Heavy rains expected! Watch out for minor flooding."
                "ber" -> "🌧️ Ageffur iǧehren! Ḥrez akal seg ugririf."
                else -> "🌧️ Pluies très denses ! Attention à l'asphyxie des racines."
            }
        }
        return null
    }
}
