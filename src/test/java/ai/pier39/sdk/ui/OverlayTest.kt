/*
 * Robolectric tests of the offers overlay: the pager adapter's page layout and visibility
 * callbacks, the overlay dialog's header fallback and layout on a narrow screen, and the generated
 * view bindings. The adapter test drives OffersPagerAdapter directly with two offers and records
 * what its callbacks receive. The dialog test shows OverlayDialogFragment in a FragmentActivity
 * and idles the main looper before reading views. The binding test inflates each layout under the
 * overlay dialog theme.
 */
package ai.pier39.sdk.ui

import ai.pier39.sdk.R
import ai.pier39.sdk.data.models.CampaignInfo
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.data.models.PlacementConfig
import ai.pier39.sdk.data.models.PlacementData
import ai.pier39.sdk.data.models.SessionData
import ai.pier39.sdk.databinding.Pier39OfferCardBinding
import ai.pier39.sdk.databinding.Pier39OverlayDialogBinding
import ai.pier39.sdk.databinding.Pier39ViewMoreCardBinding
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Two minimal offers whose id and title are equal; only ids are checked below.
     */
    private val offers = listOf("o1", "o2").map {
        OfferPayload(id = it, title = it, advertiserId = "a", campaign = CampaignInfo(id = "c"))
    }

    @Test
    fun `pager adapter puts view more last and reports each page visible once`() {
        val seen = mutableListOf<Int>()
        var viewMore = 0
        // With the second argument true a view-more page follows the offers, so two offers give
        // three pages with the view-more page at index 2; the first lambda records each offer
        // position reported and the second counts view-more reports.
        val adapter = OffersPagerAdapter(offers, true, null, { position, _ -> seen += position }, { viewMore++ })
        assertEquals(3, adapter.itemCount)
        assertTrue(adapter.isViewMorePosition(2))
        assertFalse(adapter.isViewMorePosition(1))
        assertNull(adapter.getOfferAt(2))
        assertEquals("o2", adapter.getOfferAt(1)!!.id)
        // Visiting 0, 1, 0, 2, 2: the repeats of 0 and 2 are not reported again, so the offer
        // callback gets [0, 1] and the view-more callback fires only once, at index 2.
        listOf(0, 1, 0, 2, 2).forEach(adapter::onItemVisible)
        assertEquals(listOf(0, 1) to 1, seen to viewMore)

        // With the flag false there is no view-more page, so itemCount equals the offer count and
        // showing index 2 must not fire the view-more callback, leaving viewMore at 1.
        val without = OffersPagerAdapter(offers, false, null, { _, _ -> }, { viewMore++ })
        assertEquals(2, without.itemCount)
        assertFalse(without.isViewMorePosition(2))
        without.onItemVisible(2)
        assertEquals(1, viewMore)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w320dp")
    fun `overlay header falls back to the strings and stacks them whole on a narrow screen`() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val overlay = OverlayDialogFragment.newInstance()
        // The config carries only an id and a type and the offer list is empty, so the test
        // expects the header to show the default string resources.
        overlay.setPlacementData(PlacementData(PlacementConfig(id = "p", placementType = "popup"), "s", SessionData(), "r", emptyList()))
        overlay.show(activity.supportFragmentManager, "overlay")
        // Runs the pending fragment transaction and layout so the dialog's views exist and are
        // measured before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val header = overlay.requireView().findViewById<TextView>(R.id.headerTitle)
        assertEquals(activity.getString(R.string.pier39_header_title), header.text.toString())
        val subtitle = overlay.requireView().findViewById<TextView>(R.id.headerSubtitle)
        assertEquals(activity.getString(R.string.pier39_header_subtitle), subtitle.text.toString())
        // At w320dp each text must fit on a single line, and the subtitle must sit below the title
        // rather than beside it.
        assertEquals(listOf(1, 1), listOf(header.lineCount, subtitle.lineCount))
        assertTrue(subtitle.top >= header.bottom)
        // With no offers in this placement the test expects the next button to be gone.
        assertEquals(View.GONE, overlay.requireView().findViewById<View>(R.id.nextButton).visibility)
    }

    @Test
    fun `each binding binds every view of its layout`() {
        // Wrapping the application in the overlay dialog theme lets theme attributes used by the
        // layouts resolve when inflating outside an activity.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Pier39_OverlayDialog))
        val overlay = Pier39OverlayDialogBinding.inflate(inflater)
        // Checks the hierarchy: the root is rootContainer, its first child is dialogCard, which
        // holds the CTA button, and the pager sits inside carouselContainer.
        assertEquals(overlay.root, overlay.rootContainer)
        assertEquals(overlay.offersPager.parent, overlay.carouselContainer)
        assertEquals(overlay.ctaButton.parent, overlay.dialogCard)
        assertEquals(overlay.root.getChildAt(0), overlay.dialogCard)
        // The offer card and view-more card bindings must each resolve a view carrying its layout
        // id.
        assertEquals(R.id.offerBanner, Pier39OfferCardBinding.inflate(inflater).offerBanner.id)
        assertEquals(R.id.splashImage, Pier39ViewMoreCardBinding.inflate(inflater).splashImage.id)
    }
}
