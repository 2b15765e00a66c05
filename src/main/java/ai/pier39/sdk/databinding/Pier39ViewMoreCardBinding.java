/*
 * Holds the view-more card layout, with its splash image as a typed field. inflate builds the view
 * tree and calls bind. bind finds the image under the root and wraps the root and the image in a
 * holder with final fields. If the image is absent, bind throws with the image's resource name.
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

public final class Pier39ViewMoreCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView splashImage;

  private Pier39ViewMoreCardBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView splashImage) {
    this.rootView = rootView;
    this.splashImage = splashImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pier39ViewMoreCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pier39ViewMoreCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false yields params of the parent's type without attaching, so bind
    // receives the card's own root.
    View root = inflater.inflate(R.layout.pier39_view_more_card, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pier39ViewMoreCardBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block to report its ID.
    int id;
    missingId: {
      id = R.id.splashImage;
      ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
      if (splashImage == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a non-FrameLayout root fails here with
      // ClassCastException.
      return new Pier39ViewMoreCardBinding((FrameLayout) rootView, splashImage);
    }
    // The message carries the full package:id/entry name, here ending in id/splashImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
