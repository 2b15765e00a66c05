package ai.pier39.sdk.analytics

import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.data.api.sdkPostRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Low-level API client for sending analytics events to the backend.
 */
internal class AnalyticsAPI(
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
    private val sdkVersion: String,
    private val isTestMode: Boolean,
    private val logger: Logger?
) {
    
    /**
     * Send an analytics event to the backend.
     * 
     * @param eventType The type of event
     * @param body The JSON body data
     * @param requestId Unique request ID for tracking
     * @return true if successful, false otherwise
     */
    suspend fun sendEvent(
        eventType: AnalyticsEventType,
        body: ByteArray,
        requestId: String
    ): Boolean = withContext(Dispatchers.IO) {
        // The endpoint is joined to baseUrl with a slash, so baseUrl should not end with one.
        val url = "$baseUrl/${eventType.endpoint}"
        
        logger?.debug("Sending analytics event: ${eventType.name} to $url")
        
        val request = sdkPostRequest(url, body, sdkVersion, isTestMode, requestId)
        
        // Every failure returns false instead of throwing, so the caller decides whether to
        // requeue.
        try {
            // execute() blocks the thread, which is why the body runs on Dispatchers.IO.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    logger?.debug("Analytics event sent successfully: ${eventType.name}")
                    true
                } else {
                    logger?.warn("Analytics event failed: HTTP ${response.code}")
                    false
                }
            }
        } catch (e: IOException) {
            // Network failures log only the message; other exceptions log with their stack trace.
            logger?.warn("Analytics event network error: ${e.message}")
            false
        } catch (e: Exception) {
            logger?.error("Analytics event error", e)
            false
        }
    }
}
