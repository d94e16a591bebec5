/*
 * Animates a reader screen between three layouts: an expanded top bar, a shrunk top bar and an
 * article layout. In the expanded and shrunk layouts the bottom bar has zero height; in the
 * article layout the top and bottom bars use fixed dimension resources. Each public entry point
 * (expandTopBar, shrinkTopBar, showArticleTopBar) calls a private builder. The builder collects
 * ValueAnimators that write heights and margins straight into the views' LayoutParams, then plays
 * them together in animatorExpandingSet or animatorDeflatingSet. While either set is running, any
 * new transition request is ignored. mLastAnimationEnd is stamped when a set ends, and a request
 * within a short window afterwards only snaps the web view margins. Subclasses supply the player
 * height added to every bottom margin and whether the progress row counts toward the top bar
 * height; setWebView must be called before the web view margins take part.
 */
package com.obnomex.app.htmlreader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.app.R;
import com.obnomex.app.pdfreader.PdfArticleActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract because every transition asks the subclass for currentPlayerHeight and
 * isProgressVisible, and both answers can change between calls.
 */
public abstract class ArticleTopBarTransitions {

    /**
     * Used both as the duration of every animator set and for the alpha fades of the subtitle and
     * headers, so all parts of a transition finish together.
     */
    public static final long TOP_BAR_ANIM_TIME_IN_MS = 300L;
    private Activity activity;
    /**
     * Stays null until setWebView is called; every margin step checks for null and is skipped in
     * that case.
     */
    private View webView;
    private View mBottomBar;
    private View mTopBar;
    private View mTopBarSearch;
    private View mTopBarSubtitleText;
    /**
     * Base pixel height of the expanded bar, without the divider and progress row; getTopBarHeight
     * adds those two parts.
     */
    private int mTopBarHeight;
    /**
     * Base pixel height of the shrunk bar, likewise without the divider and progress row, which
     * getTopBarDeflatedHeight adds.
     */
    private int mTopBarDeflatedHeight;
    /**
     * Wall-clock milliseconds at which the last animator set ended. The value 0 means no set has
     * ended yet, so the elapsed time is huge and the snap window is not hit.
     */
    private long mLastAnimationEnd = 0L;
    /**
     * Looked up once from the activity's layout. setupHeader uses these views without a null
     * check, so the layout must contain these ids.
     */
    private final View mSmallHeader;
    private final View mBigHeader;
    private final View mArticleHeader;

    /**
     * Replaced by a new set on each expand or article transition; its isRunning state blocks every
     * other transition.
     */
    private AnimatorSet animatorExpandingSet;
    /**
     * Replaced by a new set on each shrink transition; it blocks the other transitions in the same
     * way.
     */
    private AnimatorSet animatorDeflatingSet;

    /**
     * The views must already be inflated in the activity, because the headers are resolved here.
     * The return value of setTopBarHeights is not needed, since nothing has been laid out yet.
     */
    public ArticleTopBarTransitions(Activity activity, View mTopBar, View mTopBarSubtitleText, View mTopBarSearch, View mBottomBar,
                                    int mTopBarHeight, int mTopBarDeflatedHeight) {
        this.mTopBar = mTopBar;
        this.mBottomBar = mBottomBar;
        this.mTopBarSearch = mTopBarSearch;
        this.mTopBarSubtitleText = mTopBarSubtitleText;
        this.activity = activity;

        mSmallHeader = activity.findViewById(R.id.small_header);
        mBigHeader = activity.findViewById(R.id.big_header);
        mArticleHeader = activity.findViewById(R.id.article_header);

        setTopBarHeights(mTopBarHeight, mTopBarDeflatedHeight);

        // Both fields are still null here, so two sets that are never started are always created.
        // The transition methods can then call isRunning on them before the first transition
        // without a null check.
        if(animatorExpandingSet == null) {
            animatorExpandingSet = setupAnimatorSet();
        }

        if(animatorDeflatingSet == null) {
            animatorDeflatingSet = setupAnimatorSet();
        }
    }

    /**
     * Builds an empty set with the shared duration. AnimatorSet.setDuration also applies to the
     * child animators added later, so each height and margin animator runs for 300 ms.
     */
    private AnimatorSet setupAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(TOP_BAR_ANIM_TIME_IN_MS);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This timestamp feeds the 100 ms and 200 ms snap checks in the transition
                // methods.
                mLastAnimationEnd = System.currentTimeMillis();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorSet;
    }

    /**
     * Pixels added to every target bottom margin of the web view, both in animations and in
     * setWebViewMargins, so content stays clear of the player.
     */
    public abstract int currentPlayerHeight();
    /**
     * Decides whether the reader_ppd_bar_height resource is included in the target top bar height.
     */
    public abstract boolean isProgressVisible();

    /**
     * The search view is made visible before the transition starts. If the transition is blocked
     * by a running set, the view stays visible anyway.
     */
    public void expandTopBar() {
        if(mTopBarSearch != null) mTopBarSearch.setVisibility(View.VISIBLE);
        expandSmartphoneTopBar();
    }

    /**
     * Targets a top bar of divider + progress row + mTopBarHeight and a bottom bar of 0. It also
     * fades the subtitle in and swaps the small header for the big one.
     */
    private void expandSmartphoneTopBar() {
        // Requests made during a running transition are dropped, not queued, so the bars keep
        // whatever the running set ends with.
        if(animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            // do not do anything if animation is running
            return;
        }

        // expand the top bar down to a defined height & hide the bottom bar
        // also show subtitle text
        int finalTopBarHeight = getTopBarHeight(isProgressVisible());
        int finalBottomMargin = 0;

        // Example: a set ended at t=1000 and the call comes at t=1050; 50 < 100, so only the web
        // view margins jump to their targets and the bar heights stay as they are.
        if(System.currentTimeMillis() - mLastAnimationEnd < 100) {
            // last transition has ended not long ago, stop transition and go to desired heights
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        // These same LayoutParams objects are written on every animation frame. requestLayout is
        // then needed, because changing a field alone does not trigger a relayout.
        final ViewGroup.LayoutParams layoutParamsTopBar = mTopBar.getLayoutParams();
        final ViewGroup.LayoutParams layoutParamsBottomBar = mBottomBar.getLayoutParams();

        // set final state directly if nothing's to do anyway. i.e.: if this is the initial call
        if(layoutParamsTopBar.height == finalTopBarHeight && layoutParamsBottomBar.height == 0) {
            // The bars are already at their targets; setWebViewMargins writes the margins only if
            // they differ.
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        List<ValueAnimator> valueAnimatorList = new ArrayList<>();

        // top bar height animation;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParamsTopBar.height, finalTopBarHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsTopBar.height = (Integer) valueAnimator.getAnimatedValue();
                mTopBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // bottom bar height animation;
        valueAnimator = ValueAnimator.ofInt(layoutParamsBottomBar.height, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsBottomBar.height = (Integer) valueAnimator.getAnimatedValue();
                mBottomBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // webView margins animation
        if(webView != null) {
            // Assumes the web view's parent gives it MarginLayoutParams; any other parent type
            // makes this cast throw ClassCastException.
            final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            // top margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.topMargin, finalTopBarHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.topMargin = (int) valueAnimator.getAnimatedValue();
                    // The field is read on every frame rather than captured; the layout request is
                    // skipped if it is null.
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);

            // bottom margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.bottomMargin, finalBottomMargin + currentPlayerHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.bottomMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);
        }

        // top bar subtitle alpha animation
        if(mTopBarSubtitleText != null) {
            // This ViewPropertyAnimator runs outside the set, so it affects neither isRunning nor
            // mLastAnimationEnd.
            mTopBarSubtitleText.animate().alpha(1).setDuration(TOP_BAR_ANIM_TIME_IN_MS).start();
        }

        // big/small header swap opacity animation (also make it gone when it's not shown)
        setupHeader(mSmallHeader, false);
        setupHeader(mBigHeader, true);

        // The list becomes an array because playTogether takes varargs.
        ValueAnimator[] valueAnimatorArray = new ValueAnimator[valueAnimatorList.size()];
        valueAnimatorArray = valueAnimatorList.toArray(valueAnimatorArray);
        // A new set is created on each run, so the finished set and its listener are dropped. Its
        // end listener restamps mLastAnimationEnd.
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(valueAnimatorArray);
        animatorExpandingSet.start();
    }

    /**
     * Performs the same expand as expandSmartphoneTopBar, including the guard, the snap window and
     * the margin targets, but leaves the small and big headers untouched.
     */
    private void expandTabletTopBar() {
        if(animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            // do not do anything if animation is running
            return;
        }

        // expand the top bar down to a defined height & hide the bottom bar
        // also show subtitle text
        int finalTopBarHeight = getTopBarHeight(isProgressVisible());
        int finalBottomMargin = 0;

        if(System.currentTimeMillis() - mLastAnimationEnd < 100) {
            // last transition has ended not long ago, stop transition and go to desired heights
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        final ViewGroup.LayoutParams layoutParamsTopBar = mTopBar.getLayoutParams();
        final ViewGroup.LayoutParams layoutParamsBottomBar = mBottomBar.getLayoutParams();

        // set final state directly if nothing's to do anyway
        if(layoutParamsTopBar.height == finalTopBarHeight && layoutParamsBottomBar.height == 0) {
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        List<ValueAnimator> valueAnimatorList = new ArrayList<>();

        // top bar height animation;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParamsTopBar.height, finalTopBarHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsTopBar.height = (Integer) valueAnimator.getAnimatedValue();
                mTopBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // bottom bar height animation;
        valueAnimator = ValueAnimator.ofInt(layoutParamsBottomBar.height, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsBottomBar.height = (Integer) valueAnimator.getAnimatedValue();
                mBottomBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // webView margins animation
        if(webView != null) {
            final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            // top margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.topMargin, finalTopBarHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.topMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);

            // bottom margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.bottomMargin, finalBottomMargin + currentPlayerHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.bottomMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);
        }

        // top bar subtitle alpha animation
        if(mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(1).setDuration(TOP_BAR_ANIM_TIME_IN_MS).start();
        }

        ValueAnimator[] valueAnimatorArray = new ValueAnimator[valueAnimatorList.size()];
        valueAnimatorArray = valueAnimatorList.toArray(valueAnimatorArray);
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(valueAnimatorArray);
        animatorExpandingSet.start();
    }

    /**
     * Sets alpha to 0 before making the view VISIBLE, so a fade-in that follows starts fully
     * transparent instead of flashing.
     */
    private Runnable showViewRunnable(final View view) {
        return new Runnable() {
            @Override
            public void run() {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike the GONE that setupHeader sets after a
     * fade-out.
     */
    private Runnable hideViewRunnable(final View view) {
        return new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Fades out the article header and makes it gone once the animation has ended.
     */
    public void hideArticleTopBar() {
        // Touches neither the bar heights nor the animator sets, so a running transition does not
        // block it.
        setupHeader(mArticleHeader, false);
    }

    /**
     * View.animate() returns the same animator for a view each time, and setListener replaces its
     * previous listener. The latest call therefore decides the final visibility. VISIBLE is set at
     * start so a GONE view can be seen fading in; GONE is set at end so the header frees its space
     * only after it has faded out.
     */
    private void setupHeader(View headerView, boolean show) {
        headerView.animate().alpha(show ? 1 : 0).setDuration(TOP_BAR_ANIM_TIME_IN_MS)
                .setListener(new AnimatorListenerBase() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if(show) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if(!show) {
                            headerView.setVisibility(View.GONE);
                        }
                    }
                }).start();
    }

    /**
     * showArticleTopBar also stores its set in animatorExpandingSet, so this also reports true
     * during that transition.
     */
    public boolean expandingSetAnimationRunning() {
        return animatorExpandingSet.isRunning();
    }

    /**
     * Setting the timestamp to 0 moves it far outside the snap window, so the next transition
     * animates even if a set ended moments ago.
     */
    public void resetLastAnimationEndTime() {
        mLastAnimationEnd = 0;
    }

    /**
     * The search view is set to GONE here, whereas expandTopBar and shrinkTopBar set it to
     * VISIBLE.
     */
    public void showArticleTopBar() {
        if (mTopBarSearch != null) mTopBarSearch.setVisibility(View.GONE);
        showSmartphoneArticleTopBar();
    }

    /**
     * Asks the hosting activity; returns false for a null activity or any other activity type.
     */
    private boolean isTabletUi() {
        if(activity != null && activity instanceof HtmlActivity) {
            return ((HtmlActivity) activity).isTabletUi();
        } else if(activity != null && activity instanceof PdfArticleActivity) {
            return ((PdfArticleActivity) activity).isTabletUi();
        }

        return false;
    }

    /**
     * Only an HtmlActivity host can make this return true.
     */
    private boolean isWoche() {
        return activity != null && activity instanceof HtmlActivity && ((HtmlActivity) activity).isWoche();
    }

    /**
     * Unlike expand, the top target uses the reader_top_bar_height resource in place of
     * mTopBarHeight, and the bottom bar grows to reader_bottom_bar_height. Example: divider 1,
     * progress 4, top 56, bottom 48 give a top bar of 61, a bottom bar of 48 and a web view bottom
     * margin of 48 + player height.
     */
    private void showSmartphoneArticleTopBar() {
        if(animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            // do not do anything if animation is running
            return;
        }

        // expand the top bar down to a defined height & show the bottom bar
        // also hide subtitle text
        int finalTopBarHeight = getDimension(R.dimen.readerTopBarDividerHeight) +
                getProgressBarHeight(isProgressVisible()) +
                getDimension(R.dimen.reader_top_bar_height);
        int finalBottomMargin = getDimension(R.dimen.reader_bottom_bar_height);

        if(System.currentTimeMillis() - mLastAnimationEnd < 100) {
            // last transition has ended not long ago, stop transition and go to desired heights
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        // stopping deflating animation
        if(animatorDeflatingSet.isRunning()) {
            animatorDeflatingSet.cancel();
        }

        final ViewGroup.LayoutParams layoutParamsTopBar = mTopBar.getLayoutParams();
        final ViewGroup.LayoutParams layoutParamsBottomBar = mBottomBar.getLayoutParams();

        // set final state directly if nothing's to do anyway. i.e.: if this is the initial call
        if(layoutParamsTopBar.height == finalTopBarHeight && layoutParamsBottomBar.height == finalBottomMargin) {
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        List<ValueAnimator> valueAnimatorList = new ArrayList<>();

        // top bar height animation;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParamsTopBar.height, finalTopBarHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsTopBar.height = (Integer) valueAnimator.getAnimatedValue();
                mTopBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // bottom bar height animation;
        valueAnimator = ValueAnimator.ofInt(layoutParamsBottomBar.height, finalBottomMargin);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsBottomBar.height = (Integer) valueAnimator.getAnimatedValue();
                mBottomBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // webView margins animation
        if(webView != null) {
            final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            // top margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.topMargin, finalTopBarHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.topMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);

            // bottom margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.bottomMargin, finalBottomMargin + currentPlayerHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.bottomMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);
        }

        // top bar subtitle alpha animation
        if(mTopBarSubtitleText != null) {
            // The subtitle fades out while the article bar is shown.
            mTopBarSubtitleText.animate().alpha(0).setDuration(TOP_BAR_ANIM_TIME_IN_MS).start();
        }

        // The article header becomes VISIBLE and fades in; hideArticleTopBar reverses this.
        setupHeader(mArticleHeader, true);

        ValueAnimator[] valueAnimatorArray = new ValueAnimator[valueAnimatorList.size()];
        valueAnimatorArray = valueAnimatorList.toArray(valueAnimatorArray);
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(valueAnimatorArray);
        animatorExpandingSet.start();
    }

    /**
     * Uses reader_top_bar_height alone as the top target, without the divider or progress row. Its
     * snap window is 200 ms instead of 100 ms.
     */
    private void showTabletArticleTopBar() {
        if(animatorExpandingSet.isRunning() || animatorDeflatingSet.isRunning()) {
            // do not do anything if animation is running
            return;
        }

        // bring the top bar and the bottom bar to their full heights
        if(System.currentTimeMillis() - mLastAnimationEnd < 200) {
            // last transition has ended not long ago, stop transition and go to desired heights
            setWebViewMargins(webView,
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_top_bar_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_bottom_bar_height));
            return;
        }

        // stopping deflating animation
        if(animatorDeflatingSet.isRunning()) {
            animatorDeflatingSet.cancel();
        }

        final ViewGroup.LayoutParams layoutParamsTopBar = mTopBar.getLayoutParams();
        final ViewGroup.LayoutParams layoutParamsBottomBar = mBottomBar.getLayoutParams();

        // set final state directly if nothing's to do anyway. i.e.: if this is the initial call
        if(layoutParamsTopBar.height == activity.getResources().getDimensionPixelSize(R.dimen.reader_top_bar_height) &&
                layoutParamsBottomBar.height == activity.getResources().getDimensionPixelSize(R.dimen.reader_bottom_bar_height)) {

            setWebViewMargins(webView,
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_top_bar_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_bottom_bar_height));
            return;
        }

        List<ValueAnimator> valueAnimatorList = new ArrayList<>();

        // top bar height animation;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParamsTopBar.height,
                activity.getResources().getDimensionPixelSize(R.dimen.reader_top_bar_height));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsTopBar.height = (Integer) valueAnimator.getAnimatedValue();
                mTopBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // bottom bar height animation;
        valueAnimator = ValueAnimator.ofInt(layoutParamsBottomBar.height,
                activity.getResources().getDimensionPixelSize(R.dimen.reader_bottom_bar_height));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsBottomBar.height = (Integer) valueAnimator.getAnimatedValue();
                mBottomBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // webView margins animation
        if(webView != null) {
            final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            // top margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.topMargin,
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_top_bar_height));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.topMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);

            // bottom margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.bottomMargin,
                    activity.getResources().getDimensionPixelSize(R.dimen.reader_bottom_bar_height) + currentPlayerHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.bottomMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);
        }

        // top bar subtitle alpha animation
        if(mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(0).setDuration(TOP_BAR_ANIM_TIME_IN_MS).start();
        }

        ValueAnimator[] valueAnimatorArray = new ValueAnimator[valueAnimatorList.size()];
        valueAnimatorArray = valueAnimatorList.toArray(valueAnimatorArray);
        animatorExpandingSet = setupAnimatorSet();
        animatorExpandingSet.playTogether(valueAnimatorArray);
        animatorExpandingSet.start();
    }

    /**
     * Gives empty cancel and repeat callbacks, so the listener in setupHeader only implements
     * start and end.
     */
    private static abstract class AnimatorListenerBase implements Animator.AnimatorListener {

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    }

    /**
     * Shows the search view as expandTopBar does, then runs the shrink.
     */
    public void shrinkTopBar() {
        if(mTopBarSearch != null) mTopBarSearch.setVisibility(View.VISIBLE);
        shrinkSmartphoneTopBar();
    }

    /**
     * Uses animatorDeflatingSet, and its guard checks both sets, so an expand and a shrink never
     * run at the same time.
     */
    private void shrinkSmartphoneTopBar() {
        if(animatorDeflatingSet.isRunning() || animatorExpandingSet.isRunning()) {
            // do not do anything if animation is running
            return;
        }

        // shrink the top bar to its deflated height & hide the bottom bar
        int finalTopBarHeight = getTopBarDeflatedHeight(isProgressVisible());
        int finalBottomMargin = 0;

        if(System.currentTimeMillis() - mLastAnimationEnd < 100) {
            // last transition has ended not long ago, stop transition and go to desired heights
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        final ViewGroup.LayoutParams layoutParamsTopBar = mTopBar.getLayoutParams();
        final ViewGroup.LayoutParams layoutParamsBottomBar = mBottomBar.getLayoutParams();

        // set final state directly if nothing's to do anyway. i.e.: if this is the initial call
        if(layoutParamsTopBar.height == finalTopBarHeight && layoutParamsBottomBar.height == finalBottomMargin) {
            setWebViewMargins(webView, finalTopBarHeight, finalBottomMargin);
            return;
        }

        List<ValueAnimator> valueAnimatorList = new ArrayList<>();

        // top bar height animation;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParamsTopBar.height, finalTopBarHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsTopBar.height = (Integer) valueAnimator.getAnimatedValue();
                mTopBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // bottom bar height animation;
        valueAnimator = ValueAnimator.ofInt(layoutParamsBottomBar.height, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                layoutParamsBottomBar.height = (Integer) valueAnimator.getAnimatedValue();
                mBottomBar.requestLayout();
            }
        });
        valueAnimatorList.add(valueAnimator);

        // webView margins animation
        if(webView != null) {
            final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

            // top margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.topMargin, finalTopBarHeight);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.topMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);

            // bottom margin
            valueAnimator = ValueAnimator.ofInt(layoutParamsWebView.bottomMargin, finalBottomMargin + currentPlayerHeight());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    layoutParamsWebView.bottomMargin = (int) valueAnimator.getAnimatedValue();
                    if (webView != null) webView.requestLayout();
                }
            });
            valueAnimatorList.add(valueAnimator);
        }

        // top bar subtitle alpha animation
        if(mTopBarSubtitleText != null) {
            mTopBarSubtitleText.animate().alpha(0).setDuration(TOP_BAR_ANIM_TIME_IN_MS).start();
        }

        // big/small header swap opacity animation (also make it gone when it's not shown)
        setupHeader(mSmallHeader, true);
        setupHeader(mBigHeader, false);

        ValueAnimator[] valueAnimatorArray = new ValueAnimator[valueAnimatorList.size()];
        valueAnimatorArray = valueAnimatorList.toArray(valueAnimatorArray);
        // Stored in the deflating set, so expandingSetAnimationRunning reports false while a
        // shrink runs.
        animatorDeflatingSet = setupAnimatorSet();
        animatorDeflatingSet.playTogether(valueAnimatorArray);
        animatorDeflatingSet.start();
    }

    private void shrinkTabletTopBar() {

    }

    /**
     * Re-applies the expanded or shrunk state if the top bar currently has one of the matching heights.
     */
    public void updateTopBarHeight() {
        // get the actual height of the top bar
        int topBarHeight = mTopBar.getLayoutParams().height;

        // get expanded heights (with and without progress bar)
        int expandedHeightWithProgress = getTopBarHeight(true);
        // Example: with the bar at 57 (divider 1 + no progress + 56), progress turning visible
        // still matches here, and expandTopBar then moves the bar to 61.
        int expandedHeightWithoutProgress = getTopBarHeight(false);

        // compare heights to know if it is expanded
        if (topBarHeight == expandedHeightWithProgress || topBarHeight == expandedHeightWithoutProgress) {
            // application is in expanded mode.
            expandTopBar();
        }

        // get shrunk heights (with and without progress bar)
        int shrunkHeightWithProgress = getTopBarDeflatedHeight(true);
        int shrunkHeightWithoutProgress = getTopBarDeflatedHeight(false);

        // compare heights to know if it is shrunken
        if (topBarHeight == shrunkHeightWithProgress || topBarHeight == shrunkHeightWithoutProgress) {
            // application is in shrunken mode.
            shrinkTopBar();
        }
    }

    /**
     * Set both the TopBar's expanded and closed height;
     * @param topBarHeight the expanded height of the TopBar
     * @param topBarDeflatedHeight the closed height of the TopBar
     * @return true if topBarHeight or topBarDeflatedHeight have different values to the existing ones. False otherwise.
     */
    public boolean setTopBarHeights(int topBarHeight, int topBarDeflatedHeight) {
        // Only stores the values and reports whether either one changed. The caller decides
        // whether to relayout, for example through updateTopBarHeight.
        boolean updateTopBar = false;

        if (mTopBarHeight != topBarHeight) {
            mTopBarHeight = topBarHeight;
            updateTopBar = true;
        }

        if (mTopBarDeflatedHeight != topBarDeflatedHeight) {
            mTopBarDeflatedHeight = topBarDeflatedHeight;
            updateTopBar = true;
        }

        return updateTopBar;
    }

    /**
     * Returns 0 when the progress row is hidden, so it adds nothing to the summed heights.
     */
    private int getProgressBarHeight(boolean hasProgressBar) {
        if(!hasProgressBar) return 0;
        return activity.getResources().getDimensionPixelSize(R.dimen.reader_ppd_bar_height);
    }

    /**
     * Returns the resource converted to whole pixels for the current display.
     */
    private int getDimension(int dimenRes) {
        return activity.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * The sum of divider, optional progress row and the expanded base height; this is the target
     * used by expand and by updateTopBarHeight.
     */
    private int getTopBarHeight(boolean hasProgressBar) {
        return getDimension(R.dimen.readerTopBarDividerHeight) +
                getProgressBarHeight(hasProgressBar) +
                mTopBarHeight;
    }
    /**
     * The same sum as getTopBarHeight, but with the deflated base height.
     */
    private int getTopBarDeflatedHeight(boolean hasProgressBar) {
        return getDimension(R.dimen.readerTopBarDividerHeight) +
                getProgressBarHeight(hasProgressBar) +
                mTopBarDeflatedHeight;
    }

    /**
     * Passing null turns off all web view margin handling until a view is set again.
     */
    public void setWebView(View webView) {
        this.webView = webView;
    }

    /**
     * Callers pass the webView field. The bottom margin always has the current player height
     * added, and setLayoutParams is called only on a change, avoiding a needless relayout.
     */
    private void setWebViewMargins(View webView, final int topMargin, final int bottomMargin) {
        if(webView == null) {
            return;
        }

        final ViewGroup.MarginLayoutParams layoutParamsWebView = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();

        // The player height is part of the comparison, so a change in player height alone is
        // enough to rewrite the margins.
        if(layoutParamsWebView.topMargin != topMargin ||
                layoutParamsWebView.bottomMargin != bottomMargin + currentPlayerHeight()) {
            layoutParamsWebView.topMargin = topMargin;
            layoutParamsWebView.bottomMargin = bottomMargin + currentPlayerHeight();
            webView.setLayoutParams(layoutParamsWebView);
        }
    }
}
