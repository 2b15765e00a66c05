/*
 * Holds a decoded offer whose optional fields default to null, empty strings or empty lists, and
 * picks single display values from loosely typed or alternative fields by fallback order.
 */
package ai.pier39.sdk.data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

@Serializable
data class OfferPayload(
    val id: String,
    val title: String,
    val description: String? = null,
    val instructions: String? = null,
    val category: String? = null,
    val bannerUrl: String? = null,
    val postPurchaseBannerUrl: String = "",
    val advertiserId: String,
    val advertiserLogo: String? = null,
    val logoUrl: String? = null,
    val status: String = "",
    val validFrom: String? = null,
    val validUntil: String? = null,
    val value: JsonElement? = null,
    val conversion: List<ConversionInfo> = emptyList(),
    val campaign: CampaignInfo,
    val discounts: List<DiscountInfo> = emptyList(),
    val creative: CreativeInfo? = null,
) {
    /**
     * Takes JSON numbers or numeric strings, so 12.5 and "12.5" both give 12.5, while objects,
     * arrays, JSON null and other text give null.
     */
    fun valueAsDouble(): Double? =
        when (val el = value) {
            is JsonPrimitive -> el.doubleOrNull ?: el.content.toDoubleOrNull()
            else -> null
        }

    /**
     * An empty postPurchaseBannerUrl counts as unset because it defaults to "" rather than null.
     */
    fun effectiveBannerUrl(): String? =
        postPurchaseBannerUrl.takeIf { it.isNotEmpty() }
            ?: bannerUrl
            ?: creative?.bannerUrl

    /**
     * Unlike the banner lookup, an empty advertiserLogo is still returned.
     */
    fun effectiveLogoUrl(): String? =
        advertiserLogo ?: logoUrl
}
