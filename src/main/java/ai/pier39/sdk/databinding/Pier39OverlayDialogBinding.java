/*
 * Binds the overlay dialog layout to typed fields: the header, the loading state, the offer
 * carousel with previous and next buttons, the call-to-action button and the footer links. inflate
 * builds the view tree from the overlay dialog layout and passes its root to bind. bind looks up
 * each required child by ID in a fixed order. It stops at the first one that is absent and throws
 * with that view's resource name. Once bind succeeds, every field is final and non-null, so
 * callers can use the views without null checks for as long as they keep the holder.
 */
package ai.pier39.sdk.databinding;

import ai.pier39.sdk.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;

public final class Pier39OverlayDialogBinding implements ViewBinding {
  /**
   * This is the same object as rootContainer; getRoot returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout carouselContainer;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final MaterialButton ctaButton;

  @NonNull
  public final CardView dialogCard;

  @NonNull
  public final LinearLayout footerContainer;

  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final View headerDivider;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final ImageView loadingImage;

  @NonNull
  public final LinearLayout loadingStateContainer;

  @NonNull
  public final TextView loadingSubtitle;

  @NonNull
  public final TextView loadingTitle;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ViewPager2 offersPager;

  @NonNull
  public final ImageView poweredByLogo;

  @NonNull
  public final TextView poweredByText;

  @NonNull
  public final ImageButton prevButton;

  @NonNull
  public final TextView privacyLink;

  /**
   * bind does not look this up as a child; it fills it by casting the root itself, so this field
   * and getRoot refer to one view.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final TextView termsLink;

  /**
   * Parameters follow the alphabetical order that bind uses. Many of them share a type (seven
   * TextViews, three ImageButtons, three ImageViews, three LinearLayouts), so swapping two
   * arguments would still compile. The call in bind must therefore match this list position by
   * position.
   */
  private Pier39OverlayDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout carouselContainer, @NonNull ImageButton closeButton,
      @NonNull MaterialButton ctaButton, @NonNull CardView dialogCard,
      @NonNull LinearLayout footerContainer, @NonNull LinearLayout headerContainer,
      @NonNull View headerDivider, @NonNull ImageView headerIcon,
      @NonNull TextView headerSubtitle, @NonNull TextView headerTitle,
      @NonNull ImageView loadingImage, @NonNull LinearLayout loadingStateContainer,
      @NonNull TextView loadingSubtitle, @NonNull TextView loadingTitle,
      @NonNull ImageButton nextButton, @NonNull ViewPager2 offersPager,
      @NonNull ImageView poweredByLogo, @NonNull TextView poweredByText,
      @NonNull ImageButton prevButton, @NonNull TextView privacyLink,
      @NonNull ConstraintLayout rootContainer, @NonNull TextView termsLink) {
    this.rootView = rootView;
    this.carouselContainer = carouselContainer;
    this.closeButton = closeButton;
    this.ctaButton = ctaButton;
    this.dialogCard = dialogCard;
    this.footerContainer = footerContainer;
    this.headerContainer = headerContainer;
    this.headerDivider = headerDivider;
    this.headerIcon = headerIcon;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.loadingImage = loadingImage;
    this.loadingStateContainer = loadingStateContainer;
    this.loadingSubtitle = loadingSubtitle;
    this.loadingTitle = loadingTitle;
    this.nextButton = nextButton;
    this.offersPager = offersPager;
    this.poweredByLogo = poweredByLogo;
    this.poweredByText = poweredByText;
    this.prevButton = prevButton;
    this.privacyLink = privacyLink;
    this.rootContainer = rootContainer;
    this.termsLink = termsLink;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pier39OverlayDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout_width and layout_height attributes are not applied.
    // Whoever adds the root later must supply its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pier39OverlayDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false even when attaching. The parent still shapes the layout params, and bind
    // receives the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.pier39_overlay_dialog, parent, false);
    // Passing true with a null parent fails here, because addView is called on parent directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a root that is a ConstraintLayout and contains all twenty-one child IDs. The checks run
   * one after another, and the first null ends the block. For example, if both closeButton and
   * termsLink are missing, only closeButton is reported.
   */
  @NonNull
  public static Pier39OverlayDialogBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to report its ID.
    int id;
    missingId: {
      // id is set before each lookup. Whenever the block is left early, id then holds the ID whose
      // lookup just failed.
      id = R.id.carouselContainer;
      // findChildViewById searches under the root and returns null when nothing matches. That null
      // is what lets each check break out instead of failing later.
      FrameLayout carouselContainer = ViewBindings.findChildViewById(rootView, id);
      if (carouselContainer == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.ctaButton;
      MaterialButton ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.dialogCard;
      CardView dialogCard = ViewBindings.findChildViewById(rootView, id);
      if (dialogCard == null) {
        break missingId;
      }

      id = R.id.footerContainer;
      LinearLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = R.id.headerContainer;
      LinearLayout headerContainer = ViewBindings.findChildViewById(rootView, id);
      if (headerContainer == null) {
        break missingId;
      }

      id = R.id.headerDivider;
      // Typed as a plain View, so any view class at this ID in the layout passes.
      View headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.headerIcon;
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.loadingImage;
      ImageView loadingImage = ViewBindings.findChildViewById(rootView, id);
      if (loadingImage == null) {
        break missingId;
      }

      id = R.id.loadingStateContainer;
      LinearLayout loadingStateContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingStateContainer == null) {
        break missingId;
      }

      id = R.id.loadingSubtitle;
      TextView loadingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingSubtitle == null) {
        break missingId;
      }

      id = R.id.loadingTitle;
      TextView loadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingTitle == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.offersPager;
      ViewPager2 offersPager = ViewBindings.findChildViewById(rootView, id);
      if (offersPager == null) {
        break missingId;
      }

      id = R.id.poweredByLogo;
      ImageView poweredByLogo = ViewBindings.findChildViewById(rootView, id);
      if (poweredByLogo == null) {
        break missingId;
      }

      id = R.id.poweredByText;
      TextView poweredByText = ViewBindings.findChildViewById(rootView, id);
      if (poweredByText == null) {
        break missingId;
      }

      id = R.id.prevButton;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.privacyLink;
      TextView privacyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyLink == null) {
        break missingId;
      }

      // Sits in alphabetical order among the lookups but needs no null check. If the root is
      // another type, the cast throws ClassCastException rather than producing null.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.termsLink;
      TextView termsLink = ViewBindings.findChildViewById(rootView, id);
      if (termsLink == null) {
        break missingId;
      }

      // The root is cast a second time here; both casts give the same object, so rootView and
      // rootContainer match.
      return new Pier39OverlayDialogBinding((ConstraintLayout) rootView, carouselContainer,
          closeButton, ctaButton, dialogCard, footerContainer, headerContainer, headerDivider,
          headerIcon, headerSubtitle, headerTitle, loadingImage, loadingStateContainer,
          loadingSubtitle, loadingTitle, nextButton, offersPager, poweredByLogo,
          poweredByText, prevButton, privacyLink, rootContainer, termsLink);
    }
    // Reached only through a break. The failing ID becomes its full package:id/entry name; for
    // example, it ends in id/dialogCard if the card was absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so only handlers for that type catch
    // it, not handlers for resource errors.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
