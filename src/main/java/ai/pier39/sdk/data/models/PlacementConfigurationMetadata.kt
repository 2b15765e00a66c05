/*
 * Holds a placement's header, footer-logo and view-more-button settings; every property has a
 * default, so serialized input may omit any key.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PlacementConfigurationMetadata(
  val id: String = "",
  val showViewMoreOffersButton: Boolean = true,
  val footerPier39BrandLogoUrl: String? = null,
  val headerTitle: String? = null,
  val headerSubtitle: String? = null,
  val headerImageUrl: String? = null
)
