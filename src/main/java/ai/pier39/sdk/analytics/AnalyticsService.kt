/*
 * Collects widget and offer interaction events, serializes each to JSON bytes and holds them in a
 * bounded in-memory queue that is sent one event at a time through AnalyticsAPI. Each track call
 * builds a payload, enqueues it and triggers a flush, and a coroutine loop started at construction
 * also flushes every five seconds. An atomic flag keeps at most one flush pass running at a time.
 * A failed send ends the pass and sets an exponential backoff that is shared by all events. Offer
 * impressions are deduplicated per session and offer id for three days.
 */
package ai.pier39.sdk.analytics

import ai.pier39.sdk.core.Logger
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementData
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient

/**
 * baseUrl, httpClient and sdkVersion are used only to build the AnalyticsAPI, while isTestMode
 * goes both to the API and into every payload's isTest field.
 */
internal class AnalyticsService(
    baseUrl: String,
    httpClient: OkHttpClient,
    sdkVersion: String,
    private val isTestMode: Boolean,
    private val scope: CoroutineScope,
    private val logger: Logger?
) {
    private val api: AnalyticsAPI
    private val json: Json

    // Queue and backoff management
    private val queue = ConcurrentLinkedQueue<QueuedEvent>()
    /**
     * Set to true before a flush coroutine is launched and cleared in its finally block, so a send
     * that throws does not block later flushes.
     */
    private val isFlushing = AtomicBoolean(false)
    /**
     * A single value for the whole queue, not one per event, where 0 means no failure since the
     * last success. It is only touched inside flushInternal, which the isFlushing flag keeps to
     * one pass at a time.
     */
    private var backoffMs = 0L

    // Offer impression deduplication
    private val trackedImpressions = ConcurrentHashMap<String, Long>()

    init {
        api = AnalyticsAPI(
            httpClient,
            baseUrl,
            sdkVersion,
            isTestMode,
            logger
        )

        json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        // Runs last in init so that api and json are already assigned before the loop can call
        // flush.
        startFlushLoop()
    }

    companion object {
        private const val MAX_QUEUE_SIZE = 1000
        /**
         * Doubling from here and capping at MAX_BACKOFF_MS gives retry delays of 2000, 4000, 8000,
         * 16000, 32000 and then 60000 ms, since 64000 is capped.
         */
        private const val INITIAL_BACKOFF_MS = 2000L
        private const val MAX_BACKOFF_MS = 60000L
        private const val FLUSH_INTERVAL_MS = 5000L
    }

    private fun startFlushLoop() {
        scope.launch {
            while (isActive) {
                // The delay comes before the flush, so the first timed flush runs five seconds
                // after construction, and the loop stops when the scope is cancelled.
                delay(FLUSH_INTERVAL_MS)
                flush()
            }
        }
    }

    /**
     * Track widget impression
     */
    fun trackWidgetImpression(placementData: PlacementData) {
        // The widgetId string is the only field that tells a widget impression payload apart from
        // a widget click payload.
        val payload = createWidgetPayload(placementData, "android-sdk-placement")
        enqueue(
            type = AnalyticsEventType.WIDGET_IMPRESSION,
            eventName = "widget_impression",
            requestId = placementData.requestId,
            payload = payload
        )
    }

    /**
     * Track widget click
     */
    fun trackWidgetClick(placementData: PlacementData) {
        val payload = createWidgetPayload(placementData, "android-sdk-placement-view-more-offers-button")
        enqueue(
            type = AnalyticsEventType.WIDGET_CLICK,
            eventName = "widget_click",
            requestId = placementData.requestId,
            payload = payload
        )
    }

    /**
     * Track offer impression (deduped by session + offer ID, 3 days)
     */
    fun trackOfferImpression(placementData: PlacementData, offer: OfferPayload, index: Int) {
        // For example, session "s1" and offer "o9" give the key "s1#o9". putIfAbsent is atomic, so
        // two concurrent calls with the same key enqueue only one event. The stored time is the
        // first sighting, so the three-day window starts at the first impression, not the last.
        val key = "${placementData.sessionId}#${offer.id}"

        // Clean up old entries
        cleanupImpressionTracker()

        // Check if already tracked
        if (trackedImpressions.putIfAbsent(key, System.currentTimeMillis()) != null) {
            logger?.debug("Offer impression already tracked: ${offer.id}")
            return
        }

        val payload = createOfferPayload(
            placementData,
            offer,
            "android-sdk-placement",
            index
        )

        enqueue(
            type = AnalyticsEventType.OFFER_IMPRESSION,
            eventName = "offer_impression",
            requestId = placementData.requestId,
            payload = payload
        )
    }

    /**
     * Track offer click
     */
    fun trackOfferClick(placementData: PlacementData, offer: OfferPayload, index: Int) {
        val payload = createOfferPayload(
            placementData,
            offer,
            "android-sdk-placement",
            index
        )

        enqueue(
            type = AnalyticsEventType.OFFER_CLICK,
            eventName = "offer_click",
            requestId = placementData.requestId,
            payload = payload
        )
    }

    /**
     * Track claim intent
     */
    fun trackClaimIntent(placementData: PlacementData, offer: OfferPayload, index: Int) {
        val payload = createOfferPayload(
            placementData,
            offer,
            "android-sdk-placement",
            index
        )

        enqueue(
            type = AnalyticsEventType.CLAIM_INTENT,
            eventName = "claim_intent",
            requestId = placementData.requestId,
            payload = payload
        )
    }

    // Payload builders

    private fun createWidgetPayload(data: PlacementData, widgetId: String): WidgetEventPayload {
        val session = data.sessionData
        val config = data.config

        return WidgetEventPayload(
            requestId = data.requestId,
            placementId = config.id,
            externalStoreId = config.externalStoreId,
            publisherId = config.publisherId,
            storeId = session.storeId,
            storeProvider = session.storeProvider,
            customerId = session.customerId.takeIf { it.isNotEmpty() },
            customerEmail = session.email,
            customerPhone = session.phone,
            isTest = isTestMode,
            widgetId = widgetId,
            triggeredAt = System.currentTimeMillis()
        )
    }

    private fun createOfferPayload(
        data: PlacementData,
        offer: OfferPayload,
        location: String,
        offerIndex: Int?
    ): OfferEventPayload {
        val session = data.sessionData
        val config = data.config

        return OfferEventPayload(
            requestId = data.requestId,
            sessionId = data.sessionId,
            placementId = config.id,
            externalStoreId = config.externalStoreId,
            publisherId = config.publisherId,
            storeId = session.storeId,
            storeProvider = session.storeProvider,
            offerId = offer.id,
            campaignId = offer.campaign.id,
            advertiserId = offer.advertiserId,
            creativeId = offer.creative?.id,
            customerId = session.customerId.takeIf { it.isNotEmpty() },
            customerEmail = session.email,
            customerPhone = session.phone,
            isTest = isTestMode,
            location = location,
            triggeredAt = System.currentTimeMillis(),
            offerIndex = offerIndex
        )
    }

    private fun cleanupImpressionTracker() {
        // 3*24*60*60*1000 is 259,200,000 ms, which fits in an Int before it is subtracted from the
        // Long time.
        val threeDaysAgo = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000)
        trackedImpressions.entries.removeIf { it.value < threeDaysAgo }
    }

    // Queue management

    private inline fun <reified T> enqueue(
        type: AnalyticsEventType,
        eventName: String,
        requestId: String,
        payload: T
    ) {
        try {
            // The reified T resolves the serializer for the concrete payload class. If encoding
            // fails, the error is logged and the event is dropped without being queued.
            val body = json.encodeToString(json.serializersModule.serializer<T>(), payload).toByteArray()
            enqueueInternal(type, eventName, requestId, body)
        } catch (e: Exception) {
            logger?.error("Failed to encode analytics payload $eventName: ${e.message}")
        }
    }

    /**
     * When the queue already holds MAX_QUEUE_SIZE events, items are polled from the head until
     * there is room, so the newest event is kept and the oldest is lost. Every enqueue then tries
     * an immediate flush.
     */
    private fun enqueueInternal(type: AnalyticsEventType, eventName: String, requestId: String, body: ByteArray) {
        // Enforce bounded queue
        while (queue.size >= MAX_QUEUE_SIZE) {
            val oldest = queue.poll()
            if (oldest != null) {
                logger?.debug("Queue full, removed oldest event: ${oldest.eventName}")
            }
        }

        val event = QueuedEvent(
            id = UUID.randomUUID().toString(),
            type = type,
            body = body,
            requestId = requestId,
            eventName = eventName
        )
        queue.offer(event)

        logger?.debug("Enqueued analytics event: $eventName (queue size: ${queue.size})")

        // If a pass is already running, this flush does nothing. The new event is then sent by
        // that pass's loop or by the next timed flush.
        flush()
    }

    /**
     * Flush queued events
     */
    fun flush() {
        // Only the caller that moves the flag from false to true launches a coroutine, and
        // concurrent callers return at once.
        if (isFlushing.compareAndSet(false, true)) {
            scope.launch {
                try {
                    flushInternal()
                } finally {
                    isFlushing.set(false)
                }
            }
        }
    }

    private suspend fun flushInternal() {
        // Expired events are dropped before sending, so they are never retried.
        queue.removeIf { event -> event.isExpired() }

        while (queue.isNotEmpty()) {
            // Events are sent strictly in queue order, and only the head is examined.
            val event = queue.peek() ?: break

            // Check if we should retry this event
            if (!event.shouldRetryNow()) {
                // A head that is not yet due for retry stops the whole pass, so later events wait
                // behind it.
                break
            }

            // Send event
            val success = api.sendEvent(event.type, event.body, event.requestId)

            if (success) {
                // Success: remove this event from the queue (it may no longer be the head) and
                // reset backoff
                queue.remove(event)
                // One success clears the shared backoff, so the next failure starts again at
                // INITIAL_BACKOFF_MS.
                backoffMs = 0L
                logger?.debug("Successfully sent event: ${event.eventName}")
            } else {
                // Failure: schedule retry with exponential backoff
                event.retryCount++
                backoffMs = if (backoffMs == 0L) {
                    INITIAL_BACKOFF_MS
                } else {
                    minOf(backoffMs * 2, MAX_BACKOFF_MS)
                }
                // The retry time is stamped on the head event, and the return ends the pass. For
                // example, a third failure in a row waits 8000 ms, and no other event is tried
                // until the head is due.
                event.nextRetryAt = System.currentTimeMillis() + backoffMs
                logger?.debug("Event ${event.eventName} will retry in ${backoffMs}ms (attempt ${event.retryCount})")
                return
            }
        }
    }

    /**
     * Clear tracked offer impressions
     */
    fun clearTrackedImpressions() {
        // After this, the same session and offer pair can be tracked and sent again straight away.
        trackedImpressions.clear()
    }

    /**
     * Current number of queued events
     */
    fun queueSize(): Int = queue.size
}
