/*
 * Exercises AnalyticsService against a MockWebServer: each tracked event's request, head-of-line
 * retry after a failure, dropping of old events, the queue's size cap and offer-impression
 * deduplication. Two tests build the service on a scope whose Job is already cancelled. Its
 * flushes cannot run there, so queueSize shows exactly what tracking added. The other tests use an
 * IO scope and wait for the server with bounded polls.
 */
package ai.pier39.sdk.analytics

import ai.pier39.sdk.data.models.CampaignInfo
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementConfig
import ai.pier39.sdk.data.models.PlacementData
import ai.pier39.sdk.data.models.SessionData
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyticsServiceTest {
    private val server = MockWebServer().apply { start() }
    private val client = OkHttpClient()
    private val data = PlacementData(
        config = PlacementConfig(id = "home", placementType = "popup", publisherId = "pub-1", externalStoreId = "ext-1"),
        sessionId = "s1",
        sessionData = SessionData(storeId = "store-1", storeProvider = "shopify", email = "jane@example.com"),
        requestId = "r1",
        offers = emptyList()
    )
    private val offer = OfferPayload(id = "o1", title = "T", advertiserId = "a1", campaign = CampaignInfo(id = "c1"))

    @After
    fun tearDown() = server.shutdown()

    /**
     * Events go to /events followed by each event's endpoint path, for example
     * /events/avail-offer/click.
     */
    private fun service(scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) =
        AnalyticsService(server.url("/events").toString(), client, "1.0.0", true, scope, null)

    /** A service whose flushes never run, so events stay queued. */
    private fun unsentService() = service(CoroutineScope(Job().apply { cancel() }))

    /**
     * Polls every 10 ms for up to 10 s, then asserts, so a condition that never holds fails the
     * test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun `events are posted as JSON to their endpoint with the SDK headers`() {
        server.enqueue(MockResponse().setBody("{}"))
        // offerIndex 2 is sent as given, and X-Request-Id comes from the placement data's
        // requestId, r1.
        service().trackOfferClick(data, offer, 2)
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/events/avail-offer/click", request.path)
        assertEquals("r1", request.getHeader("X-Request-Id"))
        assertEquals("true", request.getHeader("X-Test-Mode"))
        assertEquals("android/1.0.0", request.getHeader("X-Pier39-SDK"))
        val body = request.body.readUtf8()
        // customerId is written as null because the session gives none.
        listOf("\"externalStoreId\":\"ext-1\"", "\"customerEmail\":\"jane@example.com\"", "\"isTest\":true",
            "\"offerId\":\"o1\"", "\"offerIndex\":2", "\"customerId\":null").forEach { assertTrue(it, body.contains(it)) }
        // The response is closed, so its connection goes back to the pool.
        waitFor { client.connectionPool.idleConnectionCount() == 1 }
    }

    @Test
    fun `a failed event stays at the head and blocks the rest until its backoff has passed`() {
        // The first response fails with 503, and the next two succeed.
        server.enqueue(MockResponse().setResponseCode(503))
        repeat(2) { server.enqueue(MockResponse()) }
        val service = service()
        service.trackWidgetImpression(data)
        assertEquals("/events/widget/impression", server.takeRequest(10, TimeUnit.SECONDS)!!.path)
        // The failed event stays queued after the single request.
        waitFor { server.requestCount == 1 && service.queueSize() == 1 }
        service.trackWidgetClick(data)
        // No request within 500 ms: the new event waits behind the failed one while the backoff
        // lasts.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        assertEquals(2, service.queueSize())

        // flush is repeated until the backoff has passed, then both events go out in their
        // original order.
        waitFor {
            service.flush()
            service.queueSize() == 0
        }
        assertEquals("/events/widget/impression", server.takeRequest()!!.path)
        assertEquals("/events/widget/click", server.takeRequest()!!.path)
    }

    @Test
    fun `expired events are dropped unsent`() {
        val service = service()
        // The private queue is reached by reflection to plant an already old event.
        @Suppress("UNCHECKED_CAST")
        val queue = AnalyticsService::class.java.getDeclaredField("queue")
            .apply { isAccessible = true }.get(service) as ConcurrentLinkedQueue<QueuedEvent>
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, plus 1000, so the event is three days and one
        // second old.
        val threeDaysAgo = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 - 1000
        queue.add(QueuedEvent("old", AnalyticsEventType.WIDGET_CLICK, "{}".toByteArray(), "r0", "old", createdAt = threeDaysAgo))
        service.flush()
        waitFor { service.queueSize() == 0 }
        // The old event is removed without any request reaching the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `the queue holds 1000 events at most`() {
        val service = unsentService()
        // 1001 tracks leave 1000 events queued.
        repeat(1001) { service.trackWidgetImpression(data) }
        assertEquals(1000, service.queueSize())
    }

    @Test
    fun `an offer impression is tracked once per session and offer until cleared`() {
        val service = unsentService()
        service.trackOfferImpression(data, offer, 0)
        service.trackOfferImpression(data, offer, 0)
        assertEquals(1, service.queueSize())
        service.trackOfferImpression(data.copy(sessionId = "s2"), offer, 0)
        assertEquals(2, service.queueSize())
        service.clearTrackedImpressions()
        service.trackOfferImpression(data, offer, 0)
        assertEquals(3, service.queueSize())
    }
}
