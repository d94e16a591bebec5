/*
 * Binds the html_reader_overview_item layout, rooted at a ConstraintLayout, to eight typed
 * descendants, among them a FlexboxLayout, an ImageView and several TextViews. inflate creates the
 * tree and forwards the root to bind, which resolves each child by id in field order and aborts at
 * the first absent one. The resulting holder keeps only references. It neither fills nor listens
 * to the views, so the caller using it does all binding of data.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.obnomex.app.R;

public final class HtmlReaderOverviewItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * inclSubItem0 to inclSubItem2 are three separate required TextViews. bind checks them in index
   * order, so a layout missing both 1 and 2 reports inclSubItem1.
   */
  @NonNull
  public final TextView inclSubItem0;

  @NonNull
  public final TextView inclSubItem1;

  @NonNull
  public final TextView inclSubItem2;

  @NonNull
  public final LinearLayout readerMenuItemAllFromRessortBtn;

  @NonNull
  public final TextView readerMenuItemAllFromRessortText;

  /**
   * Typed with the Flexbox library's FlexboxLayout, so the layout must declare that class under
   * this id or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final FlexboxLayout readerMenuItemContainer;

  @NonNull
  public final ImageView readerMenuItemImage;

  @NonNull
  public final TextView readerMenuItemRessortTitle;

  private HtmlReaderOverviewItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView inclSubItem0, @NonNull TextView inclSubItem1, @NonNull TextView inclSubItem2,
      @NonNull LinearLayout readerMenuItemAllFromRessortBtn,
      @NonNull TextView readerMenuItemAllFromRessortText,
      @NonNull FlexboxLayout readerMenuItemContainer, @NonNull ImageView readerMenuItemImage,
      @NonNull TextView readerMenuItemRessortTitle) {
    this.rootView = rootView;
    this.inclSubItem0 = inclSubItem0;
    this.inclSubItem1 = inclSubItem1;
    this.inclSubItem2 = inclSubItem2;
    this.readerMenuItemAllFromRessortBtn = readerMenuItemAllFromRessortBtn;
    this.readerMenuItemAllFromRessortText = readerMenuItemAllFromRessortText;
    this.readerMenuItemContainer = readerMenuItemContainer;
    this.readerMenuItemImage = readerMenuItemImage;
    this.readerMenuItemRessortTitle = readerMenuItemRessortTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderOverviewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderOverviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent but not attached, so parent-specific layout params are set while
    // attachment stays under attachToParent, which needs a non-null parent when true.
    View root = inflater.inflate(R.layout.html_reader_overview_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderOverviewItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.inclSubItem0;
      TextView inclSubItem0 = ViewBindings.findChildViewById(rootView, id);
      if (inclSubItem0 == null) {
        break missingId;
      }

      id = R.id.inclSubItem1;
      TextView inclSubItem1 = ViewBindings.findChildViewById(rootView, id);
      if (inclSubItem1 == null) {
        break missingId;
      }

      id = R.id.inclSubItem2;
      TextView inclSubItem2 = ViewBindings.findChildViewById(rootView, id);
      if (inclSubItem2 == null) {
        break missingId;
      }

      id = R.id.readerMenuItemAllFromRessortBtn;
      LinearLayout readerMenuItemAllFromRessortBtn = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuItemAllFromRessortBtn == null) {
        break missingId;
      }

      id = R.id.readerMenuItemAllFromRessortText;
      TextView readerMenuItemAllFromRessortText = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuItemAllFromRessortText == null) {
        break missingId;
      }

      id = R.id.readerMenuItemContainer;
      FlexboxLayout readerMenuItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuItemContainer == null) {
        break missingId;
      }

      id = R.id.readerMenuItemImage;
      ImageView readerMenuItemImage = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuItemImage == null) {
        break missingId;
      }

      id = R.id.readerMenuItemRessortTitle;
      TextView readerMenuItemRessortTitle = ViewBindings.findChildViewById(rootView, id);
      if (readerMenuItemRessortTitle == null) {
        break missingId;
      }

      // All eight lookups succeeded by this point. The root itself is checked only by this cast,
      // which throws ClassCastException for a root that is not a ConstraintLayout.
      return new HtmlReaderOverviewItemBinding((ConstraintLayout) rootView, inclSubItem0,
          inclSubItem1, inclSubItem2, readerMenuItemAllFromRessortBtn,
          readerMenuItemAllFromRessortText, readerMenuItemContainer, readerMenuItemImage,
          readerMenuItemRessortTitle);
    }
    // getResourceName turns the failing id into its package:type/entry name for the message. This
    // line is reached only after a break, never after the return above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
