package ai.pier39.sdk.ui

import ai.pier39.sdk.R
import ai.pier39.sdk.core.Logger
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Helper for opening URLs in Custom Tabs
 * Uses Chrome Custom Tabs SDK with fallback to regular browser
 */
internal object CustomTabsHelper {

    /**
     * Open a URL in a Custom Tab (or fallback to browser)
     * @param context the context
     * @param url the URL to open
     * @param logger optional logger for debugging
     * @return true if successfully opened, false otherwise
     */
    fun openUrl(
        context: Context,
        url: String,
        logger: Logger? = null
    ): Boolean {
        // Any failure while building or launching the Custom Tab, such as a missing toolbar color
        // resource or no browser to handle it, falls through to the plain ACTION_VIEW attempt
        // below.
        return try {
            val uri = Uri.parse(url)
            
            // Try to open with Custom Tabs
            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(
                    CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(
                            context.getColor(R.color.pier39_primary)
                        )
                        .build()
                )
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                .build()
            
            customTabsIntent.launchUrl(context, uri)
            logger?.debug("Opened Custom Tab: $url")
            true
        } catch (e: Exception) {
            logger?.error("Failed to open Custom Tab: $url", e)
            
            // Fallback: try to open in browser
            return openInBrowser(context, url, logger)
        }
    }

    /**
     * Fallback: open URL in regular browser
     */
    private fun openInBrowser(
        context: Context,
        url: String,
        logger: Logger?
    ): Boolean {
        return try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
            // The caller may pass a non-Activity context, and starting an activity from one
            // without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            logger?.debug("Opened in browser: $url")
            true
        } catch (e: Exception) {
            logger?.error("Failed to open in browser: $url", e)
            // False means neither a Custom Tab nor any app for ACTION_VIEW could open the URL, for
            // example when no app handles it.
            false
        }
    }

    /**
     * Open Terms & Conditions page
     */
    fun openTerms(context: Context, logger: Logger? = null): Boolean {
        return openUrl(context, "https://offers-sdk.example/terms-and-conditions", logger)
    }

    /**
     * Open Privacy Policy page
     */
    fun openPrivacy(context: Context, logger: Logger? = null): Boolean {
        return openUrl(context, "https://offers-sdk.example/privacy-policy", logger)
    }

}
