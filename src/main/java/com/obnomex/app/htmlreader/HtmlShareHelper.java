/*
 * Builds and launches share actions for an HTML article, choosing a target-specific path from the
 * package name of the app the user picked. Subclasses supply the article, a flag that switches to
 * alternate string templates, and a group name used in share texts. onActivityResult first
 * forwards picker results to the Facebook callback manager, then passes the picked package to
 * share, which dispatches to one shareTo method and records a tracking event. Most targets send an
 * ACTION_SEND text intent limited to one package, carrying the article's share url plus a
 * per-target query suffix. Facebook uses the SDK's ShareDialog instead, and Twitter opens a web
 * url when its app is not installed.
 */
package com.obnomex.app.htmlreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Html;

import androidx.annotation.NonNull;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.model.FAZHtmlArticle;
import com.obnomex.app.model.ShareHelper;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.util.AppsUtil;
import com.obnomex.util.ShareUtil;

import java.net.URLEncoder;

/**
 * Share helper to share original html articles
 */
public abstract class HtmlShareHelper {
    /**
     * Created in the constructor only when the Facebook SDK is already initialized, so it stays
     * null otherwise; onActivityResult checks for null before forwarding results to it.
     */
    protected CallbackManager callbackManager;  // Facebook callback
    /**
     * Bound to the activity given to the constructor and, like callbackManager, left null when the
     * Facebook SDK was not initialized at construction time.
     */
    protected ShareDialog shareDialog;          // Facebook ShareDialog

    // Activity used to get the resources
    private Activity mActivity;

    /**
     * Request codes for the three places a share picker can be started; onActivityResult reacts
     * only to these, and only the toolbar code marks the share as coming from the toolbar for
     * tracking.
     */
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_TOOLBAR = 1;
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_INSIDE = 2;
    public static final int REQUEST_CODE_SHARE_ACTIVITY_PICK_GALLERY = 3;


    /**
     * Construct using an activity to get the context needed and setup for Facebook SDK
     */
    public HtmlShareHelper(Activity activity) {
        // Kept for the whole lifetime of the helper; every string lookup and every startActivity
        // call goes through this activity.
        mActivity = activity;
        // Checked once, at construction; if the SDK is initialized only later, this helper keeps
        // null Facebook fields.
        if (FacebookSdk.isInitialized()) {
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(mActivity);
        }
    }

    /**
     * Use in Activity.onActivityResult to forward the result and share via the picked app
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Callback for Facebook share
        if (callbackManager != null) {
            // Runs first and for every request code, so the Facebook SDK sees its own results
            // whether or not they belong to a share picker.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Share via the picked app
        if ((requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK_TOOLBAR
            || requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK_INSIDE
            || requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK_GALLERY)
            && data != null) {
            // The picked app is read from the component of the returned intent, and its package
            // name selects the share path; the article comes from getArticle() rather than from
            // the result.
            share(getArticle(), data.getComponent().getPackageName(), requestCode == REQUEST_CODE_SHARE_ACTIVITY_PICK_TOOLBAR);
        }
    }

    /**
     * Get the article to be shared
     * @return FAZHtmlArticle provided to this helper
     */
    public abstract FAZHtmlArticle getArticle();

    /**
     * Share an article
     * @param article if null, get an article using getArticle()
     * @param packageName package used for sharing
     * @param fromToolbar where the share action was triggered (here for tracking)
     */
    public void share(FAZHtmlArticle article, String packageName, boolean fromToolbar) {
        // for tracking
        ShareHelper.ShareTo shareTo = ShareHelper.ShareTo.ShareToUnknown;

        // Generate different share methods according to the package name
        if (packageName.contains("mail") || packageName.equals("com.google.android.gm")) {
            // This branch takes any package whose name contains "mail" as well as the exact
            // com.google.android.gm package; because it is tested first, such packages never reach
            // the exact matches below.
            shareToMail(article, packageName);
            shareTo = ShareHelper.ShareTo.ShareToMail;
        } else if (packageName.equals("com.google.android.apps.plus")) {
            shareToGooglePlus(article);
            shareTo = ShareHelper.ShareTo.ShareToGooglePlus;
        } else if (packageName.equals("com.facebook.katana")) { // Facebook
            shareToFacebook(article);
            shareTo = ShareHelper.ShareTo.ShareToFacebook;
        } else if (packageName.equals("com.facebook.orca")) { // Facebook messenger
            shareToFacebookMessenger(article);
            shareTo = ShareHelper.ShareTo.ShareToFacebookMessenger;
        } else if (packageName.equals("com.twitter.android")) {
            shareToTwitter(article);
            shareTo = ShareHelper.ShareTo.ShareToTwitter;
        } else if (packageName.equals("com.whatsapp")) { // WhatsApp
            shareToWhatsApp(article);
            shareTo = ShareHelper.ShareTo.ShareToWhatsApp;
        } else if (packageName.equals("com.xing.android")) { // XING
            shareToXING(article);
            shareTo = ShareHelper.ShareTo.ShareToXing;
        } else if (packageName.equals("com.linkedin.android")) {
            shareToLinkedIn(article);
            shareTo = ShareHelper.ShareTo.ShareToLinkedIn;
        } else if (packageName.equals("com.ideashower.readitlater.pro")) {  // Pocket
            shareToPocket(article);
            shareTo = ShareHelper.ShareTo.ShareToPocket;
        } else if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(mActivity))) { // SMS
            shareToSMS(article, packageName);
        } else { // Others
            // Fallback for every package not matched above; passing null makes shareToDefault load
            // the article itself via getArticle(), and shareTo stays ShareToUnknown.
            shareToDefault(null, packageName);
        }

        // Track share article
        try {
            // Runs after the share method returns, whatever its result; any Throwable from
            // tracking is swallowed so tracking problems cannot surface from share.
            FAZTrackingManager.get().trackShareArticlePage(article, shareTo, fromToolbar);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Get the headline of the article, or null
     * @param article the article
     * @return headline or null
     */
    public String getArticleHeadline(FAZHtmlArticle article) {
        // Null-safe, so the share methods can build text even without an article; the caller then
        // receives null as the headline.
        return article != null ? article.getHeadline() : null;
    }

    /**
     * Get the url of the article, or null
     * @param article the article
     * @return url or null
     */
    public String getArticleShareUrl(FAZHtmlArticle article) {
        // Null-safe like getArticleHeadline; the returned url has no query suffix, which each
        // share method appends itself.
        return article != null ? article.getShareUrl() : null;
    }

    /**
     * Get a string of share text
     * @param article the article
     * @param extra extra part of the share url
     * @return the share text
     */
    private String getShareText(FAZHtmlArticle article, @NonNull String extra) {
        // With a null headline, String.format renders it as the text "null" in the template.
        String headline = getArticleHeadline(article);
        String shareUrl = getArticleShareUrl(article) + extra;
        // The template is chosen by isWoche(); it receives headline, url and group name in that
        // order, and String.format ignores any arguments the template does not reference.
        String shareTextTemplate = mActivity.getString(isWoche() ? R.string.shareTextShortTemplateWoche : R.string.shareTextShortTemplate);
        return String.format(shareTextTemplate, headline, shareUrl, getGroupName());
    }

    /**
     * Share to default apps
     */
    public boolean shareToDefault(FAZHtmlArticle article, String packageName) {
        // Each share method wraps all of its work in a catch of Throwable and returns false on any
        // failure, including startActivity finding no activity for the given package.
        try {
            if (article == null) {
                article = getArticle();
            }

            String headline = getArticleHeadline(article);
            // Unlike the other methods, this one builds the url directly instead of going through
            // getShareText, so no group name is included.
            String shareUrl = getArticleShareUrl(article) + "?GEPC=s9";

            // Without isWoche() the shared text is the suffixed url alone; with it, headline and
            // url are formatted into the shared template, which then receives no group name.
            String shareTitle = shareUrl;
            if (isWoche()) {
                String tweetTemplate = mActivity.getString(R.string.shareTextShortTemplateWoche);
                shareTitle = String.format(tweetTemplate, headline, shareUrl);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            shareIntent.setType("text/plain");
            // setPackage limits the intent to the given app, so the intent goes straight to that
            // app and no chooser is shown.
            shareIntent.setPackage(packageName);
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToFacebook(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // canShow reports whether the dialog can present link content; when it cannot, nothing
            // is shown, yet the method still returns true.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                // Only the suffixed url is shared; the headline and group name do not appear in
                // the Facebook link content.
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(getArticleShareUrl(article) + "?GEPC=s2"))
                    .build();
                shareDialog.show(linkContent);
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToFacebookMessenger(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            String headline = getArticleHeadline(article);
            // Same text rules as shareToDefault, but with its own suffix and a fixed target
            // package.
            String shareUrl = getArticleShareUrl(article) + "?GEPC=s74";

            String shareTitle = shareUrl;
            if (isWoche()) {
                String tweetTemplate = mActivity.getString(R.string.shareTextShortTemplateWoche);
                shareTitle = String.format(tweetTemplate, headline, shareUrl);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.facebook.orca");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToGooglePlus(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // getShareText supplies headline, suffixed url and group name through the short share
            // template.
            String shareText = getShareText(article, "?GEPC=s4");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.google.android.apps.plus");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToLinkedIn(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            String shareText = getShareText(article, "?GEPC=s10");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.linkedin.android");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Variant without a package name: instead of starting an intent itself, it hands the subject
     * and the converted text to ShareUtil, passing the same string for both text arguments.
     */
    public boolean shareToMail(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // Newlines become <br/> so the text keeps its line breaks where it is treated as HTML.
            String shareText = getShareText(article, "?GEPC=s5").replace("\n", "<br/>");
            String shareSubject = mActivity.getString(isWoche() ? R.string.avShareSubjectFormatWoche : R.string.avShareSubjectFormat, getArticleHeadline(article), getGroupName());
            ShareUtil.sharePlainTextViaMail(mActivity, shareSubject, shareText, shareText);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToMail(FAZHtmlArticle article, String packageName) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // The text is first converted to HTML line breaks and then parsed back below.
            String shareText = getShareText(article, "?GEPC=s5").replace("\n", "<br/>");
            // The subject is built from the headline and group name, with the template chosen by
            // isWoche().
            String shareSubject = mActivity.getString(isWoche() ? R.string.avShareSubjectFormatWoche : R.string.avShareSubjectFormat, getArticleHeadline(article), getGroupName());

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            // Html.fromHtml turns the <br/> tags back into line breaks and decodes HTML entities
            // in the headline; for example "Title\nurl" becomes "Title<br/>url" and then plain
            // "Title\nurl" again.
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareText).toString());
            mActivity.startActivity(shareIntent);

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToPocket(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            String shareText = getShareText(article, "?GEPC=s15");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.ideashower.readitlater.pro");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToSMS(FAZHtmlArticle article, String smsPackage) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // smsPackage is the default SMS package resolved in share, so the intent goes to that
            // app only.
            String shareText = getShareText(article, "?GEPC=Share_SMS");

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(smsPackage);
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToTwitter(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // The installed-app check picks between a direct send intent to the app and a web url
            // opened in whatever handles it.
            if (AppsUtil.isAppInstalled(mActivity, "com.twitter.android")) { // Twitter
                String headline = getArticleHeadline(article);
                String shareText = getArticleShareUrl(article) + "?GEPC=s3";
                // The tweet template is formatted with headline and suffixed url only; the group
                // name is not passed.
                String tweetTemplate = mActivity.getString(isWoche() ? R.string.shareTweetTemplateWoche : R.string.shareTweetTemplate);
                String tweetText = String.format(tweetTemplate, headline, shareText);

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.twitter.android");
                shareIntent.putExtra(Intent.EXTRA_TEXT, tweetText);
                mActivity.startActivity(shareIntent);
            } else { // Twitter app not installed, open the tweet url
                String headline = getArticleHeadline(article);
                String targetUrl = getArticleShareUrl(article) + "?GEPC=s3";
                String tweetTemplate = mActivity.getString(isWoche() ? R.string.shareTweetUrlTemplateWoche : R.string.shareTweetUrlTemplate);

                // Headline and target url are URL-encoded as UTF-8 so they can sit inside the web
                // url's query; a null headline makes encode throw, which the catch below turns
                // into false.
                String url = String.format(tweetTemplate, URLEncoder.encode(headline, "utf-8"), URLEncoder.encode(targetUrl, "utf-8"));

                // ACTION_VIEW with no package set lets the system pick any app that handles the
                // url.
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(shareIntent);
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToWhatsApp(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // getShareText builds the full short share text with headline, suffixed url and group
            // name.
            String shareText = getShareText(article, "?GEPC=s1");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.whatsapp");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean shareToXING(FAZHtmlArticle article) {
        try {
            if (article == null) {
                article = getArticle();
            }

            // Same pattern as the other text targets, with its own suffix and fixed package.
            String shareText = getShareText(article, "?GEPC=s81");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.xing.android");
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Share for woche
     * @return true for woche
     */
    public abstract boolean isWoche();

    /**
     * Name of the group used in share texts and subjects
     * @return group name
     */
    public abstract String getGroupName();
}
