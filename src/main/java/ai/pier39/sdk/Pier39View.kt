package ai.pier39.sdk

import ai.pier39.sdk.core.P39ErrorCode
import ai.pier39.sdk.core.P39Exception
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementData
import ai.pier39.sdk.ui.CustomTabsHelper
import ai.pier39.sdk.ui.OverlayDialogFragment
import ai.pier39.sdk.util.UrlUtils
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pier39 view that shows placement offers in an overlay.
 *
 * Can be used both in XML layouts and programmatically:
 *
 * XML:
 * ```xml
 * <ai.pier39.sdk.Pier39View
 *     android:id="@+id/pier39View"
 *     android:layout_width="match_parent"
 *     android:layout_height="wrap_content"
 *     app:placementId="your_placement_id" />
 * ```
 *
 * Programmatic:
 * ```kotlin
 * val view = findViewById<Pier39View>(R.id.pier39View)
 * view.showPlacement("your_placement_id")
 * ```
 */
class Pier39View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    private var xmlPlacementId: String? = null
    private val eventHandlers = ConcurrentHashMap<P39EventType, MutableList<(P39Event) -> Unit>>()
    private var viewScope: CoroutineScope? = null
    private var loadJob: Job? = null
    private var activeOverlay: WeakReference<OverlayDialogFragment>? = null

    /** Tracks the resolved [PlacementData] so that analytics callbacks can reference it. */
    internal var currentPlacementData: PlacementData? = null
    
    init {
        // Read XML attributes
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.Pier39View)
            try {
                xmlPlacementId = typedArray.getString(R.styleable.Pier39View_placementId)
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the attribute
                // throws.
                typedArray.recycle()
            }
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A SupervisorJob keeps one failed child from cancelling the scope. A fresh scope is made
        // on each attach because the old one is cancelled on detach.
        viewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        
        // Emit READY if the SDK is already initialized
        if (Pier39.isInitialized()) {
            // Fires on every attach, so a view that is re-attached emits READY again.
            emitEvent(P39Event.Ready)
        }
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After detach, viewScope is null, so showPlacement reports RENDER until the view is
        // attached again.
        loadJob?.cancel()
        viewScope?.cancel()
        viewScope = null
        activeOverlay = null
    }
    
    /**
     * Shows a placement using programmatic configuration.
     *
     * @param placementId The placement ID to fetch and render
     * @param attributes Optional custom attributes for targeting
     */
    @JvmOverloads
    fun showPlacement(placementId: String? = null, attributes: P39Attributes? = null) {
        // An explicit argument wins over the XML attribute. An empty string counts as missing.
        val effectivePlacementId = placementId ?: xmlPlacementId
        
        if (effectivePlacementId.isNullOrEmpty()) {
            emitError(P39ErrorCode.INVALID_ARGS, "Placement ID is required")
            return
        }
        
        if (!Pier39.isInitialized()) {
            emitError(P39ErrorCode.NOT_INITIALIZED, "SDK not initialized. Call Pier39.initialize() first.")
            return
        }
        
        // The order of checks gives each missing precondition its own error code: placement ID,
        // then initialization, then repository, then attachment.
        val repository = Pier39.placementRepository ?: run {
            emitError(P39ErrorCode.NOT_INITIALIZED, "SDK not properly initialized")
            return
        }
        
        val scope = viewScope ?: run {
            emitError(P39ErrorCode.RENDER, "View not attached to window")
            return
        }
        
        // Cancel any existing load job
        loadJob?.cancel()
        
        // Load placement configuration and offers in parallel
        loadJob = scope.launch {
            try {
                Pier39.logger?.debug("Loading placement: $effectivePlacementId")

                // Load placement config and offers concurrently
                val configDeferred = async(Dispatchers.IO) {
                    repository.loadPlacementConfig(effectivePlacementId, attributes)
                }
                val offersDeferred = async(Dispatchers.IO) {
                    repository.loadOffers(effectivePlacementId)
                }

                // Await placement config
                configDeferred.await().fold(
                    onSuccess = { placementData ->
                        // Only render popup placements
                        if (!placementData.isPopup) {
                            emitError(
                                P39ErrorCode.INCOMPATIBLE_MODE,
                                "Placement type '${placementData.config.placementType}' is not supported. Only 'popup' placements are supported."
                            )
                            // Cancel pending offers request since we won't need it
                            offersDeferred.cancel()
                            // Returning alone would not finish the job, because a launch stays
                            // active until its async children complete, so the offers request is
                            // cancelled first.
                            return@launch
                        }

                        // Store resolved placement for analytics callbacks
                        currentPlacementData = placementData

                        // Show the overlay before offers resolve
                        val overlay = showOverlay(placementData)

                        // Overlay could not be shown — cancel the pending offer load
                        if (overlay == null) {
                            // Same reason as above: without cancelling, the job would stay open
                            // until an unused offers request finished.
                            offersDeferred.cancel()
                            return@launch
                        }

                        // Await offers and push them into the already-visible overlay
                        val offers = offersDeferred.await().getOrElse { e ->
                            Pier39.logger?.warn("Failed to fetch offers: ${e.message}")
                            emptyList()
                        }

                        // Rebuild PlacementData with the loaded offers
                        currentPlacementData = placementData.copy(offers = offers)

                        // Dismiss overlay if no offers available
                        withContext(Dispatchers.Main) {
                            if (offers.isEmpty()) {
                                Pier39.logger?.debug("No offers available for placement: $effectivePlacementId")
                                overlay.dismissWithReason("no_offers")
                            } else {
                                overlay.setOffers(offers)
                            }
                        }
                    },
                    onFailure = { error ->
                        // Wrap exception with proper error code
                        if (error is P39Exception) {
                            emitError(error.code, error.message)
                        } else {
                            // Failures that are not P39Exception are all reported under the
                            // NETWORK code.
                            emitError(P39ErrorCode.NETWORK, error.message ?: "Unknown error")
                        }
                        // Cancel the offer load since we're aborting
                        offersDeferred.cancel()
                    }
                )
            } catch (e: Exception) {
                // A load cancelled by a newer call or by detach ends quietly.
                if (e is CancellationException) throw e
                Pier39.logger?.error("Error loading placement", e)
                emitError(P39ErrorCode.NETWORK, e.message ?: "Failed to load placement")
            }
        }
    }
    
    /**
     * Shows the overlay with the given placement data
     *
     * @return The OverlayDialogFragment if shown successfully, null otherwise
     */
    private suspend fun showOverlay(placementData: PlacementData): OverlayDialogFragment? {
        // If no FragmentActivity is found, the caller cancels the offers request.
        val activity = this.activity ?: run {
            emitError(P39ErrorCode.RENDER, "Cannot show overlay: Activity not available")
            return null
        }

        // Dismiss any existing overlay
        dismissActiveOverlay()

        // Wait for renderDelay seconds before showing the overlay
        val delaySeconds = placementData.config.renderDelayInSeconds ?: 0.0
        if (delaySeconds > 0) {
            delay((delaySeconds * 1000).toLong())
        }

        val overlay = OverlayDialogFragment.newInstance()
        overlay.setPlacementData(placementData)

        overlay.onShown = {
            emitEvent(P39Event.OfferShown)
            Pier39.analyticsService?.trackWidgetImpression(placementData)
        }

        overlay.onOfferVisible = { offerIndex: Int, offer: OfferPayload ->
            Pier39.analyticsService?.let { service ->
                val resolvedData = currentPlacementData ?: placementData
                service.trackOfferImpression(resolvedData, offer, offerIndex)
            }
        }

        overlay.onOfferClaim = { offerIndex: Int, offer: OfferPayload ->
            val resolvedData = currentPlacementData ?: placementData
            handleOfferClaim(resolvedData, offer, offerIndex)
        }

        overlay.onViewMore = {
            val resolvedData = currentPlacementData ?: placementData
            handleViewMore(resolvedData, overlay)
        }
        
        overlay.onClose = { reason: String ->
            emitEvent(P39Event.Close(reason))
            activeOverlay = null
        }
        
        overlay.onTermsClick = {
            CustomTabsHelper.openTerms(context, Pier39.logger)
        }
        
        overlay.onPrivacyClick = {
            CustomTabsHelper.openPrivacy(context, Pier39.logger)
        }
        
        try {
            overlay.show(activity.supportFragmentManager, OVERLAY_TAG)
            // Recorded only after show() returns, so a failed show leaves no stale reference.
            activeOverlay = WeakReference(overlay)
        } catch (e: Exception) {
            Pier39.logger?.error("Failed to show overlay", e)
            emitError(P39ErrorCode.RENDER, "Failed to show overlay: ${e.message}")
            return null
        }
        
        return overlay
    }
    
    private fun handleOfferClaim(placementData: PlacementData, offer: OfferPayload, index: Int) {
        val url = UrlUtils.getConversionUrl(offer)
        // Without a URL, no analytics are tracked and no Click event is emitted.
        if (url == null) {
            Pier39.logger?.warn("No conversion URL for offer: ${offer.id}")
            emitError(P39ErrorCode.CLICK_FAIL, "No conversion URL available")
            return
        }
        
        // Track analytics
        Pier39.analyticsService?.trackOfferClick(placementData, offer, index)
        // Both click and claim intent are tracked before the URL is opened, so they are recorded
        // even if opening fails.
        Pier39.analyticsService?.trackClaimIntent(placementData, offer, index)
        
        // Emit click event
        emitEvent(P39Event.Click(url))
        
        // Open in Chrome Custom Tabs
        val opened = CustomTabsHelper.openUrl(context, url, Pier39.logger)
        // The Click event has already gone out at this point, so a failure here follows it with a
        // CLICK_FAIL error.
        if (!opened) {
            emitError(P39ErrorCode.CLICK_FAIL, "Failed to open offer URL")
        }
    }
    
    private fun handleViewMore(placementData: PlacementData, overlay: OverlayDialogFragment) {
        // Track analytics
        Pier39.analyticsService?.trackWidgetClick(placementData)
        
        val url = overlay.getViewMoreUrl()
        val opened = CustomTabsHelper.openUrl(context, url, Pier39.logger)
        if (!opened) {
            emitError(P39ErrorCode.CLICK_FAIL, "Failed to open View More")
        }
    }
    
    /**
     * Removes the currently displayed placement overlay. If no placement is
     * currently shown this call is a no-op.
     */
    fun removePlacement() {
        dismissActiveOverlay()
    }
    
    private fun dismissActiveOverlay() {
        activeOverlay?.get()?.let { overlay ->
            if (overlay.isAdded) {
                // Only overlays still added are dismissed. The reference is cleared either way.
                overlay.dismissWithReason("manual")
            }
        }
        activeOverlay = null
    }
    
    // Event emitter API
    
    /**
     * Registers an event handler for the specified event type.
     * 
     * @param eventType The event type to listen for
     * @param handler The handler to call when the event occurs
     */
    fun on(eventType: P39EventType, handler: (P39Event) -> Unit) {
        // The same handler can be added more than once and is then called once per registration;
        // off removes a single occurrence.
        // Copy-on-write lets a handler call on or off while an event is being delivered.
        eventHandlers.getOrPut(eventType) { CopyOnWriteArrayList() }.add(handler)
        
        // Emit READY if registering for ready event and already initialized
        if (eventType == P39EventType.READY && Pier39.isInitialized()) {
            // Replays READY to this new handler alone, since the attach-time READY may have fired
            // before it was registered.
            handler(P39Event.Ready)
        }
    }
    
    /**
     * Unregisters an event handler for the specified event type.
     * 
     * @param eventType The event type
     * @param handler The handler to remove
     */
    fun off(eventType: P39EventType, handler: (P39Event) -> Unit) {
        eventHandlers[eventType]?.remove(handler)
    }
    
    /**
     * Removes all handlers for the specified event type.
     * 
     * @param eventType The event type to clear
     */
    fun offAll(eventType: P39EventType) {
        eventHandlers.remove(eventType)
    }
    
    private fun emitEvent(event: P39Event) {
        // Emit to view-specific handlers
        eventHandlers[event.type()]?.forEach { handler ->
            try {
                // A throwing handler is logged so the remaining handlers and the global bus still
                // receive the event.
                handler(event)
            } catch (e: Exception) {
                Pier39.logger?.error("Error in event handler", e)
            }
        }
        
        // Also emit to global event bus
        Pier39.eventBus?.emit(event)
    }
    
    private fun emitError(code: String, message: String) {
        Pier39.logger?.error("$code: $message")
        emitEvent(P39Event.Error(code, message))
    }
    
    /** Obtains the [FragmentActivity] this view is attached to by walking up the
     *  context chain. */
    private val activity: FragmentActivity?
        get() {
            var ctx = context
            // Walks through wrappers such as theme wrappers to reach the hosting activity. It
            // returns null for a non-activity context such as the application context.
            while (ctx is ContextWrapper) {
                if (ctx is FragmentActivity) return ctx
                ctx = ctx.baseContext
            }
            return null
        }
    
    companion object {
        private const val OVERLAY_TAG = "pier39_overlay"
    }
}
