/*
 * Gallery screen variant that swaps in a zoom layout and a fragment chain ending in its own page
 * fragment. The activity supplies the layout id and the gallery fragment, the gallery fragment
 * creates the page fragments, and each page fills itself from its arguments. A page loads its
 * picture, shows the item number, and shows the description followed by a credit that is styled
 * with a different font and color.
 */
package com.obnomex.app.htmlreader;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.obnomex.app.R;
import com.obnomex.app.gui.CustomTypefaceSpan;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gallery.GalleryFragment;
import com.obnomex.util.gallery.GalleryPageFragment;
import com.obnomex.util.gui.PictureView;

/**
 * Activity for FAZ gallery (with zoom effect)
 */
public class ZoomGalleryActivity extends GalleryActivity {
    @Override
    protected int getLayoutId() {
        // Overrides the base layout so this activity inflates the zoom variant.
        return R.layout.activity_gallery_zoom;
    }

    @Override
    protected GalleryFragment createGalleryFragment() {
        return new ZoomGalleryFragment();
    }

    /**
     * Differs from its parent only in which page fragment it creates.
     */
    public static class ZoomGalleryFragment extends GalleryActivity.FAZGalleryFragment {
        @Override
        public GalleryPageFragment createGalleryPageFragment() {
            return new ZoomGalleryPageFragment();
        }

    }

    public static class ZoomGalleryPageFragment extends GalleryActivity.FAZGalleryPageFragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.gallery_page_fragment, container, false);

            Bundle args = getArguments();
            // Without arguments the inflated layout is returned with no picture or text filled in.
            if (args == null) {
                return view;
            }

            // The argument keys must match the ones used where the page fragment's arguments are
            // set.
            mFileUri = args.getString("galleryFileUri");
            mNumberStr = args.getString("galleryItemNumber");
            mCredit = args.getString("galleryCredit");
            mDescription = args.getString("galleryDescription");

            mPictureView = (PictureView) view.findViewById(R.id.galleryPagePictureView);
            mPictureView.loadPicture(mFileUri);

            mNumberTextView = (TextView) view.findViewById(R.id.galleryInfoNumber);
            // HTML tags are stripped from the number.
            mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr));

            // The description is parsed as HTML, while the credit has its tags stripped and stays
            // plain text.
            CharSequence descString = Html.fromHtml(mDescription);
            String creditStr = TextUtils.removeHtmlTags(mCredit);
            // Two spaces separate the credit from the description, added only when a credit
            // exists, so an empty credit leaves no trailing gap.
            if (creditStr.length() > 0) {
                creditStr = "  " + creditStr;
            }

            // Change typeface for descString and creditStr
            Spannable spannable = new SpannableString(descString + creditStr);

            Typeface sansTypeFace = ResourcesCompat.getFont(getContext(), R.font.source_sans3_regular);
            // The sans span covers exactly the description, e.g. a 10-character description gets
            // span 0 to 10; with credit "  Foto" the serif span below covers 10 to 16.
            spannable.setSpan(new CustomTypefaceSpan("sans-serif", sansTypeFace, ResourcesCompat.getColor(getContext().getResources(), R.color.white, null)), 0, descString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            if (creditStr.length() > 0) {
                Typeface serifTypeFace = ResourcesCompat.getFont(getContext(), R.font.source_serif4_regular);
                spannable.setSpan(new CustomTypefaceSpan("serif", serifTypeFace, ResourcesCompat.getColor(getContext().getResources(), R.color.galleryInfoCreditTextColor, null)), descString.length(), descString.length() + creditStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            mDescriptionTextView = (TextView) view.findViewById(R.id.galleryInfoDescription);
            // Set as SPANNABLE so the text view keeps the spans as set.
            mDescriptionTextView.setText(spannable, TextView.BufferType.SPANNABLE);

            return view;
        }

    }

}
