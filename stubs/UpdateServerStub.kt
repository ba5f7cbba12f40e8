// Stand-in for the app's update server. GET /update.json answers the update description
// (versionCode, versionName, apkUrl, changeLog) from the values it is given, with apkUrl pointing
// back at this server's /app.apk as the request reached it; GET /app.apk serves the given APK file
// with its length. Any other request gets 404.
package stubs

import com.squareup.moshi.Moshi
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateServerStub(
    private val versionCode: Int,
    private val versionName: String,
    private val changeLog: String,
    private val apk: File
) : Dispatcher() {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (request.method != "GET" || url == null) return MockResponse().setResponseCode(404)
        return when (url.encodedPath) {
            "/update.json" -> {
                val description = mapOf(
                    "versionCode" to versionCode,
                    "versionName" to versionName,
                    "apkUrl" to url.resolve("/app.apk").toString(),
                    "changeLog" to changeLog
                )
                MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(description))
            }
            "/app.apk" -> MockResponse()
                .setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(apk.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
    }
}
