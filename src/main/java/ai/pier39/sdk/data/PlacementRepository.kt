/*
 * Loads a placement by fetching its config and then its offers, and merges them into one
 * PlacementData that is cached under a key built from the placement id and the test or live mode.
 * A cache hit returns the stored data with a fresh request id, so each call gets a new id. A
 * config failure ends the load with no offer call. A failed offer fetch only logs a warning and
 * yields an empty offer list. invalidate and clearCache drop entries so that the next load goes
 * back to the API.
 */
package ai.pier39.sdk.data

import ai.pier39.sdk.P39Attributes
import ai.pier39.sdk.cache.MemoryCache
import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.core.P39Exception
import ai.pier39.sdk.data.api.OffersAPI
import ai.pier39.sdk.data.api.PlacementAPI
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementData
import java.util.UUID

/**
 * Placement Repository
 *
 * Loads placement configs and offers, caching the combined result per
 * placement and mode (test or live).
 */
internal class PlacementRepository(
    private val placementAPI: PlacementAPI,
    private val offersAPI: OffersAPI,
    private val cache: MemoryCache<String, Any>,
    private val isTestMode: Boolean,
    private val logger: Logger?
) {

    private fun cacheKey(placementId: String): String {
        // Example: "abc" in test mode gives "abc:test", so test and live data for one placement
        // never share an entry.
        return "$placementId:${if (isTestMode) "test" else "live"}"
    }

    suspend fun loadPlacement(
        placementId: String,
        attributes: P39Attributes?,
        forceRefresh: Boolean = false
    ): Result<PlacementData> {

        val key = cacheKey(placementId)

        // Check cache
        if (!forceRefresh) {
            // The cache stores Any, so a value of another type under this key counts as a miss
            // instead of throwing.
            val cached = cache.get(key) as? PlacementData
            if (cached != null) {
                logger?.debug("Using cached placement data for: $placementId")
                return Result.success(
                    cached.copy(requestId = generateRequestId())
                )
            }
        }

        // Fetch config
        val configResult = loadPlacementConfig(placementId, attributes)

        if (configResult.isFailure) {
            // Returned before offers are requested, so nothing is cached for this placement.
            return configResult
        }

        val placementData = configResult.getOrThrow()

        // Fetch offers
        val offersResult = loadOffers(placementId)
        // An offer failure is not passed on: the placement is still cached, with zero offers,
        // until it is invalidated or reloaded with forceRefresh.
        val offers = offersResult.getOrNull() ?: emptyList()

        val completeData = placementData.copy(offers = offers)

        // Cache
        cache.put(key, completeData)
        logger?.debug("Cached placement data for: $placementId (${offers.size} offers)")

        return Result.success(completeData)
    }

    suspend fun loadPlacementConfig(
        placementId: String,
        attributes: P39Attributes?
    ): Result<PlacementData> {

        logger?.debug("Fetching placement config from API: $placementId")

        val loadResult = placementAPI.loadPlacement(placementId, attributes)

        if (loadResult.isFailure) {
            // The error is rewrapped because the API result holds a response wrapper, not
            // PlacementData.
            return Result.failure(loadResult.exceptionOrNull()!!)
        }

        // A successful response with null data is still turned into a backend failure.
        val data = loadResult.getOrThrow().data ?: return Result.failure(P39Exception.backend("No placement data in response"))

        return Result.success(
            PlacementData(
                config = data.placement,
                sessionId = data.sessionId,
                sessionData = data.session,
                requestId = generateRequestId(),
                offers = emptyList(),
                placementConfiguration = data.metadata?.placementConfiguration
            )
        )
    }

    suspend fun loadOffers(placementId: String): Result<List<OfferPayload>> {

        logger?.debug("Fetching offers from API: $placementId")

        val offersResult = offersAPI.getOffers(placementId)

        if (offersResult.isFailure) {
            logger?.warn("Failed to fetch offers: ${offersResult.exceptionOrNull()?.message}")
        }

        return offersResult
    }

    fun invalidate(placementId: String) {
        cache.remove(cacheKey(placementId))
        logger?.debug("Invalidated cache for: $placementId")
    }

    fun clearCache() {
        // This clears the whole injected cache, not only keys built by cacheKey.
        cache.clear()
        logger?.debug("Cleared all cached placement data")
    }

    fun generateRequestId(): String {
        return UUID.randomUUID().toString()
    }
}
