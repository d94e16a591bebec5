/*
 * Wraps the item_session_question layout: a LinearLayoutCompat root with required answer and
 * question TextViews. Inflation feeds bind, which finds answer_text first, then question_text. It
 * either returns a holder with both or throws a NullPointerException naming the first ID it could
 * not find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionQuestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView answerText;

  @NonNull
  public final TextView questionText;

  private ItemSessionQuestionBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView answerText, @NonNull TextView questionText) {
    this.rootView = rootView;
    this.answerText = answerText;
    this.questionText = questionText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation; the caller decides where getRoot() is added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_question, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionQuestionBinding bind(@NonNull View rootView) {
    // On a missing view, id still holds the ID that was looked up last.
    int id;
    // If both children are missing, the message names answer_text, because it is looked up first
    // and the block is left at that point.
    missingId: {
      id = R.id.answer_text;
      TextView answerText = ViewBindings.findChildViewById(rootView, id);
      if (answerText == null) {
        break missingId;
      }

      id = R.id.question_text;
      TextView questionText = ViewBindings.findChildViewById(rootView, id);
      if (questionText == null) {
        break missingId;
      }

      // Cast fails with ClassCastException if the root is not a LinearLayoutCompat.
      return new ItemSessionQuestionBinding((LinearLayoutCompat) rootView, answerText, questionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
