/*
 * Binds the html_reader_ressort_item layout, whose root is itself a single TextView. Unlike the
 * other bindings, there is no descendant lookup: the root and the one field refer to the same
 * view.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class HtmlReaderRessortItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView readerRessortItemText;

  private HtmlReaderRessortItemBinding(@NonNull TextView rootView,
      @NonNull TextView readerRessortItemText) {
    this.rootView = rootView;
    this.readerRessortItemText = readerRessortItemText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderRessortItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderRessortItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.html_reader_ressort_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderRessortItemBinding bind(@NonNull View rootView) {
    // No lookup runs on rootView here, so without this check a null root would pass through the
    // casts and be stored. Instead it fails at once with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView readerRessortItemText = (TextView) rootView;

    // getRoot() and readerRessortItemText return the same object, so a change made through either
    // one affects the same view.
    return new HtmlReaderRessortItemBinding((TextView) rootView, readerRessortItemText);
  }
}
