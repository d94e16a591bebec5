/*
 * Shows a four-page onboarding pager with a row of checkbox indicators, one per page. The inner
 * adapter creates a page fragment for each position and rebuilds or refreshes the indicator row
 * when its data changes or the current page changes. Tapping an indicator scrolls the pager to the
 * index stored in its tag. Finishing the activity marks onboarding as shown. Each page reports a
 * tracking view with its 1-based number when it becomes visible.
 */
package com.obnomex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends P4PBaseActivity implements View.OnClickListener {

    /**
     * Must match the cases in getItem, which cover positions 0 to 3; any other position yields a
     * null fragment.
     */
    private static final int NUM_PAGES = 4;

    private ViewPager mPager;
    private OnboardingPagerAdapter mPagerAdapter;
    private LinearLayout mPageControl;
    private View mCloseButton;
    private int lastTrackedPageIdx = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        // The result stays cancelled, since no other result is set.
        setResult(Activity.RESULT_CANCELED);

        // On smartphone layouts the screen is held in portrait, following the sensor.
        if (isSmartphoneUi())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        mPager = findViewById(R.id.onboarding_viewPager);
        mPageControl = findViewById(R.id.onboarding_pageControl);
        mCloseButton = findViewById(R.id.onboarding_closeButton);
        mCloseButton.setOnClickListener(this);


        mPagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Calls the adapter's override, which builds the indicators and checks page 0 before any
        // page becomes primary.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);
    }

    @Override
    public void finish() {
        // Any path that calls finish records onboarding as shown.
        FAZApp.get().setOnboardingShown();
        super.finish();
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {
            FAZApp.get().setOnboardingShown();
            finish();
        } else if (view.getParent() == mPageControl && view.getTag() instanceof Integer) {
            int index = (Integer) view.getTag();

            scrollToPage(index);
        }

    }

    protected void scrollToPage(int page) {
        mPager.setCurrentItem(page, true);
    }

    /**
     * Reuses the given checkbox or creates a new one with listener, size and margins; both paths
     * set the drawable and the page index tag.
     */
    private CheckBox createPageControlItem(CheckBox checkbox, int index) {
        if (checkbox == null) {
            checkbox = new CheckBox(this);
            checkbox.setOnClickListener(this);
            checkbox.setText(null);
            checkbox.setMinHeight(getResources().getDimensionPixelSize(R.dimen.onboarding_pageControlSize));
            checkbox.setMinWidth(getResources().getDimensionPixelSize(R.dimen.onboarding_pageControlSize));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The inner margin is split with ceil on the left and floor on the right, so an odd
            // 5px gives 3 + 2 and still totals 5.
            layoutParams.leftMargin = (int) Math.ceil(getResources().getDimensionPixelSize(R.dimen.onboarding_pageControlInnerMargin) / 2f);
            layoutParams.rightMargin = (int) Math.floor(getResources().getDimensionPixelSize(R.dimen.onboarding_pageControlInnerMargin) / 2f);
            checkbox.setLayoutParams(layoutParams);
        }
        checkbox.setButtonDrawable(R.drawable.onboarding_checkbox_dark);
        checkbox.setTag(index);

        return checkbox;
    }

    /**
     * Checks and disables only the box tagged with the current index, so it cannot be tapped
     * again; every other box is unchecked and enabled.
     */
    private void updatePageControl(int index) {

        for (int i = 0; i < mPageControl.getChildCount(); i++) {
            View child = mPageControl.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                if (checkBox.getTag() instanceof Integer &&
                        (int) ((Integer) checkBox.getTag()) == index) {
                    checkBox.setChecked(true);
                    checkBox.setEnabled(false);
                } else {
                    checkBox.setChecked(false);
                    checkBox.setEnabled(true);
                }
            }
        }
        if (lastTrackedPageIdx != index) {
            lastTrackedPageIdx = index;
        }

    }

    /**
     * Reuses existing boxes in order and then removes the leftovers. For example, 6 old boxes and
     * 4 pages retags the first four 0 to 3 and removes two; with no old boxes, four are created
     * and added at positions 0 to 3.
     */
    private void createPageControl() {
        List<CheckBox> oldBoxes = new ArrayList<CheckBox>();
        for (int i = 0; i < mPageControl.getChildCount(); i++) {
            View child = mPageControl.getChildAt(i);
            if (child instanceof CheckBox)
                oldBoxes.add((CheckBox) child);
        }

        // first create/find correct oldPageControl items for each index
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            CheckBox checkBox = createPageControlItem(oldBoxes.size() > 0 ? oldBoxes.remove(0) : null, i);
            // Reused boxes are already attached and are not added again.
            if (checkBox.getParent() == null)
                mPageControl.addView(checkBox, i);
        }

        // remove unneeded oldPageControl items
        while (oldBoxes.size() > 0) {
            CheckBox checkBox = oldBoxes.remove(0);
            if (checkBox.getParent() == mPageControl)
                mPageControl.removeView(checkBox);
        }
    }

    private class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tracks the primary page so that notifyDataSetChanged and setPrimaryItem can mark the
         * right indicator.
         */
        private int currentPage = 0;

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new OnboardingPage1Fragment();
                case 1:
                    return new OnboardingPage2Fragment();
                case 2:
                    return new OnboardingPage3Fragment();
                case 3:
                    return new OnboardingPage4Fragment();
                default:
                    return null;

            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            createPageControl();
            updatePageControl(currentPage);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            int oldPage = currentPage;
            currentPage = position;
            if ((position == 0 && oldPage != 0) || (position != 0 && oldPage == 0))
                createPageControl();
            updatePageControl(currentPage);
        }
    }

    public static class OnboardingPage1Fragment extends OnboardingPageFragment {

        @Override
        public int getImageResouceId() {
            return R.drawable.slide_1;
        }

        @Override
        public int getPageId() {
            return 0;
        }
    }

    public static class OnboardingPage2Fragment extends OnboardingPageFragment {

        @Override
        public int getImageResouceId() {
            return R.drawable.slide_2;
        }

        @Override
        public int getPageId() {
            return 1;
        }
    }

    public static class OnboardingPage3Fragment extends OnboardingPageFragment {

        @Override
        public int getImageResouceId() {
            return R.drawable.slide_3;
        }

        @Override
        public int getPageId() {
            return 2;
        }
    }

    public static class OnboardingPage4Fragment extends OnboardingPageFragment {

        @Override
        public int getImageResouceId() {
            return R.drawable.slide_4;
        }

        @Override
        public int getPageId() {
            return 3;
        }

    }

    /**
     * Each subclass supplies its slide image and 0-based page id; the fragment shows the image and
     * tracks its page when visible.
     */
    public abstract static class OnboardingPageFragment extends Fragment {

        private ImageView mImageView;

        public abstract int getImageResouceId();
        public abstract int getPageId();

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            final View layout = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

            mImageView = layout.findViewById(R.id.onboarding_page_imageView);
            mImageView.setImageResource(getImageResouceId());

            return layout;
        }

        /**
         * The pager adapter sets this hint on the current page; the tracked name is 1-based, so
         * page id 2 becomes "Onboarding - Seite 3".
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser) {
                String name = "Onboarding - Seite " + (getPageId() + 1);
                FAZTrackingManager.get().trackView(name);
            }
        }
    }

}
