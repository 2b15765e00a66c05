/*
 * Wraps the offer card layout so that its banner image can be used as a typed field instead of
 * looked up by ID. The inflate methods build the view tree and pass its root to bind. bind finds
 * the banner and builds the holder, or throws with the name of the missing ID.
 */
package ai.pier39.sdk.databinding;

import ai.pier39.sdk.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class Pier39OfferCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView offerBanner;

  /**
   * Private, so a holder comes only from bind, after bind has checked the banner for null.
   */
  private Pier39OfferCardBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView offerBanner) {
    this.rootView = rootView;
    this.offerBanner = offerBanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pier39OfferCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pier39OfferCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater create layout params of the parent's type
    // without attaching. Attaching is then done by hand, so bind gets the layout's own root and
    // not the parent that an attaching inflate returns.
    View root = inflater.inflate(R.layout.pier39_offer_card, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pier39OfferCardBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to report its ID.
    int id;
    missingId: {
      id = R.id.offerBanner;
      ImageView offerBanner = ViewBindings.findChildViewById(rootView, id);
      if (offerBanner == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a FrameLayout fails here
      // with ClassCastException.
      return new Pier39OfferCardBinding((FrameLayout) rootView, offerBanner);
    }
    // getResourceName gives the full package:type/entry form, here ending in id/offerBanner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
