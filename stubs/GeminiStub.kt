// Stand-in for the Gemini API's generateContent call (https://generativelanguage.googleapis.com/).
// It answers POST /v1beta/models/<model>:generateContent?key=... with one candidate whose text is
// "[stand-in] " followed by the text parts of the request's last content, so the answer shows what
// the app asked. No model behind it. Without a key it answers 403, as the real API does.
package stubs

import com.squareup.moshi.Moshi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class GeminiStub : Dispatcher() {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (request.method != "POST" || url == null ||
            !Regex("/v1beta/models/[^/]+:generateContent").matches(url.encodedPath)) {
            return MockResponse().setResponseCode(404)
        }
        if (url.queryParameter("key").isNullOrEmpty()) return MockResponse().setResponseCode(403)

        val contents = (json.fromJson(request.body.readUtf8()) as? Map<*, *>)?.get("contents") as? List<*>
        val parts = (contents?.lastOrNull() as? Map<*, *>)?.get("parts") as? List<*>
        val asked = parts.orEmpty().mapNotNull { (it as? Map<*, *>)?.get("text") as? String }.joinToString("\n")
        if (asked.isEmpty()) return MockResponse().setResponseCode(400)

        val answer = mapOf(
            "candidates" to listOf(
                mapOf(
                    "content" to mapOf("role" to "model", "parts" to listOf(mapOf("text" to "[stand-in] $asked"))),
                    "finishReason" to "STOP"
                )
            )
        )
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toJson(answer))
    }
}
