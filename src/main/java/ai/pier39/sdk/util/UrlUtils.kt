package ai.pier39.sdk.util

import ai.pier39.sdk.Pier39
import ai.pier39.sdk.data.models.OfferPayload
import android.net.Uri

internal object UrlUtils {
    /** Characters a URL keeps as they are: its reserved ones and existing %-escapes. */
    private const val URL_ALLOWED = ":/?#[]@!$&'()*+,;=%"

    /** The offer's first non-empty conversion URL, or null when it has none. */
    fun getConversionUrl(offer: OfferPayload): String? =
        offer.conversion.firstOrNull { it.url.isNotEmpty() }?.url

    /** Escapes what a URL can't hold as it is, such as spaces and non-ASCII text. */
    fun encode(url: String): String = Uri.encode(url, URL_ALLOWED)

    fun buildViewMoreUrl(
        applicationId: String,
        sessionId: String,
        requestId: String,
        storeId: String,
        storeProvider: String
    ): String = Uri.Builder()
        .scheme("https")
        .encodedAuthority(Pier39.currentViewMoreHost())
        .appendQueryParameter("applicationId", applicationId)
        .appendQueryParameter("sessionId", sessionId)
        .appendQueryParameter("requestId", requestId)
        .appendQueryParameter("storeId", storeId)
        .appendQueryParameter("storeProvider", storeProvider)
        .build()
        .toString()
}
