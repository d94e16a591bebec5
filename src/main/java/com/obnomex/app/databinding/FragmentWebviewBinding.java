/*
 * Holds typed references to the views of a layout built around a WebView, with a progress bar, a
 * back button, a close button, two logo images and a header shadow. inflate creates the layout and
 * passes its root to bind. bind requires all seven children and throws naming the first id it
 * cannot find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentWebviewBinding implements ViewBinding {
  /**
   * Declared as RelativeLayout because bind casts the root to that type, so getRoot can return it
   * without a further cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final View headerShadow;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ImageView webViewBackBtn;

  @NonNull
  public final ImageView webViewLogo;

  @NonNull
  public final ImageView webViewLogoWoche;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Private; bind creates instances only after each argument has been found.
   */
  private FragmentWebviewBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull View headerShadow, @NonNull WebView webView, @NonNull ImageView webViewBackBtn,
      @NonNull ImageView webViewLogo, @NonNull ImageView webViewLogoWoche,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.headerShadow = headerShadow;
    this.webView = webView;
    this.webViewBackBtn = webViewBackBtn;
    this.webViewLogo = webViewLogo;
    this.webViewLogoWoche = webViewLogoWoche;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent serves only to produce layout params; attaching is left to addView below, so
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error below.
    int id;
    // A break leaves id on the missing view. For example, if webView is missing, id is
    // R.id.webView at the break, and webViewBackBtn, webViewLogo, webViewLogoWoche and
    // webViewProgressBar are never looked up.
    missingId: {
      id = R.id.closeBtn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.headerShadow;
      View headerShadow = ViewBindings.findChildViewById(rootView, id);
      if (headerShadow == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewBackBtn;
      ImageView webViewBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (webViewBackBtn == null) {
        break missingId;
      }

      id = R.id.webViewLogo;
      ImageView webViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (webViewLogo == null) {
        break missingId;
      }

      id = R.id.webViewLogoWoche;
      ImageView webViewLogoWoche = ViewBindings.findChildViewById(rootView, id);
      if (webViewLogoWoche == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // The cast requires the bound root to be a RelativeLayout, otherwise a ClassCastException is
      // thrown here after every lookup has succeeded.
      return new FragmentWebviewBinding((RelativeLayout) rootView, closeBtn, headerShadow, webView,
          webViewBackBtn, webViewLogo, webViewLogoWoche, webViewProgressBar);
    }
    // Resolves the id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
