/*
 * Serializable creative record with both fields optional, bannerUrl defaulting to null.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CreativeInfo(
    val id: String = "",
    val bannerUrl: String? = null
)
