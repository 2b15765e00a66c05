/*
 * Checks PlacementAPI and OffersAPI against a MockWebServer. It covers a load's path, headers and
 * body, decoding with unknown keys, and how each failure maps to a P39ErrorCode. The client's 300
 * ms read timeout makes a server that never answers surface quickly as TIMEOUT. Responses are
 * queued before each call, and the calls are run with runBlocking.
 */
package ai.pier39.sdk.data

import ai.pier39.sdk.P39Attributes
import ai.pier39.sdk.core.P39ErrorCode
import ai.pier39.sdk.core.P39Exception
import ai.pier39.sdk.data.api.OffersAPI
import ai.pier39.sdk.data.api.PlacementAPI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendApiTest {
    private val server = MockWebServer().apply { start() }
    private val client = OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build()
    /**
     * The base ends in /publishers, so calls land on /publishers/load and /publishers/offers.
     */
    private val baseURL = server.url("/publishers").toString()
    private val placementAPI = PlacementAPI(client, baseURL, "1.0.0", true, null)
    private val offersAPI = OffersAPI(client, baseURL, "1.0.0", true, null)

    @After
    fun tearDown() = server.shutdown()

    /**
     * The cast throws if the load did not fail with a P39Exception, which fails the test.
     */
    private fun loadFailure(): P39Exception =
        runBlocking { placementAPI.loadPlacement("home", null) }.exceptionOrNull() as P39Exception

    @Test
    fun `loadPlacement posts the request with the SDK headers and decodes the response`() {
        // extra is an unknown key; decoding accepts it because the API's Json ignores unknown
        // keys.
        server.enqueue(MockResponse().setBody(
            """{"success":true,"extra":1,"data":{"placement":{"id":"home","placementType":"popup"},"sessionId":"s1","session":{}}}"""
        ))
        val response = runBlocking { placementAPI.loadPlacement("home", P39Attributes(orderId = "o-1")) }.getOrThrow()
        assertEquals("s1", response.data!!.sessionId)
        val request = server.takeRequest()
        assertEquals("/publishers/load", request.path)
        assertEquals("true", request.getHeader("X-Test-Mode"))
        assertEquals("android/1.0.0", request.getHeader("X-Pier39-SDK"))
        val body = request.body.readUtf8()
        // The body's requestId equals the X-Request-Id header.
        assertTrue(body.contains("\"requestId\":\"${request.getHeader("X-Request-Id")}\""))
        assertTrue(body.contains("\"placementId\":\"home\"") && body.contains("\"orderId\":\"o-1\""))
    }

    @Test
    fun `HTTP errors, bad JSON and success false map to BACKEND and PARSE_ERROR`() {
        // Status 500 gives BACKEND without decoding. Next, an HTML body gives PARSE_ERROR with the
        // decode exception as cause. Finally, success false gives BACKEND carrying the server's
        // message.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(P39ErrorCode.BACKEND, loadFailure().code)
        server.enqueue(MockResponse().setBody("<html>"))
        val parse = loadFailure()
        assertEquals(P39ErrorCode.PARSE_ERROR, parse.code)
        assertTrue(parse.cause != null)
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"Placement paused"}"""))
        assertEquals(P39ErrorCode.BACKEND to "Placement paused", loadFailure().let { it.code to it.message })
    }

    @Test
    fun `a timeout and a refused connection map to TIMEOUT and NETWORK`() {
        // NO_RESPONSE never answers, so the 300 ms read timeout fires and maps to TIMEOUT.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        assertEquals(P39ErrorCode.TIMEOUT, loadFailure().code)
        // After shutdown the connection is refused, giving NETWORK with the original exception as
        // cause.
        server.shutdown()
        val network = loadFailure()
        assertEquals(P39ErrorCode.NETWORK, network.code)
        assertTrue(network.cause != null)
    }

    @Test
    fun `getOffers gives the offers, an empty list without data, and BACKEND on success false`() {
        server.enqueue(MockResponse().setBody(
            """{"success":true,"data":[{"id":"o1","title":"T","advertiserId":"a","campaign":{"id":"c"}}]}"""
        ))
        assertEquals(listOf("o1"), runBlocking { offersAPI.getOffers("home") }.getOrThrow().map { it.id })
        assertEquals("/publishers/offers", server.takeRequest().path)
        // Success without data gives an empty list. success false without a message is still
        // BACKEND.
        server.enqueue(MockResponse().setBody("""{"success":true}"""))
        assertEquals(emptyList<Any>(), runBlocking { offersAPI.getOffers("home") }.getOrThrow())
        server.enqueue(MockResponse().setBody("""{"success":false}"""))
        val failure = runBlocking { offersAPI.getOffers("home") }.exceptionOrNull() as P39Exception
        assertEquals(P39ErrorCode.BACKEND, failure.code)
    }
}
