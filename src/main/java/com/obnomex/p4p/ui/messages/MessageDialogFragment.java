/*
 * Base dialog fragment that reads the layout resource id, full-screen flag and external-browser
 * flag from its arguments in onCreate and picks a frameless style to match. Subclasses call
 * super.onCreate first so these fields are set before their onCreateView runs, and they use the
 * shared close listener and link-opening WebView client defined here.
 */
package com.obnomex.p4p.ui.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.p4p.core.P4PBaseDialogFragment;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.p4plib.R;

public class MessageDialogFragment extends P4PBaseDialogFragment {

	public static final String DIALOG_LAYOUT_RES_ID = "dialogLayoutResId";
	public static final String DIALOG_FULLSCREEN = "shouldDialogBeFullScreen";
	/**
	 * Key for the flag that makes subclasses use ExternalBrowserLinkOpenerWebViewClient instead of
	 * the in-app link handler.
	 */
	public static final String SHOULD_OPEN_EXTENRAL_BROWSER = "shouldOpenExternalBrowser";
	/**
	 * Stays 0 when no arguments are given.
	 */
	protected int dialogLayoutResId;
	protected boolean shouldDialogBeFullScreen = false;
	protected boolean opensLinksInExternalBrowser = false;

	protected View mToolbar, mCloseButton;

	protected View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};

	protected int getStyle() {
		if (shouldDialogBeFullScreen) {
			return R.style.AppTheme_ModalFullScreenDialog;
		} else {
			return R.style.AppTheme_ModalDialog;
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			dialogLayoutResId = getArguments().getInt(DIALOG_LAYOUT_RES_ID);
			shouldDialogBeFullScreen = getArguments().getBoolean(DIALOG_FULLSCREEN);
			opensLinksInExternalBrowser = getArguments().getBoolean(SHOULD_OPEN_EXTENRAL_BROWSER);
		}

		// Called after the arguments are read so getStyle sees the full-screen flag; without
		// arguments the normal modal style is used.
		setStyle(STYLE_NO_FRAME, getStyle());
	}

	/**
	 * The superclass client gets the first chance at each URL; otherwise an ACTION_VIEW intent
	 * opens it outside the app. It returns false when the URL is null or startActivity throws, for
	 * example when no app can handle the URL, so the WebView loads it itself.
	 */
	public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) {
				return true;
			}

			try {
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				} else {
					return false;
				}
			} catch (Throwable t) {
				return false;
			}

		}
	}
}
