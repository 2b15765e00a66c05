/*
 * Asks the publisher backend for a placement's offers. It POSTs an OffersRequest to the offers
 * path with a fresh random request id, then unwraps the response envelope into a plain list.
 */
package ai.pier39.sdk.data.api

import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.core.P39Exception
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.OffersRequest
import ai.pier39.sdk.data.models.OffersResponse
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * Fetches the offers of a placement from the backend.
 */
internal class OffersAPI(
    httpClient: OkHttpClient,
    baseURL: String,
    sdkVersion: String,
    isTestMode: Boolean,
    logger: Logger?
) : BackendAPI(httpClient, baseURL, sdkVersion, isTestMode, logger) {

    /**
     * mapCatching turns the throw below into Result.failure. A success flag of false gives a
     * BACKEND failure with the server's message, or a fixed text when there is none.
     */
    suspend fun getOffers(placementId: String): Result<List<OfferPayload>> {
        val body = json.encodeToString(OffersRequest.serializer(), OffersRequest(placementId))
        return post("offers", body, UUID.randomUUID().toString(), OffersResponse.serializer())
            .mapCatching { response ->
                if (!response.success) throw P39Exception.backend(response.message ?: "Offers load failed")
                // Success without data yields an empty list rather than a failure.
                response.data ?: emptyList()
            }
    }
}
