/*
 * Binds the html_reader_overview layout, whose root must be a FrameLayout, to typed references to
 * its close button and its RecyclerView grid. inflate builds the tree and hands the root to bind.
 * bind looks up both views by id, close button first, and throws NullPointerException naming the
 * first missing id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class HtmlReaderOverviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton readerMenuCloseBtn;

  @NonNull
  public final RecyclerView readerMenuGrid;

  private HtmlReaderOverviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton readerMenuCloseBtn, @NonNull RecyclerView readerMenuGrid) {
    this.rootView = rootView;
    this.readerMenuCloseBtn = readerMenuCloseBtn;
    this.readerMenuGrid = readerMenuGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is built with parent's layout params but stays detached until the optional addView
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.html_reader_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderOverviewBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.readerMenuCloseBtn;
      ImageButton readerMenuCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuCloseBtn == null) {
        break missingId;
      }

      id = R.id.readerMenuGrid;
      RecyclerView readerMenuGrid = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuGrid == null) {
        break missingId;
      }

      // This cast fails with ClassCastException if the layout's root is not a FrameLayout; both
      // children were already found, so only the root type is checked here.
      return new HtmlReaderOverviewBinding((FrameLayout) rootView, readerMenuCloseBtn,
          readerMenuGrid);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
