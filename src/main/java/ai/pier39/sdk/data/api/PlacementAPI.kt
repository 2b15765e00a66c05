/*
 * Loads a placement by POSTing a LoadRequest to the load path. It hands back the whole
 * LoadResponse once its success flag has been checked.
 */
package ai.pier39.sdk.data.api

import ai.pier39.sdk.P39Attributes
import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.core.P39Exception
import ai.pier39.sdk.data.models.LoadRequest
import ai.pier39.sdk.data.models.LoadRequestAttributes
import ai.pier39.sdk.data.models.LoadResponse
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * Loads a placement's configuration and session from the backend.
 */
internal class PlacementAPI(
    httpClient: OkHttpClient,
    baseURL: String,
    sdkVersion: String,
    isTestMode: Boolean,
    logger: Logger?
) : BackendAPI(httpClient, baseURL, sdkVersion, isTestMode, logger) {

    /**
     * The request id is generated once and used both in the body and as the X-Request-Id header,
     * so the two always match. BackendApiTest asserts this.
     */
    suspend fun loadPlacement(placementId: String, attributes: P39Attributes?): Result<LoadResponse> {
        val request = LoadRequest(
            requestId = UUID.randomUUID().toString(),
            placementId = placementId,
            sdkVersion = sdkVersion,
            isTestMode = isTestMode,
            attributes = attributes?.let {
                // Only orderId, customerEmail and customerPhone are copied. Null attributes leave
                // the request's attributes null.
                LoadRequestAttributes(it.orderId, it.customerEmail, it.customerPhone)
            }
        )
        return post("load", json.encodeToString(LoadRequest.serializer(), request), request.requestId, LoadResponse.serializer())
            .mapCatching { response ->
                if (!response.success) throw P39Exception.backend(response.message ?: "Placement load failed")
                // The response is returned unchanged, so data may still be null here even though
                // success is true.
                response
            }
    }
}
