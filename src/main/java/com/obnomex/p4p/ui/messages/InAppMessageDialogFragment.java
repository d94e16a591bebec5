/*
 * Shows a list of in-app messages passed as a parcelable list, one at a time, with left and right
 * buttons and an "n / total" indicator when there is more than one. HTML messages load into a
 * WebView from their downloaded file URL, or from the message text used as a URL; any other type
 * is shown as scrollable plain text. Each time a message is shown it is confirmed through the app
 * state. After onResume the fragment listens for "evInappMessageContentUpdated" and redraws the
 * current message when the event carries an equal message.
 */
package com.obnomex.p4p.ui.messages;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4plib.R;

import java.util.ArrayList;

public class InAppMessageDialogFragment extends MessageDialogFragment implements EvReceiver {

	private static final String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();
	/**
	 * Argument key for the ArrayList of InappMessage objects read in onCreate.
	 */
	public static final String PENDING_MESSAGES = "pendingMessages";

	// web view in this layout
	private WebView mInAppMsgWebView;
	private TextView mInAppMsgPlainTextView;

	// inapp messages and pointer to the current
	private ArrayList<InappMessage> mInAppMsgs = null;
	private InappMessage mCurrentInAppMsg = null;
	/**
	 * Position of mCurrentInAppMsg in mInAppMsgs; set to 0 in setup and changed only by the arrow
	 * listener, which updates both together.
	 */
	private int mCurrentInAppMsgIdx;

	private ImageButton mInAppMsgLeft;
	private ImageButton mInAppMsgRight;
	private TextView mInAppMsgIndicator;

	/**
	 * False for a null list or an index outside 0..size-1, which stops the arrows at both ends.
	 */
	private boolean checkIsNewInAppIdxIsAvailable(int idx) {
		if (mInAppMsgs == null) {
			return false;
		} else if (idx < 0 || idx >= mInAppMsgs.size()) {
			return false;
		} else {
			return true;
		}
	}

	private final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With three messages at index 0, left does nothing and right moves to index 1; at
			// index 2, right does nothing, so there is no wrap-around.
			if (v == mInAppMsgLeft) {
				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
					mCurrentInAppMsgIdx--;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
					showInAppMsg();
				}
			} else if (v == mInAppMsgRight) {
				if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
					mCurrentInAppMsgIdx++;
					mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
					showInAppMsg();
				}
			}
		}
	};

	private void showInAppMsg() {
		Exception e;

		// Null when the list is missing or empty, so nothing is shown.
		if (mCurrentInAppMsg == null) return;

		// The indicator is looked up only when there are several messages, so the same size check
		// guards it here; index 1 of 3 shows "2 / 3".
		if (mInAppMsgs.size() > 1) {
			mInAppMsgIndicator.setText((mCurrentInAppMsgIdx + 1) + " / " + mInAppMsgs.size());
		}

		// The comparison is case-sensitive, so any type other than exactly "HTML" is shown as
		// plain text.
		if (mCurrentInAppMsg.getType().equals("HTML")) {
			mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
			mInAppMsgWebView.setVisibility(View.VISIBLE);
			try {
				String fileUrl = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
				// Without a downloaded file, the message text itself is used as the URL to load.
				if (fileUrl == null) {
					mInAppMsgWebView.loadUrl(mCurrentInAppMsg.getMessgeText());
				} else {
					mInAppMsgWebView.loadUrl(fileUrl);
				}

				// loadUrl returns before the page finishes loading, so the message is confirmed
				// when loading starts.
				onMessageLoaded(mCurrentInAppMsg);

			} catch (Exception ex) {
				e = ex;
			}
		} else {
			try {
				mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
				mInAppMsgWebView.setVisibility(View.INVISIBLE);
				mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
				onMessageLoaded(mCurrentInAppMsg);
			} catch (Exception ex) {
				e = ex;
			}
		}
	}

	@Override
	public boolean handleBackPressed() {
		// returning true if we can handle back pressed event

		if (mInAppMsgWebView.getVisibility() == View.VISIBLE && mInAppMsgWebView.canGoBack()) {
			mInAppMsgWebView.goBack();
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Stays null when the key is missing, and then no message is shown.
			mInAppMsgs = getArguments().getParcelableArrayList(PENDING_MESSAGES);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(dialogLayoutResId, container, false);
		setOnCreateViewForInAppMsg(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// From this point uiEvent receives content-update events.
		EV.register("evInappMessageContentUpdated", this);
	}

	/**
	 * Every caller shown passes mCurrentInAppMsg, and that is the message confirmed; navigating
	 * back to a message or an update event confirms it again.
	 */
	protected void onMessageLoaded(InappMessage loadedMessage) {
		App.get().getState().getP4PAppData().getInappMessage().confirmMessage(mCurrentInAppMsg);
	}

	protected View setOnCreateViewForInAppMsg(View layout) {
		// responseible for mapping all controls and event handlers

		mToolbar = (View) layout.findViewById(R.id.InAppMsgToolbarLayout);

		// close button
		mCloseButton = layout.findViewById(R.id.InAppMsg_CloseButton);
		if (mCloseButton != null) {
			mCloseButton.setOnClickListener(closeClickListener);
		}

		// in-app message webview
		mInAppMsgWebView = (WebView) layout.findViewById(R.id.InAppMsgWebView);
		mInAppMsgWebView.setVisibility(View.INVISIBLE);
		mInAppMsgWebView.setTag(this);
		mInAppMsgWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mInAppMsgWebView.getSettings().setAllowFileAccess(true);
		if (opensLinksInExternalBrowser) {
			mInAppMsgWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
		} else {
			InappBrowserActivity.attachAsLinkHandler(mInAppMsgWebView, null, true);
		}

		mInAppMsgPlainTextView = (TextView) layout.findViewById(R.id.InAppMsgTextView);
		mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
		mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

		// The arrows and indicator are wired only for more than one message; with a single message
		// they stay null, which showInAppMsg handles through its own size check.
		if (mInAppMsgs != null && mInAppMsgs.size() > 1) {
			mInAppMsgLeft = (ImageButton) layout.findViewById(R.id.InAppMsgToolbarBtnLeft);
			if (mInAppMsgLeft != null) {
				mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
			}

			mInAppMsgRight = (ImageButton) layout.findViewById(R.id.InAppMsgToolbarBtnRight);
			if (mInAppMsgRight != null) {
				mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
			}

			mInAppMsgIndicator = (TextView) layout.findViewById(R.id.InAppMsgToolbarCountTxt);
		}

		// Display always begins with the first message in the list.
		mCurrentInAppMsgIdx = 0;
		if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
			mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
			showInAppMsg();
		}

		return layout;
	}

	@Override
	public boolean uiEvent(String eventName, Object data) {
		// Events that arrive while the fragment is not added or is being removed are ignored and
		// return false.
		if (!isAdded() || isRemoving()) return false;

		if (eventName != null) {
			if (eventName.equalsIgnoreCase("evInappMessageContentUpdated")) {
				// The event data is expected to be an InappMessage; only an update equal to the
				// displayed message triggers a redraw and a new confirmation.
				InappMessage im = (InappMessage) data;
				if (im.equals(mCurrentInAppMsg)) {
					showInAppMsg();
				}
			}
		}
		// Returns true for any event while the fragment is attached, including names it does not
		// handle.
		return true;
	}
}
