/*
 * Supplies the label strings used for article action placements and share targets, and decides
 * from the app parameters whether a publication group may use share-plus links. Plain share links
 * are built from the configured base URL. Share-plus links are fetched off the UI thread:
 * getSharePlusUrlToken starts a ShareUrlTask on the thread-pool executor, doInBackground runs the
 * checks and the HTTP POST, and onPostExecute posts EV_ARTICLE_SHARE_URL_READY back on the main
 * thread. All configuration is read from the shared App parameters object.
 */
package com.obnomex.app.model;

import android.os.AsyncTask;

import com.obnomex.app.Consts;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareHelper {

    private final static  String DBG_TAG = "ShareHelper";
    private final static boolean DBG = false;
    /**
     * Event key posted when a share-plus lookup ends; the payload is {article, issue, url}, and
     * url is null on any failure.
     */
    public final static String EV_ARTICLE_SHARE_URL_READY = "EV_ARTICLE_SHARE_URL_READY";

    public enum ArticleActionPlace {
        HEADER,
        FOOTER, //под артиклом
        STICKY_HEADER
    }


    public enum ShareTo {
        ShareToFacebook,
        ShareToFacebookMessenger,
        ShareToTwitter,
        ShareToMail,
        ShareToWhatsApp,
        ShareToGooglePlus,
        ShareToSms,
        ShareToXing,
        ShareToLinkedIn,
        ShareToPocket,
        ShareToUnknown,
        ShareToNative
    }

    /**
     * Passing a null placement makes the enum switch throw a NullPointerException; the empty
     * default is only a fallback.
     */
    public static String getArticleActionPlaceName(ArticleActionPlace pos) {
        switch (pos){
            case HEADER:
                return "Artikeleinleitung";
            case FOOTER:
                return "Artikelabbinder";
            case STICKY_HEADER:
                return "StickyHeader";
            default:
                return "";
        }

    }

    /**
     * ShareToUnknown has no case of its own and gets its name through the default branch.
     */
    public static String getShareToName(ShareTo shareTo) {
        switch (shareTo){
            case ShareToFacebook:
                return "ShareToFacebook";
            case  ShareToFacebookMessenger:
                return "ShareToFacebookMessenger";
            case  ShareToTwitter:
                return "ShareToTwitter";
            case  ShareToWhatsApp:
                return "ShareToWhatsApp";
            case  ShareToMail:
                return "ShareToMail";
            case  ShareToGooglePlus:
                return "ShareToGooglePlus";
            case  ShareToSms:
                return "ShareToSms";
            case  ShareToXing:
                return "ShareToXing";
            case  ShareToLinkedIn:
                return "ShareToLinkedIn";
            case  ShareToPocket:
                return "ShareToPocket";
            case ShareToNative:
                return "ShareToNative";
            default:
                return "ShareToUnknown";
        }

    }


    /**
     * Compares the parent group id (or the group's own id), as a string, against the
     * comma-separated lists "sharePlusGroups" and then "shareUrlGroups", ignoring case; a match in
     * either list returns true. Example: sharePlusGroups "12,34" with parent id 34 gives true. A
     * missing parameter becomes "" via optString, which splits to [""] and matches no real id. Any
     * exception also gives false.
     */
    public static boolean sharePlusUrlEnabled(Group group){
        if (group == null){
            return false;
        }
        try {
            String gid =  "" + group.getParentGroupOrSelf().getGroupId(); //share+ только для групп изданий из параметров
            String[] sharePlusEnaledGrIds = App.get().getState().getP4PAppData().getParameters().optString("sharePlusGroups").split(",");
            for (String plusGrID:sharePlusEnaledGrIds){
                if (plusGrID.equalsIgnoreCase(gid)){
                    return true;
                }
            }
            sharePlusEnaledGrIds = App.get().getState().getP4PAppData().getParameters().optString("shareUrlGroups").split(",");
            for (String plusGrID:sharePlusEnaledGrIds){
                if (plusGrID.equalsIgnoreCase(gid)){
                    return true;
                }
            }
        }catch (Throwable ignored){

        }
        return  false;
    }

    //ссылка = sharingBaseUrl из параметров + id
    public static String createArticleShareUrl(String id){
        // getString throws when "sharingBaseUrl" is absent, and that returns null; otherwise the
        // base is concatenated with the id, so base ".../a/" and id "123" gives ".../a/123".
        try {
            return App.get().getState().getP4PAppData().getParameters().getString("sharingBaseUrl") + id;
        } catch (Throwable e) {
            return null;
        }
    }

    public static void getSharePlusUrlToken(PdfMedia.PdfArticleJson article, Issue issue){


        // With a null article nothing starts and no event is posted; a null issue still starts the
        // task, which then posts the event with a null url.
        if (article != null) {
            //async
            new ShareUrlTask(article, issue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

    }


    private static class ShareUrlTask extends AsyncTask {

        private PdfMedia.PdfArticleJson article;
        private Issue issue;

        ShareUrlTask(PdfMedia.PdfArticleJson article, Issue issue) {
            this.article = article;
            this.issue = issue;
        }

        /**
         * Each precondition returns null in turn: both objects present, group enabled, non-empty
         * hermesId, configured token endpoint. Only then is a request made.
         */
        protected String fetchShareUrl(Void... params) {
            String articleUrl = null;
            if (article == null || issue == null){
                return null;
            }
            if (!sharePlusUrlEnabled(issue.getGroup())){
                return null;
            }
            String hermesId = article.getContent("hermesId");
            if (hermesId == null || hermesId.length() == 0){
                return null; //error - empty hermesID - we cant get the token at all
            }
            //share+ url token via service request
            String tokenRequestUrl = App.get().getState().getP4PAppData().getParameters().optString("hashSharePlusUrl");
            if (tokenRequestUrl == null || tokenRequestUrl.length() == 0){
                return null; //error - cant find share+ url server in config !
            }

            // The request carries the article's hermesId and the fixed share token, then the
            // standard app HTTP parameters are added.
            HashMap<String, String> params2 = new HashMap<String, String>();
            params2.put("id", article.getContent("hermesId"));
            params2.put("token", Consts.get.PLUS_SHARE_TOKEN);

            params2 = (HashMap<String, String>)App.get().p4pInstanceParams().setupP4PHttpStdParams(params2);


            try {
                // Basic-auth POST; only an HTTP OK response whose JSON has a "url" key yields a
                // value. Network and JSON errors are swallowed and leave articleUrl null.
                HttpHelper.Response<String> response = HttpHelper.RequestPost(HttpHelper.getAuthorizedHttpClientBasicAuth(Consts.get.PLUS_SHARE_HTTP_USER, Consts.get.PLUS_SHARE_HTTP_PASS), tokenRequestUrl, params2);

                if (response.httpOK()){
                    String respStrJ = response.getContent();
                    JSONObject jObj = new JSONObject(respStrJ);
                    if (jObj.has("url")){
                        articleUrl = jObj.optString("url");
                    }
                }

            }catch (Exception e){
            }

            return articleUrl;
        }

        /**
         * Runs on the main thread through onPostExecute and always posts the event, whether or not
         * a url was found.
         */
        protected void deliverShareUrl(String url) {
            super.onPostExecute(url);
            EV.post(EV_ARTICLE_SHARE_URL_READY, new Object[]{article, issue, url});
        }



        @Override
        protected void onPostExecute(Object url) {

            deliverShareUrl((String)url);

        }

        /**
         * Bridges the raw AsyncTask signature; the array is the Void[0] passed in
         * getSharePlusUrlToken, so the cast holds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            return fetchShareUrl((Void[])objects);
        }


    }
}
