package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Store information in the payload
 */
@Serializable
data class StoreInfo(
    val id: String = "",
    val name: String = "",
    val provider: String = ""
)
