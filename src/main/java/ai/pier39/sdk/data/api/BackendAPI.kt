/*
 * Builds the SDK's JSON POST requests and runs them for the backend API subclasses, turning every
 * outcome into a Result. A subclass encodes its request with the shared json instance and calls
 * post with a path, a request id and a deserializer. It then refines the decoded response with
 * mapCatching. post moves to the IO dispatcher, appends the path to the base URL and executes the
 * call synchronously. A non-2xx status, a timeout, another I/O error or an undecodable body
 * becomes a failure carrying a P39Exception whose code names the kind.
 */
package ai.pier39.sdk.data.api

import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.core.P39Exception
import java.io.IOException
import java.io.InterruptedIOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Body media type shared by every SDK POST. It declares UTF-8 because the bodies come from
 * String.toByteArray, which encodes UTF-8 by default.
 */
private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

/** A POST of the JSON [body] to [url] with the SDK's headers, as the publisher and events backends expect. */
internal fun sdkPostRequest(url: String, body: ByteArray, sdkVersion: String, isTestMode: Boolean, requestId: String): Request =
    Request.Builder()
        .url(url)
        .addHeader("Content-Type", "application/json")
        .addHeader("X-Pier39-SDK", "android/$sdkVersion")
        .addHeader("X-Test-Mode", isTestMode.toString())
        .addHeader("X-Request-Id", requestId)
        .post(body.toRequestBody(jsonMediaType))
        .build()

/**
 * POSTs JSON to the publisher backend and maps each failure to a [P39Exception].
 */
internal abstract class BackendAPI(
    private val httpClient: OkHttpClient,
    private val baseURL: String,
    protected val sdkVersion: String,
    protected val isTestMode: Boolean,
    private val logger: Logger?
) {
    // ignoreUnknownKeys lets responses carry fields the models lack, such as the extra key
    // BackendApiTest sends. encodeDefaults makes request bodies include properties left at their
    // default values instead of omitting them.
    protected val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Returns failures instead of throwing them, so subclasses can chain mapCatching onto the
    // Result.
    protected suspend fun <T> post(
        path: String,
        body: String,
        requestId: String,
        responseType: DeserializationStrategy<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        // baseURL must not end in a slash. For example, a base ending in /publishers with path
        // load gives .../publishers/load.
        val url = "$baseURL/$path"
        logger?.debug("POST $url")

        // The caller's requestId becomes the X-Request-Id header. PlacementAPI also puts the same
        // value in the body.
        val request = sdkPostRequest(url, body.toByteArray(), sdkVersion, isTestMode, requestId)

        val text = try {
            // execute blocks the calling thread, which is why the whole function runs in
            // Dispatchers.IO. use closes the response so its connection can return to the pool.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx body is never decoded. The failure names only the status and path,
                    // for example HTTP 500 from load.
                    return@withContext Result.failure(P39Exception.backend("HTTP ${response.code} from $path"))
                }
                // A missing body becomes an empty string. Decoding then rejects it, so it is
                // reported as a parse error.
                response.body?.string().orEmpty()
            }
        } catch (e: InterruptedIOException) {
            // This catch sits before the IOException catch because InterruptedIOException is a
            // subclass, as are read timeouts. That order makes timeouts map to TIMEOUT rather than
            // NETWORK.
            return@withContext Result.failure(P39Exception.timeout("Request to $path timed out"))
        } catch (e: IOException) {
            // Other I/O failures, such as a refused connection, keep the original exception as the
            // cause.
            return@withContext Result.failure(P39Exception.network("Network error: ${e.message}", e))
        }

        try {
            Result.success(json.decodeFromString(responseType, text))
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            Result.failure(P39Exception.parseError("Invalid response from $path", e))
        }
    }
}
