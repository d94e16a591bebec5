/*
 * Builds one gallery page from the fragment's argument Bundle. onCreateView inflates the page
 * layout and copies the four string arguments into fields. It then starts loading the picture into
 * the PictureView and fills the number, description and credit text views, each parsed as HTML.
 * The arguments must be set before the view is created, or the page stays empty.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PictureView;

/**
 * One page of a {@link GalleryFragment}: the picture with its number ("3/10"), description and
 * credit. The arguments are set by {@link GalleryFragment#createGalleryPageFragmentWithArguments}.
 */
public class GalleryPageFragment extends Fragment {

	/**
	 * These are the Bundle keys; whoever builds the arguments must use these same constants,
	 * because a missing key simply reads as null here.
	 */
	public static final String ARG_FILE_URI = "galleryFileUri";
	public static final String ARG_ITEM_NUMBER = "galleryItemNumber";
	public static final String ARG_CREDIT = "galleryCredit";
	public static final String ARG_DESCRIPTION = "galleryDescription";

	protected String mFileUri;
	/** null when the gallery has only one picture */
	protected String mNumberStr;
	protected String mCredit;
	protected String mDescription;

	protected PictureView mPictureView;
	protected TextView mNumberTextView;
	protected TextView mDescriptionTextView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gallery_page_fragment, container, false);

		Bundle args = getArguments();
		// Without arguments the bare layout is returned and every field stays null.
		if (args == null) return view;

		mFileUri = args.getString(ARG_FILE_URI);
		mNumberStr = args.getString(ARG_ITEM_NUMBER);
		mCredit = args.getString(ARG_CREDIT);
		mDescription = args.getString(ARG_DESCRIPTION);

		View pictureView = view.findViewById(R.id.galleryPagePictureView);
		// The instanceof check also covers a layout without that id, where findViewById returns
		// null.
		if (pictureView instanceof PictureView) {
			mPictureView = (PictureView) pictureView;
			mPictureView.loadPicture(mFileUri);
		}

		mNumberTextView = view.findViewById(R.id.galleryInfoNumber);
		if (mNumberTextView != null) mNumberTextView.setText(mNumberStr == null ? "" : Html.fromHtml(mNumberStr));

		mDescriptionTextView = view.findViewById(R.id.galleryInfoDescription);
		if (mDescriptionTextView != null) mDescriptionTextView.setText(mDescription == null ? "" : Html.fromHtml(mDescription));

		TextView creditTextView = view.findViewById(R.id.galleryInfoCredit);
		if (creditTextView != null) {
			creditTextView.setText(mCredit == null ? "" : Html.fromHtml(mCredit));
			// A null or empty credit hides its view entirely (GONE) so it takes no space, while a
			// null number or description only shows blank text.
			creditTextView.setVisibility(mCredit == null || mCredit.length() == 0 ? View.GONE : View.VISIBLE);
		}
		return view;
	}
}
