/*
 * Displays the articles of one PDF issue as a swipeable pager of HTML web views, with sharing,
 * bookmarking, search, text size and article audio around them. The article list is built from the
 * issue's PDF media, filtered and deduplicated, and the start index is taken from the intent.
 * onPageSelected then sets mCurrentArticle, which the share, bookmark, audio and tracking code all
 * read. A share either requests a share URL and waits for an event before the user picks a target
 * app, or prints the current web view to a PDF and sends that. An audio receiver registered on
 * each resume and a media controller callback keep the audio button in step with the available
 * items and the playback state.
 */
package com.obnomex.app.pdfreader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.provider.Telephony;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.ArticleViewPager;
import com.obnomex.app.model.ArticleHelper;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.TextSizePopupFragment;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.app.utils.Extensions;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class PdfArticleActivity extends PdfArticleViewActivity implements View.OnClickListener,
        View.OnTouchListener, P4PAudioContentReceiver.P4PAudioContentReceived, AudioActivityCompat.AudioActivityCompatListener {
    /**
     * Intent extra read by supportsDarkMode; when it is absent the answer is false.
     */
    public static final String EXTRA_DARK_MODE_SUPPORTED = "darkMode";
    /**
     * Intent extra with the article string id to open; it is matched case-insensitively against
     * article ids both on creation and in onNewIntent.
     */
    public static final String EXTRA_ARTICLE_ID = "articleId";

    /**
     * Request code for the app picker started by performSharePick; onActivityResult matches on it
     * to continue the share.
     */
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK = 1;

    /**
     * Header logo shown by onPageSelected for first-page articles whose group
     * FAZUserIssuesPolicy.isWOCHE rejects; mLogoWocheView takes its place for groups it accepts.
     */
    private View mLogoView;
    private View mLogoWocheView;

    /**
     * Holds the share state of this activity: share URLs already received, keyed by article string
     * id, and the article whose URL request is in flight. The constructor registers for
     * EV_ARTICLE_SHARE_URL_READY, so creating the helper in onPostCreate is what lets asynchronous
     * URL results reach uiEvent.
     */
    private class ArticleShareHelper implements EvReceiver {
        public ArticleShareHelper() {
            EV.register("EV_ARTICLE_SHARE_URL_READY", this);
        }

        /**
         * Article whose share URL was requested from onClick and is still awaited; uiEvent clears
         * it once the matching event arrives, and it ignores events for other articles.
         */
        private PdfMedia.PdfArticleJson pendingShareArticle = null;
        /**
         * Non-empty share URLs per article string id; once an entry exists, a later tap on share
         * skips the request and goes straight to the app picker.
         */
        private final Map<String, String> parsedShareUrls = new HashMap<>();

        /**
         * Returns the cached URL, or null when the article, its id or the entry is missing;
         * callers treat null and empty alike as no URL yet.
         */
        public String getShareUrl(PdfMedia.PdfArticleJson currentArticle) {
            if (currentArticle != null && currentArticle.getArticleStringId() != null) {
                return parsedShareUrls.get(currentArticle.getArticleStringId());
            }
            return null;
        }

        /**
         * The target methods below share one pattern: build the text, send an ACTION_SEND
         * text/plain intent bound to one package, and return true, or print the stack trace and
         * return false when building or starting fails, for example when that package is not
         * installed. Each target passes its own GEPC query suffix.
         */
        private boolean shareToWhatsApp(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s1");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.whatsapp");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Same pattern as shareToWhatsApp, with its own suffix and target package.
         */
        private boolean shareToGooglePlus(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s4");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.google.android.apps.plus");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Same pattern as shareToWhatsApp, with its own suffix and target package.
         */
        private boolean shareToLinkedIn(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s10");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.linkedin.android");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Uses the Facebook SDK share dialog with only the link plus suffix and no text. It
         * returns true even when canShow is false and nothing is shown, so shareArticleUrl tracks
         * the share in that case too.
         */
        private boolean shareToFacebook(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareUrl + "?GEPC=s2"))
                            .build();

                    // shareDialog is created in onCreate only when the SDK is initialized; when it
                    // is null this call throws and the catch returns false.
                    shareDialog.show(linkContent);
                }
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return false;
        }

        /**
         * Sends the bare link with its suffix; only for WOCHE groups is it wrapped in the short
         * WOCHE template together with the article title.
         */
        private boolean shareToFacebookMessenger(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = shareUrl + "?GEPC=s74";
                if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                    shareText = String.format(getString(R.string.shareTextShortTemplateWoche), ArticleHelper.getTitle(article), shareText);
                }

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.facebook.orca");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return false;
        }

        /**
         * With the app installed, the formatted tweet text goes to it directly. Otherwise a view
         * intent opens a URL built from a template, with the title and the link URL-encoded as
         * UTF-8, so spaces and the question mark of the suffix survive as query values.
         */
        private boolean shareToTwitter(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                if (AppsUtil.isAppInstalled(PdfArticleActivity.this, "com.twitter.android")) {
                    String tweetText = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.shareTweetTemplateWoche : R.string.shareTweetTemplate),
                            ArticleHelper.getTitle(article),
                            shareUrl + "?GEPC=s3");

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.twitter.android");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
                    startActivity(sendIntent);
                } else {
                    String tweetUrl = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.shareTweetUrlTemplateWoche : R.string.shareTweetUrlTemplate),
                            URLEncoder.encode(ArticleHelper.getTitle(article), "utf-8"),
                            URLEncoder.encode(shareUrl + "?GEPC=s3", "utf-8"));

                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                    startActivity(sendIntent);
                }
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        private boolean shareToMail(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            try {
                // Newlines become <br/> before Html.fromHtml, because the HTML parse would
                // otherwise collapse them into spaces. Any markup in the template ends up as plain
                // text in the mail body.
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s5");
                shareText = shareText.replace("\n", "<br/>");
                // The subject uses the article title and the name returned by
                // getParentGroupOrSelf, with a WOCHE-specific format for those groups.
                String subjectLine = getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.avShareSubjectFormatWoche : R.string.avShareSubjectFormat,
                        ArticleHelper.getTitle(article), issue.getGroup().getParentGroupOrSelf().getName());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.setPackage(packageName);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
                startActivity(sendIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * The package here is the one that shareArticleUrl matched as the default SMS app;
         * shareArticleUrl sets no tracking category for this path.
         */
        private boolean shareToSMS(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=Share_SMS");

                Intent smsIntent = new Intent();
                smsIntent.setAction(Intent.ACTION_SEND);
                smsIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                smsIntent.setType("text/plain");
                smsIntent.setPackage(packageName);
                startActivity(smsIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Same pattern as shareToWhatsApp, with its own suffix and target package.
         */
        private boolean shareToXING(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s81");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.xing.android");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Same pattern as shareToWhatsApp, with its own suffix and target package.
         */
        private boolean shareToPocket(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            try {
                String shareText = getShareText(article, issue, shareUrl, "?GEPC=s15");

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage("com.ideashower.readitlater.pro");
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            return false;
        }

        /**
         * Fallback for any other picked package. It follows the text rules of
         * shareToFacebookMessenger, with its own suffix, and sends to the package the user chose.
         */
        private boolean shareToDefault(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl, String packageName) {
            try {
                String shareText = shareUrl + "?GEPC=s9";
                if (FAZUserIssuesPolicy.isWOCHE(issue.getGroup())) {
                    shareText = String.format(getString(R.string.shareTextShortTemplateWoche), ArticleHelper.getTitle(article), shareText);
                }

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sharingIntent.setType("text/plain");
                sharingIntent.setPackage(packageName);
                startActivity(sharingIntent);
                return true;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return false;
        }

        /**
         * Fills the short template with three arguments in order: the title, the share URL plus
         * suffix, and the group name. For example, a URL U with suffix "?GEPC=s1" gives the link U
         * + "?GEPC=s1". The WOCHE template is picked by the issue's group.
         */
        private String getShareText(PdfMedia.PdfArticleJson article, Issue issue, String shareUrl, String gepcParam) {
            return String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.shareTextShortTemplateWoche : R.string.shareTextShortTemplate),
                    ArticleHelper.getTitle(article),
                    shareUrl + gepcParam,
                    issue.getGroup().getParentGroupOrSelf().getName());
        }

        /**
         * Shares the article as a file rather than a link. It prints the given web view to an A4,
         * 600 dpi, marginless PDF in the storage policy's shared-files cache directory, then hands
         * that file to an ACTION_SEND intent. Without a web view it does nothing.
         */
        private void performSharePdf(final PdfMedia.PdfArticleJson article, final Issue issue, final WebView webView) {
            if (webView == null) {
                return;
            }

            // The release date in yyyyMMdd form, the group name and the article id are combined
            // through a string resource into the PDF file name.
            DateFormat sdf = new SimpleGMTDateFormat("yyyyMMdd", Locale.getDefault());

            final String shareDocumentName = String.format(getString(R.string.article_share_document_name),
                    sdf.format(issue.getReleaseDateFull()),
                    issue.getGroup().getParentGroupOrSelf().getName(),
                    article.getArticleStringId());
            // Same short template as getShareText, but with an empty string in place of the link,
            // since the PDF itself is attached.
            final String shareText = String.format(getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.shareTextShortTemplateWoche : R.string.shareTextShortTemplate),
                    ArticleHelper.getTitle(article),
                    "",
                    issue.getGroup().getParentGroupOrSelf().getName());
            final String subjectLine = getString(FAZUserIssuesPolicy.isWOCHE(issue.getGroup()) ? R.string.avShareSubjectFormatWoche : R.string.avShareSubjectFormat,
                    ArticleHelper.getTitle(article), issue.getGroup().getParentGroupOrSelf().getName());
            File cacheDir = App.get().getStoragePolicy().getSharedFilesCacheDir();

            // Saved so that every print callback can put the reader back where they were if
            // printing changed the scroll offset.
            final int currentScrollY = webView.getScrollY();
            String jobName = getString(R.string.app_name) + "_" + article.getArticleStringId();

            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();
            // All three callbacks restore the scroll position; only the success path starts the
            // send intent.
            PdfPrint pdfPrint = new PdfPrint(attributes) {
                private void restoreScrollPosition() {
                    if (webView != null && webView.getScrollY() != currentScrollY) {
                        webView.setScrollY(currentScrollY);
                    }
                }

                @Override
                protected void onContentPrintLayouted() {
                    restoreScrollPosition();
                }

                @Override
                protected void onContentPrinted(File outputFile) {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/html");
                    email.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
                    if (shareText != null) {
                        // Html.fromHtml turns the template's markup into styled text for the
                        // text/html intent body.
                        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText));
                    }
                    // The PDF is exposed through the FileProvider with authority
                    // "<package>.fileprovider", so the receiving app gets a content URI instead of
                    // a path. The authority must match the provider declared for this app.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", outputFile);
                    email.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(email);
                    restoreScrollPosition();
                }

                @Override
                protected void onContentPrintFailed() {
                    restoreScrollPosition();
                }
            };

            pdfPrint.print(webView.createPrintDocumentAdapter(jobName), cacheDir, shareDocumentName);
            // Tracked as soon as printing has been started, before the file exists or any app
            // receives it.
            FAZTrackingManager.get().trackShareArticle(mCurrentArticle, ShareHelper.ShareTo.ShareToNative);
        }

        /**
         * Routes a picked package to its share method and tracks the share only when that method
         * returns true. Order matters: any package whose name contains "mail" takes the mail path
         * before the exact matches are checked. The SMS and fallback branches leave the category
         * at ShareToUnknown.
         */
        private void shareArticleUrl(String packageName, PdfMedia.PdfArticleJson article, Issue issue, String shareUrl) {
            if (article == null || issue == null) {
                return;
            }
            ShareHelper.ShareTo shareTo = ShareHelper.ShareTo.ShareToUnknown;
            boolean success = false;
            if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {
                success = shareToMail(article, issue, shareUrl, packageName);
                shareTo = ShareHelper.ShareTo.ShareToMail;
            } else if (packageName.equals("com.google.android.apps.plus")) {
                success = shareToGooglePlus(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToGooglePlus;
            } else if (packageName.equals("com.facebook.katana")) {
                success = shareToFacebook(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToFacebook;
            } else if (packageName.equals("com.facebook.orca")) {
                success = shareToFacebookMessenger(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToFacebookMessenger;
            } else if (packageName.equals("com.twitter.android")) {
                success = shareToTwitter(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToTwitter;
            } else if (packageName.equals("com.whatsapp")) {
                success = shareToWhatsApp(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToWhatsApp;
            } else if (packageName.equals("com.xing.android")) {
                success = shareToXING(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToXing;
            } else if (packageName.equals("com.linkedin.android")) {
                success = shareToLinkedIn(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToLinkedIn;
            } else if (packageName.equals("com.ideashower.readitlater.pro")) {
                success = shareToPocket(article, issue, shareUrl);
                shareTo = ShareHelper.ShareTo.ShareToPocket;
            } else if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()))) {
                success = shareToSMS(article, issue, shareUrl, packageName);
            } else {
                success = shareToDefault(article, issue, shareUrl, packageName);
            }
            if (success) {
                FAZTrackingManager.get().trackShareArticle(mCurrentArticle, shareTo);
            }
        }

        // Lets the user pick the target app; the result arrives in onActivityResult.
        private void performSharePick() {
            try {
                // The text/plain ACTION_SEND intent only decides which apps the picker lists.
                // Nothing is sent here; onActivityResult takes the picked component and the cached
                // URL and does the sending.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                Intent pickIntent = new Intent();
                pickIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
                pickIntent.putExtra(Intent.EXTRA_INTENT, sendIntent);
                startActivityForResult(pickIntent, REQUEST_CODE_SHARE_ACTIVITY_PICK);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Receives EV_ARTICLE_SHARE_URL_READY with an array of article, issue and URL. Arrays
         * shorter than three are ignored, as are all events while the activity cannot handle UI
         * events.
         */
        @Override
        public boolean uiEvent(String eventName, Object bundle) {
            if (!PdfArticleActivity.this.canHandleUIEvent()) {
                return false;
            }

            if (bundle != null) {
                Object[] array = (Object[]) bundle;
                if (array.length >= 3) {
                    try {
                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) array[0];
                        Issue issue = (Issue) array[1];
                        String shareUrl = (String) array[2];

                        // Only the pending article's result is acted on. With no pending article
                        // this comparison throws and the empty catch drops the event, as it does
                        // for elements of the wrong type.
                        if (article.getArticleStringId().equals(pendingShareArticle.getArticleStringId())) {
                            // A non-empty URL is cached and the picker opened; a null or empty URL
                            // falls back to the PDF share of the current web view.
                            if (shareUrl != null && shareUrl.length() > 0) {
                                parsedShareUrls.put(article.getArticleStringId(), shareUrl);
                                performSharePick();
                            } else {
                                performSharePdf(article, issue, getCurrentWebView());
                            }

                            // Shows the share button again, which onClick hid while waiting, and
                            // clears the pending article so that a repeated event for it is
                            // ignored.
                            mShareProgressBar.setVisibility(View.INVISIBLE);
                            mShareButton.setVisibility(View.VISIBLE);
                            pendingShareArticle = null;
                        }
                    } catch (Throwable ex) {

                    }
                }
            }
            // Returns true for every event the activity can handle, whether or not it matched the
            // pending article.
            return true;
        }
    }

    /**
     * Finds the entry in items whose string id equals the searched article's id, ignoring case.
     * Items that are not PdfArticleJson, or where either id is null, never match. Returns null for
     * null arguments or when nothing matches.
     */
    private static PdfMedia.PdfArticleJson containsArticle(List<PdfMedia.PdfMediaItem> items, PdfMedia.PdfArticleJson searchedArticle) {
        if (searchedArticle != null && items != null) {
            for (PdfMedia.PdfMediaItem mi : items) {
                if (mi instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson) mi;
                    if (item.getArticleStringId() != null && searchedArticle.getArticleStringId() != null) {
                        if (item.getArticleStringId().equalsIgnoreCase(searchedArticle.getArticleStringId())) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns touches forwarded from the pager into a double-tap-to-close gesture; it is created in
     * onCreateSpec.
     */
    private GestureDetector mGestureDetector;

    private View mBackButton;
    private View mShareButton;
    private View mBookmarkButton;
    private View mSearchButton;
    private View mTextSizeButton;
    private View mTTSButton;
    /**
     * Shown in place of the share button while a share URL request is pending.
     */
    private View mShareProgressBar;

    /**
     * Created in onPostCreate; the click and activity-result handlers dereference it, so they rely
     * on onPostCreate having run.
     */
    private ArticleShareHelper mShareHelper;

    protected FAZPdfArticleJsonHtmlLoader mArticleJsonHtmlLoader = null;
    /**
     * Article at the pager's selected index, set in onPageSelected; null when the index is out of
     * range. Sharing, bookmarks, the audio button and activity results all work on it.
     */
    private PdfMedia.PdfArticleJson mCurrentArticle = null;
    /**
     * Issue resolved by id in onPostCreate; it stays null when neither lookup finds it, and
     * sharing then returns early.
     */
    private Issue mIssue;

    /**
     * Audio items delivered through onContentReceived; updateAudioButton looks among them for one
     * matching the current article.
     */
    private List<P4PAudioItem> mAudioItems = null;
    /**
     * Item the player reports as current; together with the state below it decides whether the
     * audio button is shown active.
     */
    private PlayableItem mCurrentAudioItem = null;
    private int mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;

    /**
     * Last article passed to trackArticle; it is compared by reference to skip repeats and cleared
     * in onPause.
     */
    private PdfMedia.PdfArticleJson mTrackedArticle = null;

    /**
     * Mirrors media session changes into the fields above and refreshes the button only when the
     * state value actually changes. A null state counts as STATE_NONE.
     */
    private final MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state != null) {
                if (mCurrentAudioPlaybackState != state.getState()) {
                    mCurrentAudioPlaybackState = state.getState();
                    updateAudioButton();
                }
            } else {
                if (mCurrentAudioPlaybackState != PlaybackStateCompat.STATE_NONE) {
                    mCurrentAudioPlaybackState = PlaybackStateCompat.STATE_NONE;
                    updateAudioButton();
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata clears the current item without a refresh, so the button catches up on
            // its next update.
            if (metadata == null) {
                mCurrentAudioItem = null;
            } else {
                // The item is read from the player held by BaseMediaBrowserService, not from the
                // metadata itself.
                mCurrentAudioItem = BaseMediaBrowserService.getPlayer().getCurrentItem();
                updateAudioButton();
            }
        }
    };

    /**
     * Resolved once by getArticleViewHtmlTemplateDir and then cached.
     */
    private File mAvHtmlTemplateDir;
    /**
     * Optional template directory taken from the intent in onCreate, before the base class is
     * created.
     */
    private String mCustomAvTemplatePath;

    protected P4PAudioContentReceiver mAudioContentReceiver;

    /**
     * Built lazily by getTimeTracker over mArticles.
     */
    private ArticleTimeTracker articleTimeTracker = null;

    /**
     * Pages are CustomArticleFragment instances, which reload on text size changes and report
     * visibility for tracking.
     */
    @Override
    public PdfArticleViewActivity.ArticleFragment createArticleFragment() {
        return new CustomArticleFragment();
    }

    @Override
    public ArticlePagerAdapter createArticlePagerAdapter() {
        return new ArticlePagerAdapter(this.getSupportFragmentManager());
    }

    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> itemsList, Intent i) {
        String articleID = i.getStringExtra(EXTRA_ARTICLE_ID);
        int articlePageIndex = i.getIntExtra("pdfRawPageIdx", -1);
        int articleMediaIndex = i.getIntExtra("pdfSelectedMediaIdx", -1);

        PdfMedia.PdfArticleJson firstArticle = null;

        for (int page = 0; page < mPdfMedia.getPagesCount(); page++) {
            List<PdfMedia.PdfMediaItem> list = mPdfMedia.getMediaForPage(page);
            if (list != null) {
                for (int i1 = 0; i1 < list.size(); i1++) {
                    PdfMedia.PdfMediaItem mediaItem = list.get(i1);
                    if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                        if (mediaItem.getWidth() > 1 && mediaItem.getHeight() > 1) {
                            PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) mediaItem;
                            PdfMedia.PdfArticleJson addedArticle = containsArticle(mArticles, article);
                            if (addedArticle == null) {
                                mArticles.add(article);
                                addedArticle = article;
                            }
                            if (firstArticle == null) {
                                // For example, with pdfRawPageIdx 3 and pdfSelectedMediaIdx 2, the
                                // article at raw page 3 with idx 2 is chosen even without an id.
                                // When a duplicate matches, addedArticle is the entry already in
                                // the list, so indexOf below finds it.
                                if (articleID != null && articleID.length() > 0 && articleID.equalsIgnoreCase(article.getArticleStringId())) {
                                    firstArticle = addedArticle;
                                }
                                if (articlePageIndex == article.getRawPageIdx() && articleMediaIndex == article.getIdx()) {
                                    firstArticle = addedArticle;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Rewrites pdfSelectedMediaIdx from a per-page media index into an index in mArticles; if
        // the start article is the fifth entry, it becomes 4. Without a match the extra keeps its
        // original value, and mPageNo is left unchanged.
        if (firstArticle != null) {
            mPageNo = firstArticle.getPageNo();
            int selectedMediaIdx = mArticles.indexOf(firstArticle);
            if (selectedMediaIdx != -1) {
                i.putExtra("pdfSelectedMediaIdx", selectedMediaIdx);
            }
        }

        return true;
    }

    @Override
    protected PdfArticleJsonHtmlLoader getArticleJsonLoader() {
        if (mArticleJsonHtmlLoader == null) {
            try {
                mArticleJsonHtmlLoader = new FAZPdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), getApplication().getExternalFilesDir(null));
            } catch (Throwable ex) {
                ex.printStackTrace();
                finish();
                overridePendingTransition(0, 0);
            }
        }
        return mArticleJsonHtmlLoader;
    }

    @Override
    public File getArticleViewHtmlTemplateDir() {
        if (mAvHtmlTemplateDir == null) {
            if (mCustomAvTemplatePath == null) {
                mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
            } else {
                mAvHtmlTemplateDir = new File(mCustomAvTemplatePath);
                if (!mAvHtmlTemplateDir.exists()) {
                    mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
                }
            }
        }
        return mAvHtmlTemplateDir;
    }

    @Override
    public ArticleTimeTracker getTimeTracker() {
        if (articleTimeTracker == null) {
            articleTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getIssueId()) {
                @Override
                public String getArticleTitle(int articleBeingReadIdx) {
                    String articleTitle = super.getArticleTitle(articleBeingReadIdx);

                    PdfMedia.PdfArticleJson article = getTrackedArticle(articleBeingReadIdx);
                    if (article != null) {
                        if (articleTitle == null || articleTitle.length() == 0) {
                            articleTitle = article.getContent("hauptzeile");
                        }
                    }
                    return articleTitle;
                }

                @Override
                public String getArticleRessort(int articleBeingReadIdx) {
                    String articleRessort = super.getArticleRessort(articleBeingReadIdx);

                    PdfMedia.PdfArticleJson article = getTrackedArticle(articleBeingReadIdx);
                    if (article != null) {
                        if (articleRessort == null || articleRessort.length() == 0) {
                            articleRessort = article.getContent("rubrik");
                        }
                        if (articleRessort == null || articleRessort.length() == 0) {
                            articleRessort = article.getContent("buch");
                        }
                    }
                    return articleRessort;
                }
            };
        }
        return articleTimeTracker;
    }
    @Override
    public int loadFontSize() {
        mSize = FAZApp.get().getSettingTextSize();
        return mSize;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActionModeStarted(ActionMode mode) {
        if (mode != null) {
            Menu menu = mode.getMenu();
            if (menu != null) {
                Resources resources = Resources.getSystem();
                int shareItemId = resources.getIdentifier("share", "id", "android");
                int copyItemId = resources.getIdentifier("copy", "id", "android");

                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item != null) {
                        if (item.getItemId() == shareItemId || item.getItemId() == copyItemId) {
                            item.setVisible(false);
                        }
                    }
                }
            }
        }
        super.onActionModeStarted(mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK && data != null && mCurrentArticle != null) {
            String shareUrl = mShareHelper.getShareUrl(mCurrentArticle);
            if (shareUrl != null && shareUrl.length() > 0) {
                mShareHelper.shareArticleUrl(data.getComponent().getPackageName(), mCurrentArticle, mIssue, shareUrl);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mBackButton) {
            // The tracking calls still run after finish(), which only schedules the close.
            finish();
            FAZTrackingManager.get().trackCloseArticle();
            FAZTrackingManager.get().triggerInAppMessage("Article read");
        } else if (view == mShareButton) {
            if (mCurrentArticle == null || mIssue == null) {
                return;
            }
            // Link sharing is used only when the group allows share-plus URLs and the article has
            // non-empty hermesId content; otherwise the article goes out as a PDF.
            if (ShareHelper.sharePlusUrlEnabled(mIssue.getGroup()) && mCurrentArticle.getContent("hermesId") != null
                    && mCurrentArticle.getContent("hermesId").length() > 0) {
                String shareUrl = mShareHelper.getShareUrl(mCurrentArticle);
                if (shareUrl != null && shareUrl.length() > 0) {
                    mShareHelper.performSharePick();
                } else {
                    // No cached URL yet: hide the button, show progress, mark the article as
                    // pending and request the token. The reply arrives as
                    // EV_ARTICLE_SHARE_URL_READY in ArticleShareHelper.uiEvent.
                    mShareProgressBar.setVisibility(View.VISIBLE);
                    mShareButton.setVisibility(View.INVISIBLE);
                    mShareHelper.pendingShareArticle = mCurrentArticle;
                    ShareHelper.getSharePlusUrlToken(mCurrentArticle, mIssue);
                }
            } else {
                mShareProgressBar.setVisibility(View.INVISIBLE);
                mShareButton.setVisibility(View.VISIBLE);
                mShareHelper.performSharePdf(mCurrentArticle, mIssue, getCurrentWebView());
            }
        } else if (view == mBookmarkButton) {
            // Toggles the bookmark keyed by group, issue and article id, and keeps the button's
            // activated state and the tracking in step with it.
            if (mCurrentArticle != null) {
                if (App.get().getBookmarksPolicy().hasAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId())) {
                    App.get().getBookmarksPolicy().unsetAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId());
                    mBookmarkButton.setActivated(false);
                    FAZTrackingManager.get().trackBookmarkArticle(mCurrentArticle, false);
                } else {
                    App.get().getBookmarksPolicy().setAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId());
                    mBookmarkButton.setActivated(true);
                    FAZTrackingManager.get().trackBookmarkArticle(mCurrentArticle, true);
                }
            }
        } else if (view == mSearchButton) {
            Intent intent = new Intent(this, ReaderSearchActivity.class);
            intent.putExtra("ARG_DOCUMENT_ID", getIssueId());
            intent.putExtra("ARG_OPENED_FROM_READER", true);
            startActivity(intent);
            FAZTrackingManager.get().trackOpenSearchFromReader();
        } else if (view == mTextSizeButton) {
            TextSizePopupFragment fragment = new TextSizePopupFragment();
            fragment.setAnchorView(mTextSizeButton);
            fragment.show(getSupportFragmentManager(), "TextSizePopup");
            FAZTrackingManager.get().trackTextSizePopup();
        } else if (view == mTTSButton) {
            // A P4PAudioItem tag means the article's audio exists but is not playing, so a tap
            // starts it with autoplay, passing all known audio items as the playback list. A null
            // tag means it is playing, so a tap pauses.
            if (mTTSButton.getTag() instanceof P4PAudioItem) {
                P4PAudioItem item = (P4PAudioItem) mTTSButton.getTag();
                Bundle itemsBundle = BaseMediaBrowserService.createPlaybackBundle(mAudioItems, -2L);
                itemsBundle.putBoolean("playback_autoplay", true);
                getMediaController().getTransportControls().playFromMediaId(item.getGuid(), itemsBundle);
            } else {
                getMediaController().getTransportControls().pause();
            }
            FAZTrackingManager.get().trackTTSAction();
        }
    }

    protected CallbackManager callbackManager;
    protected ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are written or read before super.onCreate, so they are in place when the
        // base class's creation code runs and before any template lookup.
        if (getIntent() != null) {
            getIntent().putExtra("CustomSetOfArticles", true);
            mCustomAvTemplatePath = getIntent().getStringExtra("pdfAVCustomTemplatePath");
        }
        super.onCreate(savedInstanceState);

        // The share dialog and callback manager exist only when the Facebook SDK is initialized;
        // otherwise both stay null.
        if (FacebookSdk.isInitialized()) {
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
        }
        // Connects to the media browser service; mPlaybackCallback then receives state and
        // metadata changes.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class, this, mPlaybackCallback);
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {
        // Skipped when the activity is already finishing, so no views are inflated or wired in
        // that case.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_article_reader);

        mLogoView = findViewById(R.id.pdfArticleLogoView);
        mLogoWocheView = findViewById(R.id.pdfArticleLogoWocheView);

        mPageNoText = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
        mBackButton = findViewById(R.id.pdfArticleBackButton);
        mBackButton.setOnClickListener(this);
        mShareButton = findViewById(R.id.pdfArticleShareButton);
        mShareButton.setOnClickListener(this);
        mBookmarkButton = findViewById(R.id.pdfArticleBookmarkButton);
        mBookmarkButton.setOnClickListener(this);
        mSearchButton = findViewById(R.id.pdfArticleSearchButton);
        mSearchButton.setOnClickListener(this);
        mTextSizeButton = findViewById(R.id.pdfArticleTextSizeButton);
        mTextSizeButton.setOnClickListener(this);
        mTTSButton = findViewById(R.id.pdfArticleTTSWithoutPodcastButton);
        mTTSButton.setOnClickListener(this);
        mShareProgressBar = findViewById(R.id.pdfArticleShareProgressBar);

        mAdapter = createArticlePagerAdapter();
        mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // Turned off so that the pager does not restore its own saved position.
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);
        // Only an ArticleViewPager forwards touches to onTouch; with a plain ViewPager the
        // double-tap close never fires.
        if (mPager instanceof ArticleViewPager) {
            ((ArticleViewPager) mPager).setCustomOnTouchListener(this);
        }

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event lets onTouch report the gesture as consumed
                // from its start.
                return true;
            }

            // A double tap anywhere on the pager closes the activity, without the tracking calls
            // that the back button makes.
            public boolean onDoubleTap(MotionEvent e) {
                PdfArticleActivity.this.finish();
                return true;
            }

        });
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaControllerCompat) {
        // Seeds the callback with the controller's current state and metadata, so playback already
        // running when the activity opens shows on the button.
        mPlaybackCallback.onPlaybackStateChanged(mediaControllerCompat.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(mediaControllerCompat.getMetadata());
        updateAudioButton();
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new intent for this activity. If it targets the same issue and names an
        // article already in the list, only the pager moves and the method returns. Otherwise the
        // whole media set is reloaded from the intent's extras.
        super.onNewIntent(intent);

        FAZTrackingManager.get().onNewIntent(this, intent);

        // item idx changed here
        int issueId = intent.getIntExtra("PDF_ISSUE_ID", -1);
        if (getIssueId() == issueId) {
            String strId = intent.getStringExtra(EXTRA_ARTICLE_ID);
            PdfMedia.PdfArticleJson article = null;
            for (PdfMedia.PdfMediaItem mediaItem : mArticles) {
                if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                    PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson) mediaItem;
                    if (strId != null && strId.length() > 0 && strId.equalsIgnoreCase(item.getArticleStringId())) {
                        article = item;
                        break;
                    }
                }
            }

            if (article != null) {
                mPageNo = article.getPageNo();
                int newIndex = mArticles.indexOf(article);
                if (newIndex > -1) {
                    intent.putExtra("pdfSelectedMediaIdx", newIndex);
                    if (mPager != null) {
                        // The pager moves only when its adapter already has that many pages;
                        // mSelectedArticleIdx is set either way.
                        if (mPager.getAdapter() != null && newIndex < mPager.getAdapter().getCount()) {
                            mPager.setCurrentItem(newIndex);
                        }
                    }
                    mSelectedArticleIdx = newIndex;
                    return;
                }
            }
        }

        // Full reload: properties, media directory, media, raw page and page media come from the
        // extras, then the list is rebuilt and the adapter notified. Any failure finishes the
        // activity, for example a missing pdfMediaDirPath, which makes the File constructor throw.
        try {
            readPropertiesFromIntent(intent);

            // Cleared first, because decodeCustomArticleJsonList only appends and skips ids that
            // are already present.
            mArticles.clear();

            File pdfMediaDir = new File(intent.getStringExtra("pdfMediaDirPath"));
            mMediaDir = pdfMediaDir;
            mPdfMedia = PdfMediaManager.getMedia(pdfMediaDir);

            String pdfMediaJson = intent.getStringExtra("pdfMediaJson");
            mRawPageIdx = intent.getIntExtra("pdfRawPageIdx", 0);
            mPageMedia = pdfMediaJson == null ? new JSONArray() : new JSONArray(pdfMediaJson);

            if (decodeCustomArticleJsonList(mArticles, intent)) {
                // Reads the index that decodeCustomArticleJsonList may have rewritten into the
                // intent; it defaults to 0.
                mSelectedArticleIdx = intent.getIntExtra("pdfSelectedMediaIdx", 0);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Throwable ex) {
            finish();
        }
    }

    @Override
    public void onPageSelected(int idx) {
        if (idx >= 0 && idx < mArticles.size()) {
            PdfMedia.PdfMediaItem pmi = mArticles.get(idx);
            mSelectedArticleIdx = idx;
            if (pmi instanceof PdfMedia.PdfArticleJson) {
                mCurrentArticle = (PdfMedia.PdfArticleJson) pmi;
            } else {
                mCurrentArticle = null;
            }
        } else {
            mSelectedArticleIdx = -1;
            mCurrentArticle = null;
        }


        // German day names; smartphones get a short weekday and a two-digit year, other layouts
        // the full weekday and a four-digit year.
        DateFormat sdf = new SimpleGMTDateFormat(isSmartphoneUi() ? "EE, dd.MM.yy" : "EEEE, dd.MM.yyyy", Locale.GERMAN);

        if (mCurrentArticle != null && mCurrentArticle.getPageNo() > 1) {
            mPageNoText.setText(sdf.format(getPdfReleaseDate()));
            mPageNoText.setVisibility(View.VISIBLE);

            mLogoView.setVisibility(View.GONE);
            mLogoWocheView.setVisibility(View.GONE);
        } else if (mIssue != null && FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
            mPageNoText.setText(null);
            mPageNoText.setVisibility(View.GONE);

            mLogoView.setVisibility(View.GONE);
            mLogoWocheView.setVisibility(View.VISIBLE);
        } else {
            mPageNoText.setText(null);
            mPageNoText.setVisibility(View.GONE);

            mLogoView.setVisibility(View.VISIBLE);
            mLogoWocheView.setVisibility(View.GONE);
        }
        updateBookmarkBtn();
        updateAudioButton();
        FAZTrackingManager.get().triggerInAppMessage("Article read");
        getTimeTracker().startReading(mSelectedArticleIdx);
    }

    @Override
    protected void onPause() {
        // Clearing mTrackedArticle lets onResume report the current article again. The task is
        // cancelled without interrupting it, and its receiver is also unregistered directly,
        // because onCancelled does not run for a task that has already finished.
        super.onPause();
        mTrackedArticle = null;
        if (p4pAudioContentReceiverTask != null) {
            p4pAudioContentReceiverTask.cancel(false);
            p4pAudioContentReceiverTask.unregisterAudioReceiver();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        //our user-policy issue or free issue
        int issueId = getIssueId();
        // Looks the issue up in the PDF places first, then in the user's issues model; each lookup
        // is skipped when its source is null.
        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            mIssue = App.get().getState().getPdfPlaces().findDocumentById(issueId);
        }
        if(mIssue == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
            mIssue = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(issueId);
        }

        // Creating the helper registers it for share-URL events, so link sharing only works from
        // this point on.
        mShareHelper = new ArticleShareHelper();

        // Tells the media browser service which document is open, then binds to it with a
        // connection whose callbacks do nothing. Any failure while starting or binding is ignored.
        try {
            Intent intent = new Intent(PdfArticleActivity.this, FAZMediaBrowserService.class);
            intent.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.UPDATE_DOCUMENT");
            intent.putExtra("documentId", getIssueId());
            startService(intent);

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the page selection for the pager's current item, so the header, buttons and
        // tracker match it after the activity comes back.
        onPageSelected(mPager.getCurrentItem());
        if (mCurrentArticle != null) {
            trackArticle(mCurrentArticle);
        }
        AudioActivityCompat.onResumeAudioActivity(this);
        // A new receiver task is created on each resume and runs on the serial executor; onPause
        // cancels it and unregisters its receiver.
        p4pAudioContentReceiverTask = new AudioReceiverTask(this);
        p4pAudioContentReceiverTask.executeOnExecutor(App.get().getP4PSerialExecutor());

        // Requests GET_ITEMS for this document from the media browser service; the receiver
        // registered by the task is built with this activity, which implements the
        // content-received callback that fills mAudioItems.
        Intent intent = new Intent(PdfArticleActivity.this, FAZMediaBrowserService.class);
        intent.setAction("net.faz.FAZAndroid.p4pmediabrowser.action.GET_ITEMS");
        intent.putExtra("documentId", getIssueId());
        try {
            startService(intent);

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ex) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }

    /**
     * Loads an article's HTML into a web view, with issue tags and a font-size style added.
     * Articles are cached by unique key in mArticlesCache, and each cached Article rebuilds its
     * sized HTML only when the requested size changes.
     */
    public class FAZPdfArticleJsonHtmlLoader extends PdfArticleJsonHtmlLoader {
        public FAZPdfArticleJsonHtmlLoader(File mPathToTemplate, File mPathToPdfMediaDir) {
            // The initial font size passed to the base loader is five times the saved setting; a
            // setting of 3 gives 15.
            super(mPathToTemplate, mPathToPdfMediaDir, null, loadFontSize() * 5);
        }

        /**
         * Replaces the closing html tag; %1$d takes the size in pixels, so 18 gives "body {
         * font-size: 18px !important; }" before </html>.
         */
        private static final String TEMPLATE_FONT_SIZE = "<style type='text/css'>body { font-size: %1$dpx !important; }</style></html>";

        @Override
        public Article loadToWebView(PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider pdfMediaItem, WebView webView, int fontSize) {
            try {
                // Template tags for issue name, page number and release date, each added only when
                // it is available.
                HashMap<String, String> tags = new HashMap<>();
                if (mIssue != null) {
                    tags.put("issueTitle", mIssue.getName());
                }
                if (pdfMediaItem instanceof PdfMedia.PdfArticleJson) {
                    tags.put("pageNum", "" + ((PdfMedia.PdfArticleJson) pdfMediaItem).getPageNo());
                }
                try {
                    // The release date reads "'Heute', dd.MM.yyyy" when it falls on today and
                    // weekday plus date otherwise, in German; any failure here only leaves the tag
                    // out.
                    tags.put("issueReleaseDate", new SimpleGMTDateFormat(DateUtils.isSameDay(getPdfReleaseDate(), new Date()) ? "'Heute', dd.MM.yyyy" : "EEEE, dd.MM.yyyy", Locale.GERMAN).format(getPdfReleaseDate()));
                } catch (Throwable ex) {
                }
                setCustomTagHashMap(tags);

                Article article = mArticlesCache.get(pdfMediaItem.getUniqueKey());
                if (article == null) {
                    article = new Article(pdfMediaItem) {
                        @Override
                        public void setFontSize(int fontSize) {
                            // Skips the rebuild when the size is unchanged and sized HTML already
                            // exists.
                            if (mFontSizeUsed == fontSize && mHtmlWithFontSize != null) {
                                return;
                            }

                            // String.replace swaps every "</html>"; HTML without that tag gets no
                            // style added.
                            mHtmlWithFontSize = mHtml.replace("</html>", String.format(TEMPLATE_FONT_SIZE, fontSize));
                            mFontSizeUsed = fontSize;

                            // Also records the size on the loader itself.
                            FAZPdfArticleJsonHtmlLoader.this.mCurrFontSize = fontSize;
                        }
                    };
                    mArticlesCache.put(pdfMediaItem.getUniqueKey(), article);
                }

                article.setFontSize(fontSize);

                // Relative resources in the HTML resolve against either the template directory or
                // the media directory, depending on the constant.
                String baseUrl = USE_HTML_TEMPLATE_DIR_AS_BASE_URL ? mPathToTemplate : mPathToPdfMediaDir;
                if (webView != null) {
                    webView.loadDataWithBaseURL(baseUrl, article.mHtmlWithFontSize, "text/html", "utf-8", null);
                }
                return article;
            } catch (Throwable ex) {
                // Any failure returns null instead of throwing to the caller.
                return null;
            }
        }
    }

    @Override
    protected void setFontSize(int fontSize) {
        // Persists the new text size in the app settings, where loadFontSize reads it back.
        FAZApp.get().setSettingTextSize(fontSize);
    }

    @Override
    public void onContentReceived(List<P4PAudioItem> audioItems) {
        // Synchronized on the activity, like updateAudioButton, so the list swap and the button
        // refresh cannot interleave with another refresh.
        synchronized (this) {
            mAudioItems = audioItems;
            updateAudioButton();

        }
    }

    private WebView getCurrentWebView() {
        // Web view of the fragment the base class marks as current; null when there is none, which
        // makes the PDF share a no-op.
        if(mCurrArticleFragment != null) {
            return mCurrArticleFragment.getArticleWebView();
        }
        return null;
    }
    /**
     * Task started in onResume and cancelled in onPause; null before the first resume.
     */
    private AudioReceiverTask p4pAudioContentReceiverTask;

    /**
     * Registers the audio content receiver in the background and holds the activity only weakly.
     * The receiver is stored in the activity's mAudioContentReceiver, which
     * unregisterAudioReceiver reads back.
     */
    class AudioReceiverTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference activityRef;

        public AudioReceiverTask(PdfArticleActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        protected Boolean registerAudioReceiver(Void... items) {
            try {
                PdfArticleActivity activity = (PdfArticleActivity) activityRef.get();
                if (activity == null) {
                    return false;
                }

                // Each run replaces mAudioContentReceiver; any registration failure is swallowed,
                // and the method returns false.
                mAudioContentReceiver = new P4PAudioContentReceiver(activity, getPdfMedia(), getIssueId());
                LocalBroadcastManager.getInstance(activity).registerReceiver(mAudioContentReceiver, new IntentFilter("net.faz.FAZAndroid.p4paudio.CONTENT_RECEIVED"));
                return true;
            } catch (Throwable ex) {
            }
            return false;
        }

        /**
         * Does nothing when the activity is gone or no receiver was created; unregister errors are
         * only printed.
         */
        public void unregisterAudioReceiver() {
            PdfArticleActivity activity = (PdfArticleActivity) activityRef.get();
            if (activity == null) {
                return;
            }

            if (mAudioContentReceiver == null) {
                return;
            }

            try {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(mAudioContentReceiver);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return registerAudioReceiver(voids);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            unregisterAudioReceiver();
        }
    }

    /**
     * Shows the audio button only when an audio item matches the current article id. It marks the
     * button active when that item's ids include the guid of the playing item and the state is
     * STATE_PLAYING. newActivated uses View constants only as a flag: any value other than GONE
     * means active.
     */
    private void updateAudioButton() {
        synchronized (this) {

            int newVisibility = View.GONE;
            int newActivated = View.GONE;
            P4PAudioItem articleAudioItem = null;

            if (mAudioItems != null && mAudioItems.size() > 0 && mCurrentArticle != null && mCurrentArticle.getArticleStringId() != null) {
                for (P4PAudioItem item : mAudioItems) {
                    if (item.hasArticleId(mCurrentArticle.getArticleStringId())) {
                        articleAudioItem = item;
                        newVisibility = View.VISIBLE;
                        break;
                    }
                }

                if (articleAudioItem != null) {
                    if (mCurrentAudioItem != null
                            && mCurrentAudioItem instanceof P4PAudioItem
                            && articleAudioItem.hasArticleId(((P4PAudioItem) mCurrentAudioItem).getGuid())
                            && mCurrentAudioPlaybackState == PlaybackStateCompat.STATE_PLAYING) {
                        newActivated = View.VISIBLE;
                    }
                }
            }
            mTTSButton.setVisibility(newVisibility);
            mTTSButton.setActivated(newActivated != View.GONE);
            // The tag tells onClick what to do: the item to play when the button is not active,
            // and null, meaning pause, when it is.
            mTTSButton.setTag(newActivated != View.GONE ? null : articleAudioItem);
        }
    }

    private void updateBookmarkBtn(){
        // With no current article the button keeps its previous state.
        if(mCurrentArticle != null){
            if (App.get().getBookmarksPolicy().hasAvBookmark(getGroupId(), getIssueId(), mCurrentArticle.getArticleStringId())){
                mBookmarkButton.setActivated(true);
            }else{
                mBookmarkButton.setActivated(false);
            }
        }
    }

    //--- melde OMS Tracking wenn Artikel sichtbar---
    public void trackArticle(PdfMedia.PdfArticleJson article) {
        // Reports the article only when it differs by reference from the last one reported.
        // Swiping A, B, A therefore reports A twice, but repeated visibility of the same page does
        // not.
        if(mTrackedArticle != null){
            if(article == mTrackedArticle){
                return;
            }
        }
        mTrackedArticle = article;
        FAZTrackingManager.get().trackArticle(mIssue, article);
    }



    /**
     * Article page fragment: it sets up a web view with a consent-aware client, reloads when the
     * text size changes, and reports its article for tracking when it becomes visible.
     */
    public static class CustomArticleFragment extends PdfArticleViewActivity.ArticleFragment implements EvReceiver {
        private PdfArticleActivity getPdfArticleActivity() {
            return (PdfArticleActivity) getActivity();
        }

        /**
         * Before each page load, if ConsentManager says the URL needs it, puts the consent auth id
         * into the web view through the consent library's AuthIdUtils. Failures are ignored and
         * loading continues.
         */
        private WebViewClient mWebViewClient = new P4PWebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                try{
                    if (ConsentManager.get().shouldAuthenticateRequest(url)) {
                        String values = ConsentManager.get().getAuthId();
                        if (values != null && values.length() > 0) {
                            AuthIdUtils.setAuthId(values, webView);
                        }
                    }
                }catch (Throwable t){
                }
                super.onPageStarted(webView, url, favicon);
            }
        };

        @SuppressLint("RestrictedApi")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The page index comes from saved state first, then from the fragment arguments, under
            // the key fragmentIdxARG.
            if (savedInstanceState != null) {
                mIdx = savedInstanceState.getInt("fragmentIdxARG");
            } else if (getArguments() != null) {
                mIdx = getArguments().getInt("fragmentIdxARG");
            }
            View rootView = inflater.inflate(R.layout.fragment_article_reader, container, false);
            int bgColor = ContextCompat.getColor(container.getContext(), R.color.primary_color);
            mWebView = (WebView) rootView.findViewById(R.id.article_webview);
            mWebView.setWebViewClient(mWebViewClient);

            // JavaScript and file access are enabled, while universal access from file URLs stays
            // off.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setUserAgentString(Extensions.INSTANCE.getFazUserAgent());
            mWebView.setBackgroundColor(bgColor);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            setup();

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registers for text size events on every resume.
            EV.register("evTextSizeChanged", this);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if(isVisibleToUser){
                if(getPdfArticleActivity() != null && getPdfArticleActivity().mArticles != null){
                    try{
                        // An out-of-range mIdx throws here and is ignored, so nothing is tracked.
                        PdfMedia.PdfMediaItem item = getPdfArticleActivity().mArticles.get(mIdx);
                        if(item instanceof PdfMedia.PdfArticleJson){
                            getPdfArticleActivity().trackArticle((PdfMedia.PdfArticleJson) item);
                        }
                    }catch (Throwable t){
                    }
                }
            }
        }

        @Override
        protected void setup() {
            PdfArticleActivity activity = getPdfArticleActivity();
            if (activity == null) {
                return;
            }

            int newFontSizeUsed = activity.loadFontSize();
            if (fontSizeUsed == newFontSizeUsed) {
                return;
            }

            reloadArticle(mIdx);
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // Events arriving while the fragment is not resumed or is being removed are refused
            // with false.
            if (!isResumed() || isRemoving()) {
                return false;
            }

            // The Integer payload is only compared with fontSizeUsed; setup then re-reads the size
            // from the settings rather than using the payload.
            if (event.equals("evTextSizeChanged")) {
                if (data instanceof Integer) {
                    int newFontSize = (Integer) data;
                    if (newFontSize != fontSizeUsed) {
                        setup();
                    }
                }
            }
            return true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches forwarded by ArticleViewPager go to the gesture detector, and its result decides
        // whether the touch counts as consumed.
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    public boolean supportsDarkMode() {
        return getIntent().getBooleanExtra(EXTRA_DARK_MODE_SUPPORTED, false);
    }
}
