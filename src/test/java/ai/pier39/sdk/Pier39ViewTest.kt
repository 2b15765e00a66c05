/*
 * Drives Pier39View and the Pier39 singleton end to end under Robolectric against BackendStandIn.
 * Each test checks the overlay's views, events from the global and per-view handlers, started
 * activities and the requests the backend recorded. setUp resets the singleton, initializes it in
 * test mode, points it at the backend's environment and registers handlers before any placement
 * loads. tearDown closes the backend and resets again so no state carries into the next test.
 * Background work is awaited with runMainLooperUntil, which advances the main looper between
 * polls.
 */
package ai.pier39.sdk

import ai.pier39.sdk.core.P39ErrorCode
import ai.pier39.sdk.ui.OverlayDialogFragment
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import example.runMainLooperUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class Pier39ViewTest {
    /**
     * Records each POST it receives, with endpoint and body, in posted. It is closed in tearDown.
     */
    private val backend = BackendStandIn()
    /**
     * Every event delivered to the global Pier39.on handler.
     */
    private val events = mutableListOf<P39Event>()
    /**
     * Events delivered through the view's own handlers, one registered for every P39EventType in
     * setUp.
     */
    private val viewEvents = mutableListOf<P39Event>()
    private lateinit var activity: FragmentActivity
    private lateinit var view: Pier39View

    @Before
    fun setUp() {
        // Resetting first clears another test's handlers and override. This matters because a
        // second initialize is ignored, as the first test shows.
        Pier39.reset()
        Pier39.initialize(P39Config(isTestMode = true))
        // The override is in place before any showPlacement, so every load and analytics call goes
        // to this backend.
        Pier39.environmentOverride = backend.environment()
        Pier39.on { events += it }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The placement id comes from the XML attribute. That is why showOffers and several tests
        // call showPlacement without an id.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.placementId, "popup-offers").build()
        view = Pier39View(activity, attrs)
        activity.setContentView(view)
        P39EventType.values().forEach { type -> view.on(type) { viewEvents += it } }
    }

    @After
    fun tearDown() {
        backend.close()
        Pier39.reset()
    }

    /**
     * The overlay is a dialog fragment added under this tag; null means none is showing.
     */
    private fun overlay() =
        activity.supportFragmentManager.findFragmentByTag("pier39_overlay") as OverlayDialogFragment?

    private fun <T : View> find(id: Int): T = overlay()!!.requireView().findViewById(id)

    private val pager get() = find<ViewPager2>(R.id.offersPager)

    /**
     * Waits for the pager's adapter rather than the overlay view, because the overlay first
     * appears in a loading state.
     */
    private fun showOffers() {
        view.showPlacement(attributes = P39Attributes(customerEmail = "jane@example.com"))
        assertTrue(runMainLooperUntil { overlay()?.view?.findViewById<ViewPager2>(R.id.offersPager)?.adapter != null })
    }

    private fun clickOn(id: Int) {
        find<View>(id).performClick()
        // idle runs the work the click posted to the main looper before the test asserts on it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun posted(endpoint: String) = backend.posted.filter { it.endpoint == endpoint }

    /**
     * nextStartedActivity consumes the recorded intent. Each call sees only activities started
     * since the previous call, and null means nothing was opened.
     */
    private fun openedUrl(): Uri? = shadowOf(activity).nextStartedActivity?.data

    @Test
    fun `initialize builds the services once and tells handlers it is ready`() {
        assertTrue(Pier39.isInitialized())
        assertTrue(Pier39.placementRepository != null && Pier39.analyticsService != null)
        assertTrue(Pier39.capabilities().supportsOverlay)
        // Ignored: isTestMode stays true from setUp.
        Pier39.initialize(P39Config(isTestMode = false))
        assertTrue(Pier39.config.isTestMode)

        val later = mutableListOf<P39Event>()
        // A handler added after initialization is sent Ready immediately.
        Pier39.on { later += it }
        assertEquals(listOf(P39Event.Ready), later)
        val removed: (P39Event) -> Unit = { later += it }
        Pier39.on(removed)
        Pier39.off(removed)
        Pier39.eventBus!!.emit(P39Event.OfferShown)
        // removed got Ready on registration and nothing after off, so the list holds Ready twice,
        // then OfferShown from the remaining handler.
        assertEquals(listOf(P39Event.Ready, P39Event.Ready, P39Event.OfferShown), later)
    }

    @Test
    fun `event bus delivers events from other threads on the main thread`() {
        val threads = mutableListOf<Boolean>()
        Pier39.on { threads += android.os.Looper.myLooper() == android.os.Looper.getMainLooper() }
        // Registering replays Ready at once, so the list is cleared before the thread check.
        threads.clear()
        Thread { Pier39.eventBus!!.emit(P39Event.OfferShown) }.apply { start(); join() }
        // An emit from another thread is queued on the main looper, so nothing arrives until the
        // looper is idled.
        assertTrue(threads.isEmpty())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(true), threads)
    }

    @Test
    fun `showPlacement opens the overlay with the header, a loading state, then the offers`() {
        view.showPlacement(attributes = P39Attributes(customerEmail = "jane@example.com"))
        assertTrue(runMainLooperUntil { overlay()?.view != null })
        // The loading state and header show before the offers arrive, and OfferShown has already
        // been emitted.
        assertEquals(View.VISIBLE, find<View>(R.id.loadingStateContainer).visibility)
        assertEquals("Thanks for your order!", find<TextView>(R.id.headerTitle).text.toString())
        assertEquals("Pick a reward from our partners", find<TextView>(R.id.headerSubtitle).text.toString())
        assertTrue(events.contains(P39Event.OfferShown))

        assertTrue(runMainLooperUntil { pager.adapter != null })
        assertEquals(View.GONE, find<View>(R.id.loadingStateContainer).visibility)
        assertEquals(View.VISIBLE, pager.visibility)
        // Four pages: the arrows and view-more tests show that index 3 is the view-more page.
        assertEquals(4, pager.adapter!!.itemCount)
        assertTrue(runMainLooperUntil { posted("widget/impression").isNotEmpty() })
        // The widget impression carries the customer email passed in the attributes.
        assertTrue(posted("widget/impression")[0].body.contains("\"customerEmail\":\"jane@example.com\""))

        // The render delay is waited out on the looper's clock, not by blocking the main thread.
        view.showPlacement("popup-delayed")
        // Under Robolectric uptimeMillis follows the looper's clock, which idleFor advances.
        // popup-delayed must end in no_offers at least 2000 ms of that clock later.
        val requested = SystemClock.uptimeMillis()
        assertTrue(runMainLooperUntil { events.contains(P39Event.Close("no_offers")) })
        assertTrue(SystemClock.uptimeMillis() - requested >= 2000)
    }

    @Test
    fun `showPlacement reports each refusal and failure with its code`() {
        val errors = { events.filterIsInstance<P39Event.Error>().map { it.code } }
        // Expected codes in order: INVALID_ARGS for the empty id, RENDER for a detached view,
        // INCOMPATIBLE_MODE for inline-banner and BACKEND for an unknown placement.
        view.showPlacement("")
        // This view is never set as content, so it has no window.
        Pier39View(activity).showPlacement("popup-offers")
        view.showPlacement()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Replaces the load started above, which ends without an error of its own.
        view.showPlacement("inline-banner")
        assertTrue(runMainLooperUntil { errors().size == 3 })
        view.showPlacement("unknown")
        assertTrue(runMainLooperUntil { errors().size == 4 })
        assertEquals(
            listOf(P39ErrorCode.INVALID_ARGS, P39ErrorCode.RENDER, P39ErrorCode.INCOMPATIBLE_MODE, P39ErrorCode.BACKEND),
            errors()
        )

        // An empty placement closes with no_offers instead of reporting an error; this is checked
        // through the per-view handlers.
        view.showPlacement("popup-empty")
        assertTrue(runMainLooperUntil { viewEvents.contains(P39Event.Close("no_offers")) })

        // After reset the empty id still gives INVALID_ARGS, so argument checking runs before the
        // NOT_INITIALIZED check that the valid id hits.
        Pier39.reset()
        view.showPlacement("")
        view.showPlacement("popup-offers")
        assertEquals(listOf(P39ErrorCode.INVALID_ARGS, P39ErrorCode.NOT_INITIALIZED),
            viewEvents.filterIsInstance<P39Event.Error>().map { it.code }.takeLast(2))
    }

    @Test
    fun `arrows and the CTA follow the page and each offer impression is posted once`() {
        showOffers()
        val cta = find<MaterialButton>(R.id.ctaButton)
        assertEquals(View.GONE, find<View>(R.id.prevButton).visibility)
        assertEquals("Claim offer", cta.text.toString())
        // Three next clicks reach index 3. There next hides, and the CTA switches to the view-more
        // text and color.
        repeat(3) { clickOn(R.id.nextButton) }
        assertEquals(3, pager.currentItem)
        assertEquals(View.VISIBLE, find<View>(R.id.prevButton).visibility)
        assertEquals(View.GONE, find<View>(R.id.nextButton).visibility)
        assertEquals("View more offers", cta.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.pier39_cta_view_more), cta.backgroundTintList!!.defaultColor)
        // next on the last page changes nothing.
        clickOn(R.id.nextButton)
        assertEquals(3, pager.currentItem)
        clickOn(R.id.prevButton)
        assertEquals("Claim offer", cta.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.pier39_cta_claim), cta.backgroundTintList!!.defaultColor)

        // Exactly three offer impressions: the view-more page posts none, and returning to page 2
        // posts no duplicate.
        assertTrue(runMainLooperUntil { posted("offer/impression").size == 3 })
        assertEquals(listOf("offer-1", "offer-2", "offer-3"),
            posted("offer/impression").map { Regex("\"offerId\":\"([^\"]+)\"").find(it.body)!!.groupValues[1] })
    }

    @Test
    fun `claiming an offer posts the click and intent, emits Click and opens the conversion URL`() {
        showOffers()
        // Claiming on page 0 emits Click with the conversion URL and starts an ACTION_VIEW intent.
        // It also posts both a click and a claim-intent event.
        clickOn(R.id.ctaButton)
        val url = "https://shop.example/shoes?ref=popup"
        assertTrue(events.contains(P39Event.Click(url)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        assertTrue(runMainLooperUntil { posted("avail-offer/click").size == 1 && posted("claim-offer-intent/click").size == 1 })

        // Claiming on page 2 gives CLICK_FAIL and starts no activity.
        repeat(2) { clickOn(R.id.nextButton) }
        clickOn(R.id.ctaButton)
        assertEquals(P39ErrorCode.CLICK_FAIL, (viewEvents.last() as P39Event.Error).code)
        assertEquals(null, openedUrl())
    }

    @Test
    fun `view more posts a widget click and opens the view-more page`() {
        showOffers()
        repeat(3) { clickOn(R.id.nextButton) }
        clickOn(R.id.ctaButton)
        val url = openedUrl()!!
        val environment = backend.environment()
        // applicationId carries the placement id. storeId and storeProvider come from the session
        // the load returned.
        assertTrue(url.toString(), url.toString().startsWith("https://${environment.viewMoreHost}?applicationId=popup-offers&"))
        assertEquals("store-42", url.getQueryParameter("storeId"))
        assertEquals("shopify", url.getQueryParameter("storeProvider"))
        assertTrue(url.getQueryParameter("sessionId")!!.isNotEmpty() && url.getQueryParameter("requestId")!!.isNotEmpty())
        assertTrue(runMainLooperUntil { posted("widget/click").size == 1 })
    }

    @Test
    fun `the close button, the backdrop and removePlacement close the overlay with their reasons`() {
        showOffers()
        // A tap on the card itself is not a backdrop tap, so the overlay stays.
        clickOn(R.id.dialogCard)
        assertTrue(overlay()!!.isAdded)
        clickOn(R.id.closeButton)
        showOffers()
        // rootContainer surrounds the card, and tapping it closes with reason backdrop.
        clickOn(R.id.rootContainer)
        showOffers()
        view.removePlacement()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        // Each close reaches the per-view and global handlers in the same order: close_button,
        // backdrop, manual.
        val closes = listOf(P39Event.Close("close_button"), P39Event.Close("backdrop"), P39Event.Close("manual"))
        assertEquals(closes, viewEvents.filterIsInstance<P39Event.Close>())
        assertEquals(closes, events.filterIsInstance<P39Event.Close>())
        assertEquals(null, overlay())
    }

    @Test
    fun `the footer links open the terms and privacy pages`() {
        showOffers()
        clickOn(R.id.termsLink)
        assertEquals("https://offers-sdk.example/terms-and-conditions", openedUrl().toString())
        clickOn(R.id.privacyLink)
        assertEquals("https://offers-sdk.example/privacy-policy", openedUrl().toString())
    }

    @Test
    fun `view handlers get their own type, READY is replayed and a throwing handler stops no other`() {
        val ready = mutableListOf<P39Event>()
        // READY registered after initialization is replayed at once to this handler alone.
        view.on(P39EventType.READY) { ready += it }
        assertEquals(listOf(P39Event.Ready), ready)

        val closes = mutableListOf<P39Event>()
        val recorder: (P39Event) -> Unit = { closes += it }
        // The throwing handler is added first, yet the recorder still receives the Close.
        view.on(P39EventType.CLOSE) { throw IllegalStateException("handler failed") }
        view.on(P39EventType.CLOSE, recorder)
        showOffers()
        view.removePlacement()
        assertEquals(listOf(P39Event.Close("manual")), closes)
        assertTrue(events.contains(P39Event.Close("manual")))

        // After off and offAll, neither recorder hears the second round.
        view.off(P39EventType.CLOSE, recorder)
        view.offAll(P39EventType.READY)
        showOffers()
        view.removePlacement()
        assertEquals(1, closes.size)
        assertEquals(listOf(P39Event.Ready), ready)

        // The handler removes itself while it runs. Only the first of the two INVALID_ARGS errors
        // reaches it, so closes grows from 1 to 2.
        var once: (P39Event) -> Unit = {}
        once = { closes += it; view.off(P39EventType.ERROR, once) }
        view.on(P39EventType.ERROR, once)
        repeat(2) { view.showPlacement("") }
        assertEquals(2, closes.size)
    }
}
