/*
 * Models a serializable campaign record whose cost per acquisition is kept as raw JSON and parsed
 * into a number only when asked for.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Campaign information
 */
@Serializable
data class CampaignInfo(
    val id: String,
    val name: String = "",
    val organization: String = "",
    val status: String = "",
    val costPerAcquisition: JsonElement? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val startedAt: String? = null,
    val endedAt: String? = null
) {
    fun costPerAcquisitionAsDouble(): Double? {
        // A JSON number or a numeric string such as "12.5" gives 12.5; JSON null, non-numeric
        // text, objects, arrays or a missing value give null.
        return when (costPerAcquisition) {
            is JsonPrimitive ->
                costPerAcquisition.doubleOrNull ?: costPerAcquisition.content.toDoubleOrNull()
            else -> null
        }
    }
}
