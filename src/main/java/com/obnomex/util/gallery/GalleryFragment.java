package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.util.gui.FixedViewPager;

import java.util.ArrayList;

/**
 * A swipeable picture gallery: one {@link GalleryPageFragment} per picture. The pictures come in
 * the arguments, made with {@link #newArgBundleBuilder()}.
 */
public class GalleryFragment extends Fragment {

	private static final String ARG_URIS = "galleryUris";
	private static final String ARG_NUMBERS = "galleryNumbers";
	private static final String ARG_CREDITS = "galleryCredits";
	private static final String ARG_DESCRIPTIONS = "galleryDescriptions";

	/** the pager of the pages; its adapter is set once the view is created */
	protected ViewPager mPager;

	private ArrayList<String> mUris = new ArrayList<>();
	private ArrayList<String> mNumbers = new ArrayList<>();
	private ArrayList<String> mCredits = new ArrayList<>();
	private ArrayList<String> mDescriptions = new ArrayList<>();

	public static ArgBundleBuilder newArgBundleBuilder() {
		return new ArgBundleBuilder();
	}

	/**
	 * Collects the pictures of a gallery into the fragment arguments.
	 */
	public static class ArgBundleBuilder {

		private final ArrayList<String> mUris = new ArrayList<>();
		private final ArrayList<String> mNumbers = new ArrayList<>();
		private final ArrayList<String> mCredits = new ArrayList<>();
		private final ArrayList<String> mDescriptions = new ArrayList<>();

		/**
		 * @param fileUri the picture file
		 * @param number its number shown to the user, e.g. "3/10"
		 */
		public void addPicture(String fileUri, String number, String credit, String description) {
			mUris.add(fileUri);
			mNumbers.add(number);
			mCredits.add(credit);
			mDescriptions.add(description);
		}

		public Bundle build() {
			Bundle b = new Bundle();
			b.putStringArrayList(ARG_URIS, mUris);
			b.putStringArrayList(ARG_NUMBERS, mNumbers);
			b.putStringArrayList(ARG_CREDITS, mCredits);
			b.putStringArrayList(ARG_DESCRIPTIONS, mDescriptions);
			return b;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && args.getStringArrayList(ARG_URIS) != null) {
			mUris = args.getStringArrayList(ARG_URIS);
			mNumbers = args.getStringArrayList(ARG_NUMBERS);
			mCredits = args.getStringArrayList(ARG_CREDITS);
			mDescriptions = args.getStringArrayList(ARG_DESCRIPTIONS);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		FixedViewPager pager = new FixedViewPager(inflater.getContext());
		// FragmentStatePagerAdapter needs a pager with an id
		pager.setId(View.generateViewId());
		pager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mPager = pager;
		mPager.setAdapter(new GalleryPagerAdapter());
		return pager;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mPager = null;
	}

	/**
	 * @return a new, empty page fragment; subclasses return their own page type
	 */
	public GalleryPageFragment createGalleryPageFragment() {
		return new GalleryPageFragment();
	}

	/**
	 * @return a page fragment with the arguments of one picture; the number is left out when the
	 *         gallery has only one picture
	 */
	public GalleryPageFragment createGalleryPageFragmentWithArguments(String mediaFileUri, String number, String credit, String description) {
		GalleryPageFragment pageFragment = createGalleryPageFragment();
		Bundle args = pageFragment.getArguments();
		if (args == null) args = new Bundle();
		args.putString(GalleryPageFragment.ARG_FILE_URI, mediaFileUri);
		if (mUris.size() > 1) args.putString(GalleryPageFragment.ARG_ITEM_NUMBER, number);
		args.putString(GalleryPageFragment.ARG_CREDIT, credit);
		args.putString(GalleryPageFragment.ARG_DESCRIPTION, description);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	private class GalleryPagerAdapter extends FragmentStatePagerAdapter {

		GalleryPagerAdapter() {
			super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			return createGalleryPageFragmentWithArguments(mUris.get(position), mNumbers.get(position),
					mCredits.get(position), mDescriptions.get(position));
		}

		@Override
		public int getCount() {
			return mUris.size();
		}
	}
}
