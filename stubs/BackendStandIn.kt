// Stand-in for the SDK's backend (placements, offers and analytics), which can't be had here: a
// small HTTP server on 127.0.0.1, on a free port, answering from placements.json beside this file.
package stubs

import ai.pier39.sdk.Pier39
import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackendStandIn : Closeable {
    /** An analytics POST as it arrived: its endpoint below the events URL, X-Request-Id and body. */
    data class Posted(val endpoint: String, val requestId: String?, val body: String)

    val posted = CopyOnWriteArrayList<Posted>()
    private val server = MockWebServer()
    private val data: JsonObject

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val text = javaClass.getResource("/placements.json")!!.readText()
        data = Json.parseToJsonElement(text.replace("{base}", server.url("").toString().trimEnd('/'))).jsonObject
    }

    /** Points the SDK at this server. */
    internal fun environment() = Pier39.EnvironmentOverride(
        publisherBaseUrl = server.url("/publishers").toString(),
        eventsBaseUrl = server.url("/events").toString(),
        viewMoreHost = "127.0.0.1:${server.port}"
    )

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val body = request.body.readUtf8()
        val requestId = request.getHeader("X-Request-Id")
        println("backend: ${request.method} $path X-Request-Id=$requestId $body")
        val json = { Json.parseToJsonElement(body).jsonObject }
        val answer = when {
            path == "/publishers/load" -> load(json())
            path == "/publishers/offers" -> offers(json()["placementId"]?.jsonPrimitive?.content)
            path.startsWith("/events/") -> {
                posted += Posted(path.removePrefix("/events/"), requestId, body)
                "{}"
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun entry(placementId: String?) = data["placements"]!!.jsonObject[placementId] as? JsonObject

    private fun failure(placementId: String?) = buildJsonObject {
        put("success", false)
        put("message", "Unknown placement: $placementId")
    }

    private fun load(request: JsonObject): JsonObject {
        val placementId = request["placementId"]?.jsonPrimitive?.content
        val entry = entry(placementId) ?: return failure(placementId)
        val attributes = request["attributes"] as? JsonObject
        return buildJsonObject {
            put("success", true)
            put("data", buildJsonObject {
                put("placement", entry["placement"]!!)
                put("sessionId", UUID.randomUUID().toString())
                put("session", JsonObject(data["session"]!!.jsonObject + mapOf(
                    "email" to (attributes?.get("customerEmail") ?: JsonNull),
                    "phone" to (attributes?.get("customerPhone") ?: JsonNull)
                )))
                put("metadata", entry["metadata"] ?: JsonNull)
            })
        }
    }

    private fun offers(placementId: String?): JsonObject {
        val entry = entry(placementId) ?: return failure(placementId)
        return buildJsonObject {
            put("success", true)
            put("data", entry["offers"] ?: JsonArray(emptyList()))
        }
    }

    override fun close() = server.shutdown()
}
