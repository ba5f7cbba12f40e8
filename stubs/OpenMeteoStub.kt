// Stand-in for the Open-Meteo forecast API (https://api.open-meteo.com/). It answers
// GET /v1/forecast?latitude=..&longitude=..&current_weather=true with the request's coordinates and
// a current_weather made from them and the clock: temperature = latitude / 2, weathercode =
// |longitude| rounded, windspeed = |latitude - longitude| / 4, time = now (UTC, minutes). So Algiers
// (36.75, 3.06) gives 18.375 degrees and code 3; latitude 4 gives frost, 80 heat; longitude 95 a storm.
// Without current_weather=true the current_weather block is left out, as the real API does.
package stubs

import com.squareup.moshi.Moshi
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class OpenMeteoStub : Dispatcher() {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val lat = url?.queryParameter("latitude")?.toDoubleOrNull()
        val lon = url?.queryParameter("longitude")?.toDoubleOrNull()
        if (request.method != "GET" || url?.encodedPath != "/v1/forecast" || lat == null || lon == null) {
            return MockResponse().setResponseCode(400).setBody("{\"error\":true,\"reason\":\"bad request\"}")
        }
        val body = mutableMapOf<String, Any>("latitude" to lat, "longitude" to lon)
        if (url.queryParameter("current_weather") == "true") {
            body["current_weather"] = mapOf(
                "temperature" to lat / 2,
                "windspeed" to abs(lat - lon) / 4,
                "weathercode" to abs(lon).roundToInt(),
                "time" to LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).toString()
            )
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(body))
    }
}
