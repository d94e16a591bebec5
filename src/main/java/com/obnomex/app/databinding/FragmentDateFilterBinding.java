/*
 * Binds R.layout.fragment_date_filter, a CardView root holding one required RecyclerView with id
 * date_filter_recyclerView. Both inflate overloads funnel into bind, which either returns the
 * holder or throws a NullPointerException naming the missing id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentDateFilterBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RecyclerView dateFilterRecyclerView;

  private FragmentDateFilterBinding(@NonNull CardView rootView,
      @NonNull RecyclerView dateFilterRecyclerView) {
    this.rootView = rootView;
    this.dateFilterRecyclerView = dateFilterRecyclerView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done manually after inflation so bind gets the CardView root, not the parent;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDateFilterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.date_filter_recyclerView;
      RecyclerView dateFilterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dateFilterRecyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when bind is given a root that is not a CardView.
      return new FragmentDateFilterBinding((CardView) rootView, dateFilterRecyclerView);
    }
    // Reachable only through the break, when id still holds date_filter_recyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
