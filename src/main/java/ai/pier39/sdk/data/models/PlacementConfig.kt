/*
 * Holds one placement's settings as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Only id and placementType have no default, so decoding fails when either is missing; any other
 * missing field becomes an empty string or null.
 */
@Serializable
data class PlacementConfig(
    val id: String,
    val name: String = "",
    val placementType: String,
    val sdkType: String = "",
    val targetElementId: String? = null,
    val publisherId: String = "",
    val externalStoreId: String = "",
    val store: StoreInfo? = null,
    val renderDelayInSeconds: Double? = null,
    val creativeImageUrl: String? = null,
    val viewMoreOffersSplash: String? = null,
    val pier39OrgLogo: String? = null,
    val headerIcon: String? = null
)
