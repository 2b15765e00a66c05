package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Session the backend opened for a load; absent keys decode as empty strings or null.
 */
@Serializable
data class SessionData(
    val storeId: String = "",
    val storeProvider: String = "",
    val customerId: String = "",
    val email: String? = null,
    val phone: String? = null
)
