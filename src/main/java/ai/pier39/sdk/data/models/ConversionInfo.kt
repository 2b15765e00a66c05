/*
 * Serializable conversion record: id and url are required, other fields default to empty.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ConversionInfo(
    val id: String,
    val url: String,
    val type: String = "",
    val createdAt: String = "",
    val updatedAt: String = ""
)
