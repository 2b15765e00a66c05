/*
 * Serializable offers reply: a success flag, with optional offer payloads, message and errors.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * Null defaults let replies that omit these fields still decode.
 */
@Serializable
internal data class OffersResponse(
    val success: Boolean,
    val data: List<OfferPayload>? = null,
    val message: String? = null,
    val errors: List<String>? = null
)
