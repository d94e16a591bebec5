/*
 * Manages one SZM session of the IOL library, records view, push, login, logout and orientation
 * events into it, and builds underscore-joined tags from issue, page and article data. Whether
 * tracking is allowed comes from the "prefIVWTrackingOn" preference when consent management is on,
 * and from FAZTrackingManager otherwise. startSession sets and setTrackingDisabled clears the
 * static mInitialized flag, and each log method checks that flag first, so events are silently
 * skipped until a session has started. The static tag builders share no state with the session
 * code.
 */
package com.obnomex.app.tracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.htmlreader.model.FAZHtmlPictureGallery;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import de.daltalix.lib.IOLDeviceOrientationEvent;
import de.daltalix.lib.IOLLoginEvent;
import de.daltalix.lib.IOLPushEvent;
import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionPrivacySetting;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.IOLViewEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Drives the SZM session of the DaltaLix IOL library. Logging calls do nothing until startSession
 * has run with tracking enabled.
 */
public class IVWTackingManager {
	private static final boolean DBG = false;

	/**
	 * Static, so the started state is shared by every instance of this class in the process.
	 */
	private static boolean mInitialized = false;
	private Context mContext;
	private String mAppIdentifier;
	IVWTackingManager(Application app) {
		mContext = app;
		mAppIdentifier = "YOUR_IVW_APP_ID";
	}

	/**
	 * Returns without touching the flag when tracking is disabled, and initializes at most once
	 * while mInitialized stays true.
	 */
	void startSession() {
		if (isTrackingDisabled()) {
			return;
		}


		if (!mInitialized) {
			try {
				// Any Throwable from the library is caught and printed, so a failure here does not
				// stop the caller.
				IOLSession.getSessionForType(IOLSessionType.SZM).initIOLSession(mContext, mAppIdentifier, false, IOLSessionPrivacySetting.ACK);
			}catch (Throwable th){
				th.printStackTrace();
			}

			// The flag is set whether or not the call above threw, so a failed initialization is
			// not retried by later startSession calls.
			mInitialized = true;
		}
	}

	/**
	 * Under consent management the preference stores the inverse of dis, and the method returns
	 * early when the stored value already matches the request. Without consent management nothing
	 * is stored, and the session is stopped or started on every call.
	 */
	public void setTrackingDisabled(boolean dis) {
		if (ConsentManager.get().isConsentEnabled()) {
			final SharedPreferences defaultPreferences = App.get().getDefaultPreferences();
			SharedPreferences.Editor edit = defaultPreferences.edit();
			if (!defaultPreferences.contains("prefIVWTrackingOn")) {
				edit.putBoolean("prefIVWTrackingOn", !dis).apply();
			} else if (dis != !defaultPreferences.getBoolean("prefIVWTrackingOn", false)) {
				edit.putBoolean("prefIVWTrackingOn", !dis).apply();
			} else {
				return;
			}
		}

		if (dis) {
			if (mInitialized){
				try {
					// Queued events are sent first, then the session is terminated; the flag is
					// cleared below even if either call threw.
					IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents();
					IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
				}catch (Throwable th){
					th.printStackTrace();
				}
			}
			mInitialized = false;
		} else {
			// Re-enabling goes through startSession, which reads the disabled state again and
			// initializes only when the flag is clear.
			startSession();
		}
	}

	/**
	 * Under consent management a missing preference counts as disabled, so tracking stays off
	 * until a choice is stored.
	 */
	public boolean isTrackingDisabled() {
		boolean disabled;
		if (ConsentManager.get().isConsentEnabled()) {
			final SharedPreferences defaultPreferences = App.get().getDefaultPreferences();
			if (defaultPreferences.contains("prefIVWTrackingOn")) {
				disabled = !defaultPreferences.getBoolean("prefIVWTrackingOn", false);

			} else {
				disabled = true;
			}

		} else {
			disabled = FAZTrackingManager.get().isTrackingDisabled();
		}

		return disabled;
	}

	void logViewAppeared(String canonicalName) {
		if (mInitialized) {
			if (canonicalName != null) {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, canonicalName, null));
			}
		}
	}

	/**
	 * Unlike the other log methods, library failures are swallowed here, and the result is false
	 * on every path.
	 */
	boolean logPushReceived(Map<String, String> pushTypeInfo) {
		try {
			if (mInitialized) {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLPushEvent(IOLPushEvent.IOLPushEventType.Received));
			}
		}catch (Throwable ignored){

		}
		return false;
	}

	/**
	 * Success and failure share the "Login" label and differ only in event type.
	 */
	void logLoginEvent(boolean status) {
		if (mInitialized) {
			if (status) {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded, "Login", null));
			} else {
				IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed, "Login", null));
			}
		}
	}

	void logLogoutEvent() {
		if (mInitialized) {
			IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout, "Login", null));
		}
	}

	void logOrientationChange() {
		if (mInitialized) {
			IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLDeviceOrientationEvent(IOLDeviceOrientationEvent.IOLDeviceOrientationEventType.Changed));
		}
	}



	/**
	 * Builds "publication_epaper_ressort_category" for a 1-based page number; for example, an FAZ
	 * issue whose first article on the page has the category "Politik Inland" gives
	 * "faz_epaper_ressort_politik.inland". Returns null if either argument is null, and leaves out
	 * the category token when no article yields one.
	 */
	static String buildEpaperRessortTag(Issue zeitschrift, PdfMedia zeitschriftenInhalt, int page) {
		String ressort = null;

		if(zeitschrift!=null && zeitschriftenInhalt!=null) {
			// The media list is indexed from zero, hence page - 1.
			List<PdfMedia.PdfMediaItem> artikelList = zeitschriftenInhalt.getMediaForPage(page - 1);
			if (artikelList != null) {
				for (PdfMedia.PdfMediaItem abc : artikelList) {
					if (abc instanceof PdfMedia.PdfArticleJson) {
						// WOCHE issues use the article's category and all others its main
						// category; the loop stops at the first article item with a non-empty
						// value.
						if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
							ressort = ArticleHelper.getCategory((PdfMedia.PdfArticleJson) abc);
						} else {
							ressort = ArticleHelper.getMainCategory((PdfMedia.PdfArticleJson) abc);
						}
						if (ressort != null && ressort.length() > 0) {

							break;
						}
					}
				}
			}

			List<String> tokens = new ArrayList<>();

			//publication name
			String publicationName;
			if (FAZUserIssuesPolicy.isFAZ(zeitschrift.getGroup())) {
				publicationName = "faz";
			} else if (FAZUserIssuesPolicy.isFAS(zeitschrift.getGroup())) {
				publicationName = "fas";
			} else if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
				publicationName = "woche";
			} else {
				// Groups other than FAZ, FAS and WOCHE fall back to their own name, lowercased
				// with the device locale.
				publicationName = zeitschrift.getGroup().getName().toLowerCase(Locale.getDefault());
			}
			if (publicationName != null && publicationName.length() > 0) {
				tokens.add(publicationName);
			}

			//plattform
			tokens.add("epaper");

			//kateogrie
			tokens.add("ressort");

			//ressort
			if (ressort != null && ressort.length() > 0) {
				tokens.add(ressort.toLowerCase(Locale.getDefault()));
			}

			ressort = TextUtils.join("_", tokens);

			// A single pass turns each double space into one space and then every space into a
			// dot, so "a  b" becomes "a.b" while "a   b" becomes "a..b".
			ressort = ressort.replaceAll("  ", " ").replaceAll(" ", ".");
		}

		return ressort;
	}

	/**
	 * Uses the same token scheme with "article" as the category and takes the value from the given
	 * article; for example, FAS with the main category "Wirtschaft" gives
	 * "fas_epaper_article_wirtschaft".
	 */
	static String buildEpaperArticleTag(Issue zeitschrift, PdfMedia.PdfArticleJson artikel) {
		String articleName = null;
		if(zeitschrift!=null && artikel != null) {
			if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
				articleName = ArticleHelper.getCategory(artikel);
			} else {
				articleName = ArticleHelper.getMainCategory(artikel);
			}

			List<String> tokens = new ArrayList<>();

			//publication name
			String publicationName;
			if (FAZUserIssuesPolicy.isFAZ(zeitschrift.getGroup())) {
				publicationName = "faz";
			} else if (FAZUserIssuesPolicy.isFAS(zeitschrift.getGroup())) {
				publicationName = "fas";
			} else if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
				publicationName = "woche";
			} else {
				publicationName = zeitschrift.getGroup().getName().toLowerCase(Locale.getDefault());
			}
			if (publicationName != null && publicationName.length() > 0) {
				tokens.add(publicationName);
			}

			//plattform
			tokens.add("epaper");

			//kateogrie
			tokens.add("article");

			//ressort
			if (articleName != null && articleName.length() > 0) {
				tokens.add(articleName.toLowerCase(Locale.getDefault()));
			}

			articleName = TextUtils.join("_", tokens);

			articleName = articleName.replaceAll("  ", " ").replaceAll(" ", ".");
		}

		return articleName;
	}

	/**
	 * Takes the ressort from the page title, then appends the gallery title and the suffix when
	 * they are present; the suffix is not lowercased. For example, an FAS page "Sport" with
	 * gallery "Bilder des Tages" and suffix "Slide" gives
	 * "fas_multimedia_ressort_sport_bilder.des.tages_Slide".
	 */
	static String buildMultimediaRessortTag(FAZHtmlPage page, FAZHtmlPictureGallery mediaResource, String suffix) {
		if(page == null) {
			return null;
		}

		Issue zeitschrift = page.getPdfDocument();

		if (zeitschrift == null) {
			return null;
		}

		String ressort = page.getTitle();

		List<String> tokens = new ArrayList<>();

		//publication name
		String publicationName;
		if (FAZUserIssuesPolicy.isFAZ(zeitschrift.getGroup())) {
			publicationName = "faz";
		} else if (FAZUserIssuesPolicy.isFAS(zeitschrift.getGroup())) {
			publicationName = "fas";
		} else if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
			publicationName = "woche";
		} else {
			publicationName = zeitschrift.getGroup().getName().toLowerCase(Locale.getDefault());
		}
		if (publicationName != null && publicationName.length() > 0) {
			tokens.add(publicationName);
		}

		//plattform
		tokens.add("multimedia");

		//kateogrie
		tokens.add("ressort");

		//ressort
		if (ressort != null && ressort.length() > 0) {
			tokens.add(ressort.toLowerCase(Locale.getDefault()));
		}

		if(mediaResource!=null && mediaResource.getTitle()!=null && mediaResource.getTitle().length()>0){
			tokens.add(mediaResource.getTitle().toLowerCase(Locale.getDefault()));
		}

		if(suffix!= null && suffix.length()>0){
			tokens.add(suffix);
		}

		ressort = TextUtils.join("_", tokens);

		ressort = ressort.replaceAll("  ", " ").replaceAll(" ", ".");

		return ressort;
	}

	/**
	 * The category token is the title of the article's page, not of the article; for example, a
	 * WOCHE page "Kultur" with suffix "video" gives "woche_multimedia_article_kultur_video". A
	 * null article, page or issue gives null.
	 */
	static String buildMultimediaArticleTag(FAZHtmlArticle artikel, String suffix) {
		if(artikel==null || artikel.getPage()==null) {
			return null;
		}

		Issue zeitschrift = artikel.getPage().getPdfDocument();
		if(zeitschrift==null){
			return null;
		}

		String articleName = artikel.getPage().getTitle();

		List<String> tokens = new ArrayList<>();

		//publication name
		String publicationName;
		if (FAZUserIssuesPolicy.isFAZ(zeitschrift.getGroup())) {
			publicationName = "faz";
		} else if (FAZUserIssuesPolicy.isFAS(zeitschrift.getGroup())) {
			publicationName = "fas";
		} else if (FAZUserIssuesPolicy.isWOCHE(zeitschrift.getGroup())) {
			publicationName = "woche";
		} else {
			publicationName = zeitschrift.getGroup().getName().toLowerCase(Locale.getDefault());
		}
		if (publicationName != null && publicationName.length() > 0) {
			tokens.add(publicationName);
		}

		//plattform
		tokens.add("multimedia");

		//kateogrie
		tokens.add("article");

		//ressort
		if (articleName != null && articleName.length() > 0) {
			tokens.add(articleName.toLowerCase(Locale.getDefault()));
		}

		if(suffix!=null && suffix.length()>0){
			tokens.add(suffix);
		}

		articleName = TextUtils.join("_", tokens);

		articleName = articleName.replaceAll("  ", " ").replaceAll(" ", ".");

		return articleName;
	}
}
