/*
 * Serializable holder for an optional order ID, customer email and phone, each defaulting to null.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoadRequestAttributes(
    val orderId: String? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null
)
