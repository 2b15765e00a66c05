/*
 * Bundles one placement's config, session, request id and offers with optional display metadata.
 */
package ai.pier39.sdk.data.models

data class PlacementData(
  val config: PlacementConfig,
  val sessionId: String,
  val sessionData: SessionData,
  val requestId: String,
  val offers: List<OfferPayload>,
  val placementConfiguration: PlacementConfigurationMetadata? = null
) {
    /**
     * Case-insensitive, so "Popup" or "POPUP" also count as popup.
     */
    val isPopup: Boolean
        get() = config.placementType.equals("popup", ignoreCase = true)
}
