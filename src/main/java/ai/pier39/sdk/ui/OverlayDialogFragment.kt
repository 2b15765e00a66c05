package ai.pier39.sdk.ui

import ai.pier39.sdk.Pier39
import ai.pier39.sdk.R
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementData
import ai.pier39.sdk.util.UrlUtils
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.button.MaterialButton

/**
 * Dialog fragment for displaying the offer overlay
 */
class OverlayDialogFragment : DialogFragment() {

    // Callbacks
    var onShown: (() -> Unit)? = null
    var onOfferVisible: ((Int, OfferPayload) -> Unit)? = null  // (position, offer)
    var onOfferClaim: ((Int, OfferPayload) -> Unit)? = null    // (position, offer)
    var onViewMore: (() -> Unit)? = null
    var onClose: ((String) -> Unit)? = null
    
    // Data
    /**
     * Placement data containing offers, config and session data.
     */
    private var placementData: PlacementData? = null
    
    // Pending offers for deferred loading (when offers come after show())
    private var pendingOffers: List<OfferPayload>? = null
    
    /**
     * Timestamp when loading state started. Used to ensure minimum 400ms duration
     * for better visual smoothness - prevents jarring flash if data loads quickly.
     */
    private var loadingStartTime: Long = 0L
    
    companion object {
        private const val FALLBACK_POWERED_BY_LOGO_URL = "https://cdn.vendor.example/landing-page-assets/brand-logo.png"
        
        /** Minimum duration to show loading state for smooth visual transition */
        private const val LOADING_STATE_MIN_DURATION_MS = 400L
        
        fun newInstance(): OverlayDialogFragment {
            return OverlayDialogFragment()
        }
    }
    
    // Views
    private var rootContainer: View? = null
    private var dialogCard: CardView? = null
    private var headerIcon: ImageView? = null
    private var headerTitle: TextView? = null
    private var headerSubtitle: TextView? = null
    private var closeButton: ImageButton? = null
    private var offersPager: ViewPager2? = null
    private var ctaButton: MaterialButton? = null
    private var termsLink: TextView? = null
    private var privacyLink: TextView? = null
    
    // Loading state container
    private var loadingStateContainer: View? = null
    
    // Navigation arrows
    private var prevButton: ImageButton? = null
    private var nextButton: ImageButton? = null
    
    // Footer link callbacks and powered by logo
    var onTermsClick: (() -> Unit)? = null
    var onPrivacyClick: (() -> Unit)? = null
    private var poweredByLogo: ImageView? = null
    
    private var adapter: OffersPagerAdapter? = null
    private var currentPosition: Int = 0
    
    /**
     * Main handler for UI updates, persists across view lifecycle.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, which is why it
        // runs in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.Pier39_OverlayDialog)
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {
            // Make dialog background transparent
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Window features must be requested before the dialog's content is set. onCreateDialog
            // runs before the view is attached.
            requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pier39_overlay_dialog, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Find views
        rootContainer = view.findViewById(R.id.rootContainer)
        dialogCard = view.findViewById(R.id.dialogCard)
        headerIcon = view.findViewById(R.id.headerIcon)
        headerTitle = view.findViewById(R.id.headerTitle)
        headerSubtitle = view.findViewById(R.id.headerSubtitle)
        closeButton = view.findViewById(R.id.closeButton)
        offersPager = view.findViewById(R.id.offersPager)
        ctaButton = view.findViewById(R.id.ctaButton)
        termsLink = view.findViewById(R.id.termsLink)
        privacyLink = view.findViewById(R.id.privacyLink)
        loadingStateContainer = view.findViewById(R.id.loadingStateContainer)
        prevButton = view.findViewById(R.id.prevButton)
        nextButton = view.findViewById(R.id.nextButton)
        poweredByLogo = view.findViewById(R.id.poweredByLogo)
        
        // Set up clicks
        setupClickListeners()
        
        // Set header content
        updateHeader()
        
        // Show loading state immediately while waiting for offers
        // Track when loading started for minimum duration
        showLoadingState()
        // This must be set before the pending offers below are applied, because
        // transitionToOffersWithMinDelay measures the elapsed time from it.
        loadingStartTime = SystemClock.elapsedRealtime()
        
        // If offers were set before view was created, apply them now with minimum loading delay
        pendingOffers?.let { offers ->
            pendingOffers = null
            // pendingOffers is cleared before use, so a later view re-creation does not apply the
            // same list a second time.
            transitionToOffersWithMinDelay(offers)
        }
        
        // Animate in
        animateIn()
        
        // Notify shown
        onShown?.invoke()
    }
    
    private fun setupClickListeners() {
        // Click outside dialog card to dismiss
        rootContainer?.setOnClickListener {
            dismissWithReason("backdrop")
        }
        
        // Prevent clicks on dialog card from propagating to rootContainer
        dialogCard?.setOnClickListener { /* no-op to consume click */ }
        
        closeButton?.setOnClickListener {
            dismissWithReason("close_button")
        }
        
        ctaButton?.setOnClickListener {
            // A missing pager is treated as position 0.
            val position = offersPager?.currentItem ?: 0
            val offer = adapter?.getOfferAt(position)
            
            // The "View more" check comes first, so that position always goes to onViewMore
            // whatever getOfferAt returns for it.
            if (adapter?.isViewMorePosition(position) == true) {
                // CTA for "View more" card
                onViewMore?.invoke()
            } else if (offer != null) {
                onOfferClaim?.invoke(position, offer)
            }
        }
        
        // Navigation arrows
        prevButton?.setOnClickListener {
            val currentPos = offersPager?.currentItem ?: 0
            // Position 0 is the first page, so back does nothing there.
            if (currentPos > 0) {
                offersPager?.setCurrentItem(currentPos - 1, true)
            }
        }
        
        nextButton?.setOnClickListener {
            val currentPos = offersPager?.currentItem ?: 0
            val totalItems = adapter?.itemCount ?: 0
            // With no adapter, totalItems is 0 and 0 < -1 is false, so the button does nothing.
            if (currentPos < totalItems - 1) {
                offersPager?.setCurrentItem(currentPos + 1, true)
            }
        }
        
        // Footer links
        termsLink?.setOnClickListener {
            onTermsClick?.invoke()
        }
        
        privacyLink?.setOnClickListener {
            onPrivacyClick?.invoke()
        }
    }
    
    /**
     * Show the loading state while waiting for offers.
     * This is shown immediately when the dialog is created.
     */
    private fun showLoadingState() {
        loadingStateContainer?.visibility = View.VISIBLE
        offersPager?.visibility = View.GONE
        prevButton?.visibility = View.GONE
        nextButton?.visibility = View.GONE
    }
    
    /**
     * Switch from loading state to offers state.
     * Called when offers are received.
     */
    private fun showOffersState() {
        loadingStateContainer?.visibility = View.GONE
        offersPager?.visibility = View.VISIBLE
        
        // Setup pager with any loaded offers
        setupPager()
    }
    
    /**
     * Transition to offers state, respecting minimum loading duration for visual smoothness.
     * If the loading state has been visible for less than the minimum duration,
     * delays the transition to prevent jarring flash effect.
     */
    private fun transitionToOffersWithMinDelay(offers: List<OfferPayload>) {
        // Check if fragment is still added
        if (!isAdded) {
            return
        }
        
        // Update placementData with offers first
        placementData = placementData?.copy(offers = offers)
        
        // Both times come from elapsedRealtime, so device clock changes cannot skew the delay.
        // Example: offers arriving 150 ms after loading began give 400 - 150 = 250 ms of extra
        // waiting, while arriving at 520 ms gives -120, so the offers show at once.
        val elapsedTime = SystemClock.elapsedRealtime() - loadingStartTime
        val remainingDelay = LOADING_STATE_MIN_DURATION_MS - elapsedTime
        
        if (remainingDelay > 0) {
            // Still need to wait for minimum duration
            mainHandler.postDelayed({
                // The delayed task can run after the fragment is detached. It re-checks isAdded so
                // it never touches views that are gone. onDestroyView also removes pending tasks
                // from mainHandler.
                if (isAdded) {
                    showOffersState()
                }
            }, remainingDelay)
        } else {
            // Minimum duration already elapsed, transition immediately
            showOffersState()
        }
    }
    
    private fun setupPager() {
        val data = placementData ?: return
        val offers = data.offers
        val placementConfig = data.placementConfiguration
        
        // With no offers, no adapter is set. The loading view is already hidden and the arrows
        // stay hidden from showLoadingState.
        if (offers.isEmpty()) {
            // Nothing to page through with an empty list
            return
        }
        
        adapter = OffersPagerAdapter(
            offers = offers,
            showViewMore = placementConfig?.showViewMoreOffersButton ?: true,
            viewMoreSplashUrl = data.config.viewMoreOffersSplash,
            onOfferVisible = { position, offer ->
                this.onOfferVisible?.invoke(position, offer)
            },
            onViewMoreVisible = {}
        )
        
        offersPager?.adapter = adapter
        offersPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
                updateCtaButton(position)
                updateNavigationButtons(position)
                adapter?.onItemVisible(position)
            }
        })
        
        // Initial state
        updateCtaButton(0)
        updateNavigationButtons(0)
        adapter?.onItemVisible(0)
    }
    
    private fun updateCtaButton(position: Int) {
        val isViewMore = adapter?.isViewMorePosition(position) ?: false
        // Without a context, neither the text nor the tint is updated.
        val ctx = context ?: return
        
        if (isViewMore) {
            ctaButton?.text = getString(R.string.pier39_view_more)
            ctaButton?.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.pier39_cta_view_more)
            )
        } else {
            ctaButton?.text = getString(R.string.pier39_claim_offer)
            ctaButton?.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(ctx, R.color.pier39_cta_claim)
            )
        }
    }
    
    private fun updateNavigationButtons(position: Int) {
        val totalItems = adapter?.itemCount ?: 0
        
        // With zero or one page there is nowhere to move, so both arrows stay hidden.
        if (totalItems <= 1) {
            // Hide navigation when at most one item
            prevButton?.visibility = View.GONE
            nextButton?.visibility = View.GONE
        } else {
            // Show/hide prev button based on position
            prevButton?.visibility = if (position > 0) View.VISIBLE else View.GONE
            
            // Show/hide next button based on position
            nextButton?.visibility = if (position < totalItems - 1) View.VISIBLE else View.GONE
        }
    }
    
    private fun animateIn() {
        dialogCard?.let { card ->
            card.alpha = 0f
            card.scaleX = 0.98f
            card.scaleY = 0.98f
            
            val fadeIn = ObjectAnimator.ofFloat(card, "alpha", 0f, 1f)
            val scaleX = ObjectAnimator.ofFloat(card, "scaleX", 0.98f, 1f)
            val scaleY = ObjectAnimator.ofFloat(card, "scaleY", 0.98f, 1f)
            
            AnimatorSet().apply {
                playTogether(fadeIn, scaleX, scaleY)
                duration = 300
                interpolator = DecelerateInterpolator()
                start()
            }
        }
    }
    
    /**
     * Set the placement data with extended configuration.
     */
    fun setPlacementData(data: PlacementData) {
        placementData = data
        // Update header if view is already created
        if (view != null) {
            // Before the view exists, onViewCreated calls updateHeader itself.
            updateHeader()
        }
    }
    
    fun setOffers(offers: List<OfferPayload>) {
        // If view is not yet created, store offers for later when view is ready
        if (view == null) {
            // Before onViewCreated there are no views to update, so the list waits here and
            // onViewCreated applies it.
            pendingOffers = offers
            return
        }
        
        // This ensures loading state shows for at least LOADING_STATE_MIN_DURATION_MS
        transitionToOffersWithMinDelay(offers)
    }
    
    private fun updateHeader() {
        val data = placementData ?: return
        val config = data.config
        val placementConfig = data.placementConfiguration
        
        // Header icon with dynamic URL support
        val headerImageUrl = placementConfig?.headerImageUrl.nonEmptyValue() ?: config.headerIcon
        if (headerImageUrl != null) {
            headerIcon?.let { imageView ->
                val request = ImageRequest.Builder(imageView.context)
                    .data(UrlUtils.encode(headerImageUrl))
                    .target(imageView)
                    .crossfade(true)
                    .placeholder(R.drawable.pier39_header_icon_fallback)
                    .error(R.drawable.pier39_header_icon_fallback)
                    .build()
                Coil.imageLoader(imageView.context).enqueue(request)
            }
        } else {
            // Use fallback icon
            headerIcon?.setImageResource(R.drawable.pier39_header_icon_fallback)
        }
        
        // Dynamic header text
        val headerTitleText = placementConfig?.headerTitle.nonEmptyValue()
        val headerSubtitleText = placementConfig?.headerSubtitle.nonEmptyValue()
        
        // An empty or missing configured title or subtitle falls back to the string resources.
        headerTitle?.text = headerTitleText ?: getString(R.string.pier39_header_title)
        headerSubtitle?.text = headerSubtitleText ?: getString(R.string.pier39_header_subtitle)
        
        // Powered by logo (brand logo with dynamic URL support)
        val brandLogoUrl = placementConfig?.footerPier39BrandLogoUrl.nonEmptyValue() ?: config.pier39OrgLogo
        loadPoweredByLogo(brandLogoUrl)
    }
    
    /**
     * Load the powered by logo with fallback to default logo.
     */
    private fun loadPoweredByLogo(logoUrl: String?) {
        // A null URL goes straight to the fallback logo. In that case an error hides the logo
        // instead of retrying.
        val targetUrl = logoUrl ?: FALLBACK_POWERED_BY_LOGO_URL
        
        poweredByLogo?.let { imageView ->
            val request = ImageRequest.Builder(imageView.context)
                .data(UrlUtils.encode(targetUrl))
                .target(imageView)
                .crossfade(true)
                .listener(
                    onError = { _, _ ->
                        // If the configured logo URL failed, try fallback
                        if (logoUrl != null) {
                            // The retry only happens when a configured URL was tried first. This
                            // keeps the fallback from being loaded again after it has already
                            // failed.
                            loadPoweredByLogoFallback()
                        } else {
                            poweredByLogo?.visibility = View.GONE
                        }
                    },
                    onSuccess = { _, _ ->
                        poweredByLogo?.visibility = View.VISIBLE
                    }
                )
                .build()
            Coil.imageLoader(imageView.context).enqueue(request)
        }
    }
    
    /** Extension function to return null if string is empty, for cleaner null-coalescing */
    private fun String?.nonEmptyValue(): String? = if (this.isNullOrEmpty()) null else this
    
    /**
     * Load the fallback powered by logo.
     */
    private fun loadPoweredByLogoFallback() {
        // This is the last attempt. If it fails, the logo view is hidden.
        poweredByLogo?.let { imageView ->
            val request = ImageRequest.Builder(imageView.context)
                .data(UrlUtils.encode(FALLBACK_POWERED_BY_LOGO_URL))
                .target(imageView)
                .crossfade(true)
                .listener(
                    onError = { _, _ ->
                        poweredByLogo?.visibility = View.GONE
                    },
                    onSuccess = { _, _ ->
                        poweredByLogo?.visibility = View.VISIBLE
                    }
                )
                .build()
            Coil.imageLoader(imageView.context).enqueue(request)
        }
    }
    
    fun dismissWithReason(reason: String) {
        // The reason is reported before dismissing, while the callback can still see the fragment.
        // dismissAllowingStateLoss also lets this run after the state has been saved.
        onClose?.invoke(reason)
        dismissAllowingStateLoss()
    }
    
    override fun onDestroyView() {
        // Cancel any pending callbacks
        mainHandler.removeCallbacksAndMessages(null)
        
        // The adapter is detached from the pager before the reference is dropped, so the pager
        // does not keep it after the view is destroyed.
        offersPager?.adapter = null
        adapter = null
        super.onDestroyView()
    }
    
    /**
     * Builds the "View More" URL from the current placement data.
     */
    fun getViewMoreUrl(): String {
        // Without placement data, only the bare host URL can be built.
        val data = placementData ?: return "https://${Pier39.currentViewMoreHost()}"
        return UrlUtils.buildViewMoreUrl(
            applicationId = data.config.id,
            sessionId = data.sessionId,
            requestId = data.requestId,
            storeId = data.sessionData.storeId,
            storeProvider = data.sessionData.storeProvider
        )
    }
}
