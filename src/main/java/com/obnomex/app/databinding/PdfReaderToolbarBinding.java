/*
 * Wraps the inflated pdf_reader_toolbar layout and holds direct references to its six child views,
 * so callers read fields instead of searching the view tree themselves. Both inflate overloads
 * build the view tree and hand its root to bind. bind looks up each child by ID and returns a
 * binding only when all six are present; otherwise it throws a NullPointerException naming the
 * first missing ID. Callers that already hold a view tree can call bind directly and skip
 * inflation.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton pdfArticleBookmarkButton;

  @NonNull
  public final ImageButton pdfArticleSearchButton;

  @NonNull
  public final ImageButton pdfArticleShareButton;

  /**
   * Typed as a plain View rather than a button, so bind accepts any view type under this ID
   * without a narrowing cast.
   */
  @NonNull
  public final View pdfBackButton;

  @NonNull
  public final ImageButton pdfOverlayThumbGridBtn;

  @NonNull
  public final TextView pdfOverlayTopBarTitleTextView;

  private PdfReaderToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton pdfArticleBookmarkButton, @NonNull ImageButton pdfArticleSearchButton,
      @NonNull ImageButton pdfArticleShareButton, @NonNull View pdfBackButton,
      @NonNull ImageButton pdfOverlayThumbGridBtn,
      @NonNull TextView pdfOverlayTopBarTitleTextView) {
    this.rootView = rootView;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticleSearchButton = pdfArticleSearchButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfBackButton = pdfBackButton;
    this.pdfOverlayThumbGridBtn = pdfOverlayThumbGridBtn;
    this.pdfOverlayTopBarTitleTextView = pdfOverlayTopBarTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflater has no parent to build layout params for the root, and
    // the view is not attached; the caller must add getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create layout params for the root. Attaching
    // is always false here and is done by hand below, so bind receives the layout's own root
    // rather than the parent. With attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.pdf_reader_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderToolbarBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID in id before its lookup. When a lookup returns null and breaks out
    // of this block, id still holds the ID of the missing view, and the code below uses it for the
    // error message. Lookups run in field order, so only the first missing view is reported.
    missingId: {
      id = R.id.pdfArticleBookmarkButton;
      ImageButton pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBookmarkButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleSearchButton;
      ImageButton pdfArticleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleSearchButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareButton;
      ImageButton pdfArticleShareButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareButton == null) {
        break missingId;
      }

      id = R.id.pdfBackButton;
      View pdfBackButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfBackButton == null) {
        break missingId;
      }

      id = R.id.pdfOverlayThumbGridBtn;
      ImageButton pdfOverlayThumbGridBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayThumbGridBtn == null) {
        break missingId;
      }

      id = R.id.pdfOverlayTopBarTitleTextView;
      TextView pdfOverlayTopBarTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayTopBarTitleTextView == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is not a FrameLayout, for example when
      // bind is handed the root of a different layout.
      return new PdfReaderToolbarBinding((FrameLayout) rootView, pdfArticleBookmarkButton,
          pdfArticleSearchButton, pdfArticleShareButton, pdfBackButton, pdfOverlayThumbGridBtn,
          pdfOverlayTopBarTitleTextView);
    }
    // Turns the numeric ID into its full resource name, so the exception message shows which view
    // is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
