/*
 * Inflates the article reader layout and gives typed access to its views. bind looks each view up
 * by id under the root: the top toolbar and the view pager are required, while the bottom toolbar
 * may be absent and is then left null. The included toolbar layouts are wrapped in their own
 * binding objects. The root RelativeLayout is exposed both through getRoot and as pdfMainLayout.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;

public final class ActivityArticleReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Null when no view with this id exists under the root, so callers must check it before use.
   */
  @Nullable
  public final ArticlePdfReaderBottomToolbarBinding pdfArticleBottomBarLayout;

  @NonNull
  public final ArticleReaderTopToolbarBinding pdfArticleTopBarLayout;

  @NonNull
  public final ArticleViewPager pdfArticleViewPager;

  @NonNull
  public final RelativeLayout pdfMainLayout;

  private ActivityArticleReaderBinding(@NonNull RelativeLayout rootView,
      @Nullable ArticlePdfReaderBottomToolbarBinding pdfArticleBottomBarLayout,
      @NonNull ArticleReaderTopToolbarBinding pdfArticleTopBarLayout,
      @NonNull ArticleViewPager pdfArticleViewPager, @NonNull RelativeLayout pdfMainLayout) {
    this.rootView = rootView;
    this.pdfArticleBottomBarLayout = pdfArticleBottomBarLayout;
    this.pdfArticleTopBarLayout = pdfArticleTopBarLayout;
    this.pdfArticleViewPager = pdfArticleViewPager;
    this.pdfMainLayout = pdfMainLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArticleReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArticleReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated against parent without being attached, so its layout params still come
    // from parent, and it is then added by hand; passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_article_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArticleReaderBinding bind(@NonNull View rootView) {
    int id;
    // Every break leaves this block with id holding the id of the view that was not found, which
    // the code after the block turns into an exception.
    missingId: {
      View pdfArticleBottomBarLayout = ViewBindings.findChildViewById(rootView, id = R.id.pdfArticleBottomBarLayout);
      // A missing bottom bar is not an error: the field simply stays null.
      ArticlePdfReaderBottomToolbarBinding pdfArticleBottomBarLayoutBinding = pdfArticleBottomBarLayout == null ? null : ArticlePdfReaderBottomToolbarBinding.bind(pdfArticleBottomBarLayout);
      View pdfArticleTopBarLayout = ViewBindings.findChildViewById(rootView, id = R.id.pdfArticleTopBarLayout);
      if (pdfArticleTopBarLayout == null) {
        break missingId;
      }
      ArticleReaderTopToolbarBinding pdfArticleTopBarLayoutBinding = ArticleReaderTopToolbarBinding.bind(pdfArticleTopBarLayout);

      ArticleViewPager pdfArticleViewPager = ViewBindings.findChildViewById(rootView, id = R.id.pdfArticleViewPager);
      if (pdfArticleViewPager == null) {
        break missingId;
      }

      // The root itself serves as pdfMainLayout; a root that is not a RelativeLayout fails this
      // cast.
      RelativeLayout pdfMainLayout = (RelativeLayout) rootView;

      return new ActivityArticleReaderBinding((RelativeLayout) rootView, pdfArticleBottomBarLayoutBinding,
          pdfArticleTopBarLayoutBinding, pdfArticleViewPager, pdfMainLayout);
    }
    // getResourceName gives the full package:type/name form of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
