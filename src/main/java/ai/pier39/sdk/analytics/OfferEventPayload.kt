/*
 * Holds one offer event's identifiers, customer contact details, test flag, optional context and
 * trigger time as an internal serializable record.
 */
package ai.pier39.sdk.analytics

import kotlinx.serialization.Serializable

/**
 * Only location, browser and page have defaults, so they may be omitted when constructing; every
 * other property, nullable ones included, must be given.
 */
@Serializable
internal data class OfferEventPayload(
    val requestId: String,
    val sessionId: String,
    val placementId: String,
    val externalStoreId: String,

    val publisherId: String,
    val storeId: String,
    val storeProvider: String,
    val offerId: String,
    val campaignId: String,
    val advertiserId: String,
    val creativeId: String?,
    val customerId: String?,
    val customerEmail: String?,
    val customerPhone: String?,
    val isTest: Boolean,

    val location: String? = null,
    val browser: String? = null,

    val page: String? = null,

    val triggeredAt: Long,
    val offerIndex: Int?,
)
