/*
 * Shows offer banners in a RecyclerView carousel, optionally followed by one trailing view-more
 * card. Positions below offers.size map to offers, and position offers.size is the view-more card
 * when showViewMore is true. Callers report on-screen positions through onItemVisible, which fires
 * onOfferVisible or onViewMoreVisible at most once per position for the life of this adapter
 * instance. Both holders load images with Coil, round the corners, and fall back to bundled
 * drawables when there is no URL or the load fails.
 */
package ai.pier39.sdk.ui

import ai.pier39.sdk.R
import ai.pier39.sdk.data.models.OfferPayload
import ai.pier39.sdk.util.UrlUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation

/**
 * RecyclerView adapter for a carousel of offers and view more card
 */
class OffersPagerAdapter(
    private val offers: List<OfferPayload>,
    private val showViewMore: Boolean,
    private val viewMoreSplashUrl: String?,
    private val onOfferVisible: (position: Int, offer: OfferPayload) -> Unit,
    private val onViewMoreVisible: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_OFFER = 0
        private const val TYPE_VIEW_MORE = 1
        private const val CORNER_RADIUS_DP = 8f
    }

    /**
     * Positions already reported through onOfferVisible; repeated visibility of the same position
     * is ignored.
     */
    private val visibleOffers = mutableSetOf<Int>()
    private var viewMoreShown = false

    /**
     * Any position at or past offers.size is treated as the view-more card; with 3 offers,
     * position 3 gives TYPE_VIEW_MORE.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position < offers.size) TYPE_OFFER else TYPE_VIEW_MORE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_OFFER -> {
                val view = inflater.inflate(R.layout.pier39_offer_card, parent, false)
                OfferViewHolder(view)
            }
            TYPE_VIEW_MORE -> {
                val view = inflater.inflate(R.layout.pier39_view_more_card, parent, false)
                ViewMoreViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OfferViewHolder -> {
                // The index is always within offers here, because only positions below offers.size
                // get the offer view type and therefore an OfferViewHolder.
                holder.bind(offers[position])
            }
            is ViewMoreViewHolder -> {
                holder.bind(viewMoreSplashUrl)
            }
        }
    }

    override fun getItemCount(): Int {
        // With 3 offers and showViewMore true this gives 4 items, and the last index, 3, is the
        // view-more card.
        return offers.size + if (showViewMore) 1 else 0
    }

    /**
     * With showViewMore false, positions at or past offers.size fall through both branches and do
     * nothing.
     */
    fun onItemVisible(position: Int) {
        if (position < offers.size) {
            // Offer item
            if (!visibleOffers.contains(position)) {
                visibleOffers.add(position)
                onOfferVisible(position, offers[position])
            }
        } else if (showViewMore && !viewMoreShown) {
            // View more item
            viewMoreShown = true
            onViewMoreVisible()
        }
    }

    fun getOfferAt(position: Int): OfferPayload? {
        // Returns null for the view-more position or any index outside offers, instead of
        // throwing.
        return if (position in offers.indices) offers[position] else null
    }

    fun isViewMorePosition(position: Int): Boolean {
        // With 3 offers this is true only for position 3, and never when showViewMore is false.
        return showViewMore && position == offers.size
    }

    class OfferViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val bannerImage: ImageView = itemView.findViewById(R.id.offerBanner)
        /**
         * Converts the dp radius to pixels; at density 2.0 the radius is 16 px.
         */
        private val cornerRadiusPx = itemView.context.resources.displayMetrics.density * CORNER_RADIUS_DP

        fun bind(offer: OfferPayload) {
            val bannerUrl = offer.effectiveBannerUrl()
            // When the offer has no banner URL, the placeholder is shown with the same rounded
            // corners, so every card keeps the same shape.
            if (bannerUrl != null) {
                bannerImage.load(UrlUtils.encode(bannerUrl)) {
                    crossfade(true)
                    placeholder(R.drawable.pier39_placeholder)
                    error(R.drawable.pier39_placeholder)
                    transformations(RoundedCornersTransformation(cornerRadiusPx))
                }
            } else {
                bannerImage.load(R.drawable.pier39_placeholder) {
                    transformations(RoundedCornersTransformation(cornerRadiusPx))
                }
            }
        }
    }

    class ViewMoreViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val splashImage: ImageView = itemView.findViewById(R.id.splashImage)
        private val cornerRadiusPx = itemView.context.resources.displayMetrics.density * CORNER_RADIUS_DP

        fun bind(splashUrl: String?) {
            // A null splash URL shows the view-more fallback drawable directly, with the same
            // rounding as a loaded image.
            if (splashUrl != null) {
                splashImage.load(UrlUtils.encode(splashUrl)) {
                    crossfade(true)
                    placeholder(R.drawable.pier39_view_more_fallback)
                    error(R.drawable.pier39_view_more_fallback)
                    transformations(RoundedCornersTransformation(cornerRadiusPx))
                }
            } else {
                splashImage.load(R.drawable.pier39_view_more_fallback) {
                    transformations(RoundedCornersTransformation(cornerRadiusPx))
                }
            }
        }
    }
}
