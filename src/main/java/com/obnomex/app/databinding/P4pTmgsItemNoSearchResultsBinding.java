/*
 * Wraps the no-search-results row layout so callers get its separator and two text views as
 * fields. Both inflate overloads build the view tree from the layout resource and pass its root to
 * bind. bind looks up each required child beneath that root and hands them to the private
 * constructor. Because bind throws instead of returning when a child is absent, every field of a
 * returned instance is non-null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class P4pTmgsItemNoSearchResultsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  private P4pTmgsItemNoSearchResultsBinding(@NonNull ConstraintLayout rootView,
      @NonNull View separator, @NonNull TextView textView1, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.separator = separator;
    this.textView1 = textView1;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsItemNoSearchResultsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to build layout params for the root, so whoever
    // later adds the root to a view group decides its sizing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsItemNoSearchResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater size the root from the parent
    // without attaching it, so the returned view is always the layout's own root; when
    // attachToParent is true, parent must be non-null because it is dereferenced here.
    View root = inflater.inflate(R.layout.p4p_tmgs_item_no_search_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsItemNoSearchResultsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its ID.
    int id;
    // id is reassigned just before each lookup, so after a break it still names the view that was
    // missing; with the order separator, textView1, textView2, a row missing both separator and
    // textView2 reports only separator.
    missingId: {
      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // The root itself is not searched by the lookups above, and this cast throws
      // ClassCastException if the view passed in is not a ConstraintLayout.
      return new P4pTmgsItemNoSearchResultsBinding((ConstraintLayout) rootView, separator,
          textView1, textView2);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, giving a message such
    // as "Missing required view with ID: <package>:id/textView2".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
