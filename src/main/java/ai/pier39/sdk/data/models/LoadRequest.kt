/*
 * Serializable load request for one placement, with sdkType defaulting to android and attributes
 * optional.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LoadRequest(
    val requestId: String,
    val placementId: String,
    val sdkType: String = "android",
    val sdkVersion: String,
    val isTestMode: Boolean,
    val attributes: LoadRequestAttributes? = null,
)
