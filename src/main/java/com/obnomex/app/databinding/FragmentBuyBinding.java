/*
 * Binds the views of R.layout.fragment_buy to typed fields. inflate builds the view tree and hands
 * its root to bind, which looks up eight required child views by id and wraps them, with the
 * ScrollView root, in one holder. Callers may inflate afresh or call bind on a tree they already
 * hold, and both paths end in bind, so a tree lacking any of these ids fails the same way: a
 * NullPointerException naming the first absent id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.UnderlinedTextView;

public final class FragmentBuyBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it typed as ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton buyCloseButton;

  @NonNull
  public final UnderlinedTextView buyLoginButton;

  /**
   * A ConstraintLayout Group controls the visibility of the views it references rather than
   * containing them.
   */
  @NonNull
  public final Group buyLoginLayout;

  @NonNull
  public final ImageView buyLogo;

  @NonNull
  public final TextView buyNotSubscription;

  @NonNull
  public final UnderlinedTextView buyRestoreInAppPurchases;

  @NonNull
  public final RecyclerView buySubscriptionOptionsList;

  @NonNull
  public final TextView buyTitle;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private FragmentBuyBinding(@NonNull ScrollView rootView, @NonNull ImageButton buyCloseButton,
      @NonNull UnderlinedTextView buyLoginButton, @NonNull Group buyLoginLayout,
      @NonNull ImageView buyLogo, @NonNull TextView buyNotSubscription,
      @NonNull UnderlinedTextView buyRestoreInAppPurchases,
      @NonNull RecyclerView buySubscriptionOptionsList, @NonNull TextView buyTitle) {
    this.rootView = rootView;
    this.buyCloseButton = buyCloseButton;
    this.buyLoginButton = buyLoginButton;
    this.buyLoginLayout = buyLoginLayout;
    this.buyLogo = buyLogo;
    this.buyNotSubscription = buyNotSubscription;
    this.buyRestoreInAppPurchases = buyRestoreInAppPurchases;
    this.buySubscriptionOptionsList = buySubscriptionOptionsList;
    this.buyTitle = buyTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params. Attaching
    // is done by hand below so that bind receives the layout's own root rather than the parent,
    // which means attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_buy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuyBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so when a lookup returns null and breaks out of this
    // labeled block, id holds the first missing view. Lookups run in a fixed order and stop at the
    // first miss.
    missingId: {
      id = R.id.buy_closeButton;
      ImageButton buyCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (buyCloseButton == null) {
        break missingId;
      }

      id = R.id.buy_LoginButton;
      UnderlinedTextView buyLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (buyLoginButton == null) {
        break missingId;
      }

      id = R.id.buy_loginLayout;
      Group buyLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyLoginLayout == null) {
        break missingId;
      }

      id = R.id.buy_logo;
      ImageView buyLogo = ViewBindings.findChildViewById(rootView, id);
      if (buyLogo == null) {
        break missingId;
      }

      id = R.id.buy_NotSubscription;
      TextView buyNotSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buyNotSubscription == null) {
        break missingId;
      }

      id = R.id.buy_RestoreInAppPurchases;
      UnderlinedTextView buyRestoreInAppPurchases = ViewBindings.findChildViewById(rootView, id);
      if (buyRestoreInAppPurchases == null) {
        break missingId;
      }

      id = R.id.buy_SubscriptionOptionsList;
      RecyclerView buySubscriptionOptionsList = ViewBindings.findChildViewById(rootView, id);
      if (buySubscriptionOptionsList == null) {
        break missingId;
      }

      id = R.id.buy_title;
      TextView buyTitle = ViewBindings.findChildViewById(rootView, id);
      if (buyTitle == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast throws ClassCastException if the
      // given root is not a ScrollView.
      return new FragmentBuyBinding((ScrollView) rootView, buyCloseButton, buyLoginButton,
          buyLoginLayout, buyLogo, buyNotSubscription, buyRestoreInAppPurchases,
          buySubscriptionOptionsList, buyTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name. For example, a tree
    // lacking only buy_logo ends the message in id/buy_logo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
