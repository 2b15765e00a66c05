package ai.pier39.sdk.analytics

import kotlinx.serialization.Serializable

/**
 * Data class representing the payload for a widget analytics event.
 */
@Serializable
data class WidgetEventPayload(
    val requestId: String,
    val placementId: String,
    val externalStoreId: String,
    val publisherId: String,
    val storeId: String,
    val storeProvider: String,
    val customerId: String?,
    val customerEmail: String?,
    val customerPhone: String?,
    val isTest: Boolean,
    val widgetId: String,
    val browser: String? = null,
    val page: String? = null,
    val triggeredAt: Long
)
