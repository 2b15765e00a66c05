/*
 * Serializable model with one optional id, which decodes as null when the field is absent.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscountInfo(
    val id: String? = null,
)
