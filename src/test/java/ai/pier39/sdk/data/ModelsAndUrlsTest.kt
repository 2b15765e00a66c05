/*
 * Checks model decoding defaults, OfferPayload's number, banner and logo helpers,
 * PlacementData.isPopup and the UrlUtils functions. Robolectric runs the class so android.net.Uri
 * has a working implementation. Offers are built from JSON with only the required keys plus the
 * fields each case adds. The view-more case needs Pier39's environment override, so it resets the
 * singleton before and after.
 */
package ai.pier39.sdk.data

import ai.pier39.sdk.Pier39
import ai.pier39.sdk.data.models.ConversionInfo
import ai.pier39.sdk.data.models.LoadResponse
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementConfig
import ai.pier39.sdk.data.models.PlacementData
import ai.pier39.sdk.data.models.SessionData
import ai.pier39.sdk.util.UrlUtils
import android.net.Uri
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsAndUrlsTest {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * fields must start with a comma. It is spliced after the required id, title, advertiserId and
     * campaign keys.
     */
    private fun offer(fields: String) = json.decodeFromString(
        OfferPayload.serializer(), """{"id":"o1","title":"T","advertiserId":"a1","campaign":{"id":"c1"}$fields}"""
    )

    @Test
    fun `payloads decode with their defaults`() {
        // The unknown key is skipped. Missing keys take defaults: an empty publisherId, session
        // fields beyond storeId, and showViewMoreOffersButton true for an empty
        // placementConfiguration.
        val response = json.decodeFromString(LoadResponse.serializer(), """{
            "success":true,"unknown":[1],
            "data":{"placement":{"id":"p1","placementType":"POPUP"},"sessionId":"s1","session":{"storeId":"st"},
                    "metadata":{"placementConfiguration":{}}}}""")
        val data = response.data!!
        assertEquals("", data.placement.publisherId)
        assertEquals(SessionData(storeId = "st"), data.session)
        assertTrue(data.metadata!!.placementConfiguration!!.showViewMoreOffersButton)
        val offer = offer("")
        assertEquals("" to emptyList<Any>(), offer.status to offer.conversion)
        assertEquals("", offer.campaign.name)
        // An empty object fails to decode because required keys are missing.
        assertTrue(runCatching { json.decodeFromString(LoadResponse.serializer(), "{}") }.exceptionOrNull() is SerializationException)
    }

    @Test
    fun `value, cost, banner, logo and popup helpers give the documented results`() {
        // value decodes from a numeric string or a number. An object or non-numeric text gives
        // null.
        assertEquals(20.0, offer(""","value":"20"""").valueAsDouble())
        assertEquals(15.5, offer(""","value":15.5""").valueAsDouble())
        assertNull(offer(""","value":{"amount":1}""").valueAsDouble())
        assertNull(offer(""","value":"free"""").valueAsDouble())
        // costPerAcquisition parses a JSON string the same way, and when absent gives null.
        assertEquals(12.5, offer("").campaign.copy(costPerAcquisition = Json.parseToJsonElement("\"12.5\"")).costPerAcquisitionAsDouble())
        assertNull(offer("").campaign.costPerAcquisitionAsDouble())

        // Banner precedence is postPurchaseBannerUrl, then bannerUrl, then creative.bannerUrl,
        // else null.
        assertEquals("creative", offer(""","creative":{"bannerUrl":"creative"}""").effectiveBannerUrl())
        assertEquals("banner", offer(""","bannerUrl":"banner","creative":{"bannerUrl":"creative"}""").effectiveBannerUrl())
        assertEquals("post", offer(""","postPurchaseBannerUrl":"post","bannerUrl":"banner"""").effectiveBannerUrl())
        assertNull(offer("").effectiveBannerUrl())
        // advertiserLogo wins over logoUrl.
        assertEquals("logo", offer(""","logoUrl":"logo"""").effectiveLogoUrl())
        assertEquals("adv", offer(""","advertiserLogo":"adv","logoUrl":"logo"""").effectiveLogoUrl())

        // isPopup ignores case: Popup counts, inline does not.
        val data = PlacementData(PlacementConfig(id = "p", placementType = "Popup"), "s", SessionData(), "r", emptyList())
        assertTrue(data.isPopup)
        assertFalse(data.copy(config = data.config.copy(placementType = "inline")).isPopup)
    }

    @Test
    fun `conversion URL is the first non-empty one`() {
        // Empty URLs are skipped, and a list of only empty URLs gives null.
        val offer = offer("").copy(conversion = listOf(ConversionInfo("c0", ""), ConversionInfo("c1", "https://a.example")))
        assertEquals("https://a.example", UrlUtils.getConversionUrl(offer))
        assertNull(UrlUtils.getConversionUrl(offer.copy(conversion = listOf(ConversionInfo("c0", "")))))
    }

    @Test
    fun `encode escapes spaces and non-ASCII and keeps reserved characters and escapes`() {
        // A space becomes %20 and ü becomes its UTF-8 bytes. The reserved characters and the
        // existing %20 stay as they are.
        assertEquals(
            "https://cdn.example/a%20b/%C3%BC.png?x=1&y=a,b%20c#top",
            UrlUtils.encode("https://cdn.example/a b/ü.png?x=1&y=a,b%20c#top")
        )
    }

    @Test
    fun `view-more URL carries its values as encoded query parameters on the view-more host`() {
        // buildViewMoreUrl reads its host from Pier39, so the override is set here and the
        // singleton is reset afterwards.
        Pier39.reset()
        Pier39.environmentOverride = Pier39.EnvironmentOverride("http://p", "http://e", "more.example")
        // Values containing a space, & and = come back intact through getQueryParameter, which
        // shows they were encoded.
        val url = Uri.parse(UrlUtils.buildViewMoreUrl("app 1", "s&1", "r1", "st=1", "shopify"))
        assertEquals("https", url.scheme)
        assertEquals("more.example", url.host)
        assertEquals(listOf("app 1", "s&1", "r1", "st=1", "shopify"),
            listOf("applicationId", "sessionId", "requestId", "storeId", "storeProvider").map { url.getQueryParameter(it) })
        Pier39.reset()
    }
}
