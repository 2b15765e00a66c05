package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Request model for offers endpoint
 */
@Serializable
data class OffersRequest(
    val placementId: String
)
