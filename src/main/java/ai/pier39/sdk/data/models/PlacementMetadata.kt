package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Missing placementConfiguration keys decode to the null default under kotlinx.serialization.
 */
@Serializable
data class PlacementMetadata(
    val placementConfiguration: PlacementConfigurationMetadata? = null
)
