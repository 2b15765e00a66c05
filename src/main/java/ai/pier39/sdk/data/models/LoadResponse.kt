/*
 * Serializable result where success must be present when decoding, while message, keyed errors and
 * data fall back to null.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoadResponse(
    val success: Boolean,
    val message: String? = null,
    val errors: Map<String, String>? = null,
    val data: LoadResponseData? = null
)
