/*
 * Binds the splash layout, a FrameLayout with a top and a bottom text view. inflate builds the
 * tree and passes its root to bind. bind resolves both text views by ID and throws a
 * NullPointerException naming the first one that is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView splashBottomText;

  @NonNull
  public final TextView splashTopText;

  private SplashBinding(@NonNull FrameLayout rootView, @NonNull TextView splashBottomText,
      @NonNull TextView splashTopText) {
    this.rootView = rootView;
    this.splashBottomText = splashBottomText;
    this.splashTopText = splashTopText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so that bind gets the splash root; with attachToParent true, parent must
    // be non-null for addView.
    View root = inflater.inflate(R.layout.splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    int id;
    // The bottom text is looked up before the top text, so if both are missing, the bottom text's
    // ID is the one reported.
    missingId: {
      id = R.id.splash_bottomText;
      TextView splashBottomText = ViewBindings.findChildViewById(rootView, id);
      if (splashBottomText == null) {
        break missingId;
      }

      id = R.id.splash_topText;
      TextView splashTopText = ViewBindings.findChildViewById(rootView, id);
      if (splashTopText == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type makes this cast throw.
      return new SplashBinding((FrameLayout) rootView, splashBottomText, splashTopText);
    }
    // Converts the missing ID into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
