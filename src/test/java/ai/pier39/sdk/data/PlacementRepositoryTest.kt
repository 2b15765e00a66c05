/*
 * Exercises PlacementRepository's caching of loaded placements against the local HTTP backend from
 * BackendStandIn, plus the expiry rules of MemoryCache. Every repository comes from repository(),
 * which points PlacementAPI and OffersAPI at the backend's publisher URL and hands them the one
 * cache field, so repositories of both modes in a test share the same cache. The backend is shut
 * down after each test.
 */
package ai.pier39.sdk.data

import ai.pier39.sdk.cache.MemoryCache
import ai.pier39.sdk.data.api.OffersAPI
import ai.pier39.sdk.data.api.PlacementAPI
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.BackendStandIn

class PlacementRepositoryTest {
    private val backend = BackendStandIn()
    /**
     * Shared by every repository a test builds, so its size shows what the loads stored.
     */
    private val cache = MemoryCache<String, Any>()

    @After
    fun tearDown() = backend.close()

    private fun repository(isTestMode: Boolean): PlacementRepository {
        val client = OkHttpClient()
        val url = backend.environment().publisherBaseUrl
        return PlacementRepository(
            PlacementAPI(client, url, "1.0.0", isTestMode, null),
            OffersAPI(client, url, "1.0.0", isTestMode, null),
            cache, isTestMode, null
        )
    }

    /**
     * Blocks on loadPlacement for "popup-offers" and rethrows a failed Result, so a load error
     * fails the test instead of passing silently.
     */
    private fun PlacementRepository.session(forceRefresh: Boolean = false) =
        runBlocking { loadPlacement("popup-offers", null, forceRefresh) }.getOrThrow()

    @Test
    fun `loads are cached per placement and mode with a new requestId, and refetched on refresh`() {
        val repository = repository(isTestMode = true)
        val first = repository.session()
        assertEquals(3, first.offers.size)
        val hit = repository.session()
        assertEquals(first.sessionId, hit.sessionId)
        assertEquals(first.offers, hit.offers)
        // A cache hit returns the stored session and offers but must still carry a fresh
        // requestId.
        assertNotEquals(first.requestId, hit.requestId)

        // Both repositories share the cache, so a different sessionId shows that the test-mode
        // flag keeps their entries apart.
        assertNotEquals(first.sessionId, repository(isTestMode = false).session().sessionId)
        val refreshed = repository.session(forceRefresh = true)
        assertNotEquals(first.sessionId, refreshed.sessionId)
        // After invalidate the next plain load must fetch again rather than reuse the refreshed
        // entry.
        repository.invalidate("popup-offers")
        assertNotEquals(refreshed.sessionId, repository.session().sessionId)
    }

    @Test
    fun `a failed config load is not cached`() {
        val repository = repository(isTestMode = true)
        assertFalse(runBlocking { repository.loadPlacement("unknown", null) }.isSuccess)
        // The backend answers success=false for a placement it has no entry for, and an empty
        // cache shows nothing from that failed load was stored.
        assertEquals(0, cache.size())
    }

    @Test
    fun `memory cache entries expire after their ttl`() {
        // A negative ttl makes each entry expired as soon as it is put, so get gives null,
        // contains is false and evictExpired leaves the cache empty.
        val expired = MemoryCache<String, Int>(ttlMillis = -1)
        expired.put("a", 1)
        assertNull(expired.get("a"))
        assertFalse(expired.contains("a"))
        expired.put("b", 2)
        expired.evictExpired()
        assertEquals(0, expired.size())

        // With the default ttl the entry is still there when read, and remove returns the value it
        // took out.
        val live = MemoryCache<String, Int>()
        live.put("a", 1)
        assertEquals(1, live.get("a"))
        assertEquals(1, live.remove("a"))
    }
}
