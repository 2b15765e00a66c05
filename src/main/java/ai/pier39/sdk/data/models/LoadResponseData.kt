package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

/**
 * LoadResponseData represents the complete load response from backend
 * Includes placement config, session data, and metadata
 */
@Serializable
data class LoadResponseData(
    val placement: PlacementConfig,
    val sessionId: String,
    val session: SessionData,
    val metadata: PlacementMetadata? = null
)
