/*
 * Holds the SDK's single global state: initialize runs once and builds a coroutine scope, an HTTP
 * client and an event bus, then ensureCoreServices wires the placement repository and analytics
 * service onto them. ensureCoreServices does nothing until initialize has created the HTTP client.
 * Setting environmentOverride after initialization rebuilds those services against the new URLs.
 * reset clears every field and cancels the scope so initialize can run again.
 */
package ai.pier39.sdk

import ai.pier39.sdk.analytics.AnalyticsService
import ai.pier39.sdk.cache.MemoryCache
import ai.pier39.sdk.core.EventBus
import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.data.PlacementRepository
import ai.pier39.sdk.data.api.OffersAPI
import ai.pier39.sdk.data.api.PlacementAPI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient

@Suppress("unused")
object Pier39 {
    private const val DEFAULT_PUBLISHER_BASE_URL = "https://sdk-host.example/publishers"
    private const val DEFAULT_EVENTS_BASE_URL = "https://sdk-host.example/analytics/post-data"
    private const val DEFAULT_VIEW_MORE_HOST = "viewer-host.example"

    /**
     * getAndSet on this flag lets only the first initialize call proceed, even under concurrent
     * calls, until reset clears it.
     */
    private val initialized = AtomicBoolean(false)

    @Volatile internal var config: P39Config = P39Config()
        private set
    @Volatile internal var logger: Logger? = null
        private set
    @Volatile internal var eventBus: EventBus? = null
        private set
    @Volatile internal var placementRepository: PlacementRepository? = null
        private set
    @Volatile internal var analyticsService: AnalyticsService? = null
        private set
    @Volatile internal var httpClient: OkHttpClient? = null
        private set
    @Volatile internal var sdkScope: CoroutineScope? = null
        private set
    /**
     * Before initialization the value is only stored, and initialize's own ensureCoreServices call
     * picks it up.
     */
    @Volatile internal var environmentOverride: EnvironmentOverride? = null
        set(value) {
            field = value
            if (initialized.get()) {
                // Rebuild services with updated environment
                ensureCoreServices()
            }
        }

    internal data class EnvironmentOverride(
        val publisherBaseUrl: String,
        val eventsBaseUrl: String,
        val viewMoreHost: String
    )

    /**
     * Each URL getter falls back to its default when no override is set, so these three agree on
     * which environment is active.
     */
    internal fun currentPublisherBaseUrl(): String =
        environmentOverride?.publisherBaseUrl ?: DEFAULT_PUBLISHER_BASE_URL

    internal fun currentEventsBaseUrl(): String =
        environmentOverride?.eventsBaseUrl ?: DEFAULT_EVENTS_BASE_URL

    internal fun currentViewMoreHost(): String =
        environmentOverride?.viewMoreHost ?: DEFAULT_VIEW_MORE_HOST

    @JvmStatic
    @JvmOverloads
    fun initialize(config: P39Config = P39Config()) {
        // A second call returns here, so its config is ignored and the first call's logger and
        // settings stay in place.
        if (initialized.getAndSet(true)) {
            logger?.debug("SDK already initialized, ignoring duplicate call")
            return
        }

        // This must be assigned before ensureCoreServices, which reads config.isTestMode for every
        // service it builds.
        this.config = config
        this.logger = Logger(config.debug)

        logger?.debug("Initializing Pier39 SDK v${BuildConfig.SDK_VERSION}")
        logger?.debug("Config: isTestMode=${config.isTestMode}, debug=${config.debug}")

        // Create SDK-scoped coroutine scope
        sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // Build OkHttp client
        httpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // Initialize event bus
        eventBus = EventBus()

        // Initialize core services
        ensureCoreServices()

        logger?.debug("SDK initialization complete")
        // Ready is emitted only after the core services exist, so handlers reacting to it can use
        // them.
        eventBus?.emit(P39Event.Ready)
    }

    internal fun ensureCoreServices() {
        // A null client means initialize has not run or reset has cleared it, and nothing is
        // built.
        val client = httpClient ?: return

        // Each call creates a fresh cache with a 300,000 ms (five minute) TTL, so rebuilding after
        // an override discards cached entries.
        val cache = MemoryCache<String, Any>(ttlMillis = 300_000)

        val placementAPI = PlacementAPI(
            httpClient = client,
            baseURL = currentPublisherBaseUrl(),
            sdkVersion = BuildConfig.SDK_VERSION,
            isTestMode = config.isTestMode,
            logger = logger
        )

        val offersAPI = OffersAPI(
            httpClient = client,
            baseURL = currentPublisherBaseUrl(),
            sdkVersion = BuildConfig.SDK_VERSION,
            isTestMode = config.isTestMode,
            logger = logger
        )

        placementRepository = PlacementRepository(
            placementAPI = placementAPI,
            offersAPI = offersAPI,
            cache = cache,
            isTestMode = config.isTestMode,
            logger = logger
        )

        // The non-null assertion holds because initialize assigns sdkScope before httpClient, and
        // reset clears both.
        analyticsService = AnalyticsService(
            baseUrl = currentEventsBaseUrl(),
            httpClient = client,
            sdkVersion = BuildConfig.SDK_VERSION,
            isTestMode = config.isTestMode,
            scope = sdkScope!!,
            logger = logger
        )

        logger?.debug("Core services initialized with publisherUrl=${currentPublisherBaseUrl()}, eventsUrl=${currentEventsBaseUrl()}")
    }

    @JvmStatic
    fun capabilities(): Capabilities = Capabilities.current()

    @JvmStatic
    fun isInitialized(): Boolean = initialized.get()

    @JvmStatic
    fun on(handler: (P39Event) -> Unit) {
        // Before initialization eventBus is null, so the handler is not stored and will not
        // receive later events.
        eventBus?.addHandler(handler)
        // Ready is replayed to this handler alone, so a handler added after initialization still
        // receives it and earlier handlers get no duplicate.
        if (initialized.get() && eventBus != null) {
            handler(P39Event.Ready)
        }
    }

    @JvmStatic
    fun off(handler: (P39Event) -> Unit) {
        // Does nothing when no event bus exists.
        eventBus?.removeHandler(handler)
    }

    internal fun reset() {
        initialized.set(false)
        config = P39Config()
        logger = null
        eventBus = null
        placementRepository = null
        analyticsService = null
        httpClient = null
        // Cancelling the scope stops coroutines launched on it, such as analytics work, before the
        // reference is dropped.
        sdkScope?.cancel()
        sdkScope = null
        // This runs after the flag is cleared, so the setter only stores null and does not rebuild
        // services.
        environmentOverride = null
    }
}
