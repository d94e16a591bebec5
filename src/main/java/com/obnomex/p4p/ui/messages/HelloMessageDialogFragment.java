/*
 * Shows up to three HTML messages (hello, update and eol) taken from the fragment arguments, each
 * in its own WebView, with tabs to switch between them. onCreate reads the three strings after the
 * superclass has read the layout id and link flag. onCreateView inflates that layout, and
 * setOnCreateViewForHelloMsg wires the views, loads each non-empty message and adds one tab for
 * it. Selecting a tab shows the WebView stored in its tag and hides the other two. Back presses
 * step back through the history of whichever WebView is visible.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;

public class HelloMessageDialogFragment extends MessageDialogFragment implements
		TabLayout.OnTabSelectedListener {

	private static final String LOG_TAG = HelloMessageDialogFragment.class.getSimpleName();

	/**
	 * Argument keys read in onCreate; a missing or empty string means that message gets no tab and
	 * its WebView stays hidden.
	 */
	public static final String HELLO_MESSAGE_STRING = "helloMessageString";
	public static final String UPDATE_MESSAGE_STRING = "updateMessageString";
	public static final String EOL_MESSAGE_STRING = "eolMessageString";

	protected TabLayout mTabLayout;

	// web view in this layout
	protected WebView mHelloMessageWebView, mUpdateMessageWebView, mEolMessageWebView;

	protected String helloMessage;
	protected String updateMessage;
	protected String eolMessage;

	private View setOnCreateViewForHelloMsg(View layout) {
		mToolbar = layout.findViewById(R.id.HelloMessageDialog_TopLayout);

		// close button
		mCloseButton = layout.findViewById(R.id.HelloMessageDialog_CloseButton);
		if (mCloseButton != null) {
			mCloseButton.setOnClickListener(closeClickListener);
		}

		mTabLayout = (TabLayout) layout.findViewById(R.id.HelloMessageDialog_TabLayout);

		// hello message webview
		mHelloMessageWebView = (WebView) layout.findViewById(R.id.HelloMessageDialog_HelloWebView);
		// Each WebView starts invisible and only onTabSelected makes one visible, so a message
		// without a tab is never shown.
		mHelloMessageWebView.setVisibility(View.INVISIBLE);
		mHelloMessageWebView.setTag(this);
		mHelloMessageWebView.getSettings().setAllowFileAccess(true);
		// The flag is read from the arguments in the superclass onCreate, which runs before
		// onCreateView reaches this point.
		if (opensLinksInExternalBrowser) {
			mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
		}

		// update message webview
		mUpdateMessageWebView = (WebView) layout
				.findViewById(R.id.HelloMessageDialog_UpdateWebView);
		mUpdateMessageWebView.setVisibility(View.INVISIBLE);
		mUpdateMessageWebView.setTag(this);
		mUpdateMessageWebView.getSettings().setAllowFileAccess(true);
		if (opensLinksInExternalBrowser) {
			mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
		}

		// eol message webview
		mEolMessageWebView = (WebView) layout.findViewById(R.id.HelloMessageDialog_EOLWebView);
		if (opensLinksInExternalBrowser) {
			mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
		}
		mEolMessageWebView.setVisibility(View.INVISIBLE);
		mEolMessageWebView.setTag(this);
		mEolMessageWebView.getSettings().setAllowFileAccess(true);

		mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The listener is attached before any tab is added, so the addTab calls below that pass
		// true fire onTabSelected and make the chosen WebView visible.
		mTabLayout.addOnTabSelectedListener(this);

		boolean hasAtLeastOneTab = false;
		// if there is any messaga, set them in the web view
		if (helloMessage != null && helloMessage.length() > 0) {
			try {
				// The UTF-8 bytes are Base64 encoded and passed with the "base64" encoding so
				// non-ASCII text survives and characters such as '#' or '%' in the HTML are not
				// read as URL syntax by loadData.
				String base64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mHelloMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The hello tab is added first, so whenever it exists it is the selected one.
			mTabLayout.addTab(
					mTabLayout.newTab().setText(getString(R.string.hello_message)).setTag(mHelloMessageWebView),
					true);
			hasAtLeastOneTab = true;
		}

		if (updateMessage != null && updateMessage.length() > 0) {
			try {
				String base64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mUpdateMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Selected only when no hello tab was added; for example, an empty hello and a
			// non-empty update make the update tab selected and visible.
			mTabLayout.addTab(
					mTabLayout.newTab().setText(getString(R.string.update_message))
							.setTag(mUpdateMessageWebView),
					!hasAtLeastOneTab);
			hasAtLeastOneTab = true;
		}


		if (eolMessage != null && eolMessage.length() > 0) {
			try {
				String base64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				mEolMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Selected only when neither earlier tab was added, so eol is shown first only when it
			// is the sole message.
			mTabLayout.addTab(
					mTabLayout.newTab().setText(getString(R.string.eol_message)).setTag(mEolMessageWebView),
					!hasAtLeastOneTab);
		}

		// The tab strip appears only with two or three tabs; a single message is still selected
		// and visible without it, and with no messages all three WebViews stay invisible.
		if (mTabLayout.getTabCount() > 1) {
			mTabLayout.setVisibility(View.VISIBLE);
		} else {
			mTabLayout.setVisibility(View.GONE);
		}

		return layout;
	}

	@Override
	public boolean handleBackPressed() {
		// returning true if we can handle back pressed event

		if (mHelloMessageWebView.getVisibility() == View.VISIBLE && mHelloMessageWebView.canGoBack()) {
			mHelloMessageWebView.goBack();
			return true;
		} else if (mUpdateMessageWebView.getVisibility() == View.VISIBLE
				&& mUpdateMessageWebView.canGoBack()) {
			mUpdateMessageWebView.goBack();
			return true;
		} else if(mEolMessageWebView.getVisibility() == View.VISIBLE
				&& mEolMessageWebView.canGoBack()){
			mEolMessageWebView.goBack();
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass reads the layout id, full-screen and external-browser flags and sets the
		// dialog style before the messages are read here.
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			updateMessage = getArguments().getString(UPDATE_MESSAGE_STRING);
			helloMessage = getArguments().getString(HELLO_MESSAGE_STRING);
			eolMessage = getArguments().getString(EOL_MESSAGE_STRING);
		}
	}

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// The layout must contain every id looked up in setOnCreateViewForHelloMsg, since only the
		// close button is null-checked there.
		View rootView = inflater.inflate(dialogLayoutResId, container, false);
		setOnCreateViewForHelloMsg(rootView);

		return rootView;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The tag is the WebView stored when the tab was created; hiding all three first
		// guarantees exactly one is visible after the switch.
		if (tab.getTag() != null && tab.getTag() instanceof WebView) {
			WebView webView = (WebView) tab.getTag();
			mHelloMessageWebView.setVisibility(View.INVISIBLE);
			mUpdateMessageWebView.setVisibility(View.INVISIBLE);
			mEolMessageWebView.setVisibility(View.INVISIBLE);
			webView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Nothing to do here, because onTabSelected already hides every WebView other than the new
	 * one.
	 */
	@Override
	public void onTabUnselected(TabLayout.Tab tab) {

	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}
}
