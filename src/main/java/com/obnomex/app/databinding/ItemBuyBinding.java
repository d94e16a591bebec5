/*
 * Holds typed references to every view of the item_buy layout. Its ConstraintLayout root contains
 * fourteen required child views, among them texts, icons, a button, a constraint Group and a
 * nested options layout. Inflating always goes through bind. bind looks up all child views in
 * order and throws, naming the first one missing, before it casts the root. No view here is
 * optional, so every public field is non-null once construction completes.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemBuyBinding implements ViewBinding {
  /**
   * The ConstraintLayout at the top of the layout, exposed through getRoot with its concrete type
   * so callers can use ConstraintLayout methods without a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView buyAmount;

  @NonNull
  public final TextView buyAmountPerIssue;

  @NonNull
  public final TextView buyDiscount;

  @NonNull
  public final ImageView buyExpand;

  /**
   * A ConstraintLayout Group draws nothing itself; it applies visibility and elevation to the
   * views it references, so toggling it affects several views at once.
   */
  @NonNull
  public final Group buyGroupOption1;

  @NonNull
  public final TextView buyHelp;

  @NonNull
  public final TextView buyMonthlySubscription;

  @NonNull
  public final TextView buyOption1;

  @NonNull
  public final ImageView buyOption1Icon;

  @NonNull
  public final TextView buyOption2;

  @NonNull
  public final TextView buyOption3;

  /**
   * A nested ConstraintLayout found among the root's descendants, distinct from the root returned
   * by getRoot.
   */
  @NonNull
  public final ConstraintLayout buyOptionsLayout;

  @NonNull
  public final TextView buyRecommendation;

  @NonNull
  public final Button buySubscription;

  private ItemBuyBinding(@NonNull ConstraintLayout rootView, @NonNull TextView buyAmount,
      @NonNull TextView buyAmountPerIssue, @NonNull TextView buyDiscount,
      @NonNull ImageView buyExpand, @NonNull Group buyGroupOption1, @NonNull TextView buyHelp,
      @NonNull TextView buyMonthlySubscription, @NonNull TextView buyOption1,
      @NonNull ImageView buyOption1Icon, @NonNull TextView buyOption2,
      @NonNull TextView buyOption3, @NonNull ConstraintLayout buyOptionsLayout,
      @NonNull TextView buyRecommendation, @NonNull Button buySubscription) {
    this.rootView = rootView;
    this.buyAmount = buyAmount;
    this.buyAmountPerIssue = buyAmountPerIssue;
    this.buyDiscount = buyDiscount;
    this.buyExpand = buyExpand;
    this.buyGroupOption1 = buyGroupOption1;
    this.buyHelp = buyHelp;
    this.buyMonthlySubscription = buyMonthlySubscription;
    this.buyOption1 = buyOption1;
    this.buyOption1Icon = buyOption1Icon;
    this.buyOption2 = buyOption2;
    this.buyOption3 = buyOption3;
    this.buyOptionsLayout = buyOptionsLayout;
    this.buyRecommendation = buyRecommendation;
    this.buySubscription = buySubscription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is created without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBuyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent stays false in this call so the inflater returns the layout root rather than
    // the parent. When attachToParent is true, the root is added afterwards, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_buy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBuyBinding bind(@NonNull View rootView) {
    // id holds the required view currently looked up, so a missing one can be reported.
    int id;
    missingId: {
      id = R.id.buy_Amount;
      // Lookups follow the order of the fields. A layout missing both buy_Amount and buy_help
      // reports buy_Amount only, since the first null ends the block.
      TextView buyAmount = ViewBindings.findChildViewById(rootView, id);
      if (buyAmount == null) {
        break missingId;
      }

      id = R.id.buy_AmountPerIssue;
      TextView buyAmountPerIssue = ViewBindings.findChildViewById(rootView, id);
      if (buyAmountPerIssue == null) {
        break missingId;
      }

      id = R.id.buy_Discount;
      TextView buyDiscount = ViewBindings.findChildViewById(rootView, id);
      if (buyDiscount == null) {
        break missingId;
      }

      id = R.id.buy_expand;
      ImageView buyExpand = ViewBindings.findChildViewById(rootView, id);
      if (buyExpand == null) {
        break missingId;
      }

      id = R.id.buy_GroupOption1;
      Group buyGroupOption1 = ViewBindings.findChildViewById(rootView, id);
      if (buyGroupOption1 == null) {
        break missingId;
      }

      id = R.id.buy_help;
      TextView buyHelp = ViewBindings.findChildViewById(rootView, id);
      if (buyHelp == null) {
        break missingId;
      }

      id = R.id.buy_MonthlySubscription;
      TextView buyMonthlySubscription = ViewBindings.findChildViewById(rootView, id);
      if (buyMonthlySubscription == null) {
        break missingId;
      }

      id = R.id.buy_Option1;
      TextView buyOption1 = ViewBindings.findChildViewById(rootView, id);
      if (buyOption1 == null) {
        break missingId;
      }

      id = R.id.buy_option1Icon;
      ImageView buyOption1Icon = ViewBindings.findChildViewById(rootView, id);
      if (buyOption1Icon == null) {
        break missingId;
      }

      id = R.id.buy_Option2;
      TextView buyOption2 = ViewBindings.findChildViewById(rootView, id);
      if (buyOption2 == null) {
        break missingId;
      }

      id = R.id.buy_Option3;
      TextView buyOption3 = ViewBindings.findChildViewById(rootView, id);
      if (buyOption3 == null) {
        break missingId;
      }

      id = R.id.buy_OptionsLayout;
      // Typed as ConstraintLayout, so a view with this id but of another type would throw
      // ClassCastException at this assignment.
      ConstraintLayout buyOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buyOptionsLayout == null) {
        break missingId;
      }

      id = R.id.buy_Recommendation;
      TextView buyRecommendation = ViewBindings.findChildViewById(rootView, id);
      if (buyRecommendation == null) {
        break missingId;
      }

      id = R.id.buy_Subscription;
      Button buySubscription = ViewBindings.findChildViewById(rootView, id);
      if (buySubscription == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views. The root cast throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new ItemBuyBinding((ConstraintLayout) rootView, buyAmount, buyAmountPerIssue,
          buyDiscount, buyExpand, buyGroupOption1, buyHelp, buyMonthlySubscription, buyOption1,
          buyOption1Icon, buyOption2, buyOption3, buyOptionsLayout, buyRecommendation,
          buySubscription);
    }
    // getResourceName turns the numeric id into its full resource name, in package:type/entry
    // form, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
