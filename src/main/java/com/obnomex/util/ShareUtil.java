/*
 * Helpers that open Android share or mail choosers for text, HTML and images. Sharing a Bitmap
 * goes through ShareImageTask: a progress dialog shows on the UI thread, the bitmap is compressed
 * into a file in the shared cache directory in the background, and a FileProvider content Uri is
 * built for that file. The Uri-based shareImage then opens the chooser. Mailing an image from a
 * URL first loads its bytes with Glide, writes them to one fixed cache file in
 * ShareImageViaMailTask, and passes the path to shareTextViaMailWithImage. The text helpers differ
 * in intent action, HTML handling and extras.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareUtil {

    public static final String TAG = ShareUtil.class.getSimpleName();

    /**
     * In ShareImageTask, only these two MIME types select a compression format and a file
     * extension; they are compared ignoring case.
     */
    public final static String SHARE_IMG_MIME_PNG = "image/png";
    public final static String SHARE_IMG_MIME_JPEG = "image/jpeg";

    /**
     * Quality passed to Bitmap.compress. JPEG uses it; PNG is lossless and ignores it.
     */
    public static final int IMG_COMPRESSION_LVL = 85;

    /**
     * Generate a temporary image file to share to other Apps.
     *
     * @param activity
     * @param bitmap
     * @param mimeType png or jpg
     * @param chooserTitleResId string resource of the chooser title
     */
    public static void shareImage(Activity activity, Bitmap bitmap, String mimeType, int chooserTitleResId){
        // Resolves the title string on the calling thread before the task starts. execute uses
        // AsyncTask's default serial executor.
        new ShareImageTask(
                activity, bitmap, mimeType, activity.getString(chooserTitleResId)
        ).execute((Void) null);
    }

    /**
     * Generate a temporary image file to share to other Apps.
     *
     * @param activity
     * @param bitmap
     * @param mimeType
     * @param chooserTitle
     */
    public static void shareImage(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle){
        // Same as the overload above, but with a ready-made title.
        new ShareImageTask(
                activity, bitmap, mimeType, chooserTitle
        ).execute((Void) null);
    }

    /**
     * Show Apps capable to handle mimeType to share the content provided via Uri.
     *
     * UI Thread
     *
     * @param activity
     * @param uri
     * @param mimeType
     * @param chooserTitle
     * @return true if the chooser was started
     */
    public static boolean shareImage(Activity activity, Uri uri, String mimeType, String chooserTitle){

        // Builds a SEND chooser for the Uri, then adds extra entries for apps that answer SENDTO
        // with the same type and stream.
        try {
            final PackageManager packageManager = activity.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Intent resIntent = new Intent(Intent.ACTION_SENDTO);

            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            resIntent.setType(mimeType);
            resIntent.putExtra(Intent.EXTRA_STREAM, uri);

            Intent intentChooser = Intent.createChooser(shareIntent, chooserTitle);

            // Only activities resolving the SENDTO intent become extra entries. An empty result
            // gives a zero-length array, so the chooser shows just the SEND targets.
            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(resIntent, 0);

            Intent[] attachIntents = new Intent[resInfos.size()];
            for (int i = 0; i < resInfos.size(); i++) {
                ResolveInfo resInfo = resInfos.get(i);
                String packageName = resInfo.activityInfo.packageName;

                Intent attachIntent = new Intent();
                // Each extra entry targets one resolved activity explicitly, using action
                // ATTACH_DATA rather than SENDTO.
                ComponentName comp = new ComponentName(packageName, resInfo.activityInfo.name);
                attachIntent.setComponent(comp);
                attachIntent.setAction(Intent.ACTION_ATTACH_DATA);
                attachIntent.setType(mimeType);
                attachIntent.putExtra(Intent.EXTRA_STREAM, uri);
                attachIntents[i] = new Intent(attachIntent);
            }
            //attachIntents are used to make the attachment apear on top of the choose dialog
            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, attachIntents);
            activity.startActivity(intentChooser);
            return true;
        }catch (Throwable e){
            Log.e(TAG, "FAILED shareImage( "+mimeType+": "+uri+" )", e);
        }
        return false;
    }

    /**
     * Keeps the activity for the whole task. onPreExecute, doInBackground and onPostExecute run in
     * that order, and only createShareImageUri runs off the UI thread.
     */
    private static class ShareImageTask extends AsyncTask<Void, Void, Uri> {

        protected Activity activity;
        protected Bitmap bitmap;
        protected String mimeType;
        protected String chooserTitle;

        protected ProgressDialog progressDialog;

        public ShareImageTask(Activity activity, Bitmap bitmap, String mimeType, String chooserTitle) {
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.chooserTitle = chooserTitle;
        }

        /**
         * Returns null on any failure, which makes shareGeneratedImage skip the chooser. The file
         * name is the pdf_share_document_cut_name string, a dash and the current time in seconds:
         * currentTimeMillis 12345678 gives name-12345.jpg. Two shares of the same type within one
         * second therefore write the same file.
         */
        protected Uri createShareImageUri(Void... params) {

            Uri uri = null;
            FileOutputStream out = null;
            try {
                // The result of mkdirs is ignored. If the directory still does not exist, opening
                // the stream throws and the catch returns null.
                File samsungSharedPreviewCacheDir = App.get().getStoragePolicy().getSharedFilesCacheDir();
                if (!samsungSharedPreviewCacheDir.exists()) {
                    samsungSharedPreviewCacheDir.mkdirs();
                }

                Bitmap.CompressFormat format = null;
                String sharedFileName = activity.getString(R.string.pdf_share_document_cut_name) + "-" +
                        (System.currentTimeMillis() / 1000);

                if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_JPEG)) {
                    sharedFileName += ".jpg";
                    format = Bitmap.CompressFormat.JPEG;
                } else if (mimeType.equalsIgnoreCase(SHARE_IMG_MIME_PNG)) {
                    format = Bitmap.CompressFormat.PNG;
                    sharedFileName += ".png";
                }

                File cachedBitmapFile = new File(samsungSharedPreviewCacheDir, sharedFileName);
                out = new FileOutputStream(cachedBitmapFile);

                bitmap.compress(format, IMG_COMPRESSION_LVL, out);

                String auth;
                // getUriForFile throws IllegalArgumentException unless a FileProvider with this
                // authority covers the file's directory. That lands in the catch and yields null.
                auth = activity.getPackageName() + ".fileprovider";

                uri = FileProvider.getUriForFile(activity.getApplicationContext(), auth, cachedBitmapFile);

            } catch (Throwable e) {
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + uri + " )", e);
            } finally {
                // Closing runs whether or not compression succeeded. If the stream was never
                // opened, close throws, and the empty catch absorbs it.
                try {
                    out.close();
                } catch (Throwable ignore) {
                }
            }
            return uri;
        }

        /**
         * Runs on the UI thread. The dialog is dismissed before the chooser opens, even when uri
         * is null.
         */
        protected void shareGeneratedImage(Uri uri) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (uri != null) {
                shareImage(activity, uri, mimeType, chooserTitle);
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            return createShareImageUri(params);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            shareGeneratedImage(uri);
        }


        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts; shareGeneratedImage
            // dismisses it.
            progressDialog = new ProgressDialog(activity,
                    R.style.AppTheme_Dialog);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);
            progressDialog.show();
        }
    }

    /**
     * Share the text as plain text, showing available Apps to share.
     */
    public static void sharePlainText(final Context context, String subject, String content) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        if (subject != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // fromHtml(...).toString() drops all markup, so receivers get plain characters; shareText
        // passes the styled Spanned instead. No try is used here, so any exception reaches the
        // caller.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());
        context.startActivity(Intent.createChooser(sharingIntent, context
                .getString(R.string.share_mail_choose_app)));
    }

    /**
     * Send the text to an Mail App to fill in receipients and send.
     */
    public static void sharePlainTextViaMail(final Context context, String subject, String content, final String address) {
        try {
            // SENDTO with a mailto: data Uri narrows the chooser to apps that handle mailto.
            final Intent sharingIntent = new Intent(Intent.ACTION_SENDTO);
            sharingIntent.setType("message/rfc822");
            sharingIntent.setData(Uri.parse("mailto:"));

            if (subject != null) {
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content).toString());


            context.startActivity(Intent.createChooser(sharingIntent, context
                    .getString(R.string.share_mail_choose_app)));
        }catch (Throwable t){
            // Any error is printed and swallowed rather than passed to the caller.
            t.printStackTrace();
        }
    }

    /**
     * Share the HTML-formatted text, showing available Apps to share.
     */
    public static void shareText(final Context context, String subject, String content) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        if (subject != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // Passes the Spanned itself, so receivers that read styled text keep the formatting.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        context.startActivity(Intent.createChooser(sharingIntent, context
                .getString(R.string.share_mail_choose_app)));
    }

    /**
     * Send the text to an Mail App to fill in receipients and send.
     */
    public static void shareTextViaMail(final Context context, String subject, String text, String html) {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND,
                Uri.parse("mailto:"));
        sharingIntent.setType("text/plain");

        if (subject != null) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        // The body always carries the text with markup stripped. EXTRA_HTML_TEXT is added only
        // when html is non-null, for apps that render it.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
        if (html != null) {
            sharingIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }

        context.startActivity(Intent.createChooser(sharingIntent, context
                .getString(R.string.share_mail_choose_app)));
    }

    /**
     * Send the text with an attached image file to an Mail App to fill in receipients and send.
     */
    public static void shareTextViaMailWithImage(final Context context, String subject, String text, String html, String imagePath) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND,
                Uri.parse("mailto:"));
        emailIntent.setType("text/plain");

        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
        if (html != null) {
            emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        // Wraps imagePath in a FileProvider content Uri with the authority package name plus
        // .fileprovider. A path outside the provider's configured directories makes getUriForFile
        // throw here.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context.getApplicationContext(),
                context.getPackageName() + ".fileprovider", new File(imagePath)));
        // The read grant lets the chosen app open the content Uri.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        context.startActivity(Intent.createChooser(emailIntent, context
                .getString(R.string.share_mail_choose_app)));
    }

    /**
     * Download the image, then send it with the text to an Mail App to fill in receipients and send.
     */
    public static void shareTextViaMailWithImageUrl(final Context context, String subject, final String text, final String html, String imageUrl) {
        // Glide loads the URL as raw bytes and calls onResourceReady on the main thread, where the
        // task is started. No failure callback is overridden, so a failed load shares nothing and
        // does not notify the caller.
        Glide.with(context).as(byte[].class).load(imageUrl).into(new SimpleTarget<byte[]>() {
            @Override
            public void onResourceReady(byte[] imageBytes, Transition<? super byte[]> transition) {
                new ShareImageViaMailTask(context, subject, text, html).execute(imageBytes);
            }
        });
    }

    /**
     * Writes the downloaded bytes in the background, then mails them. Only the first byte array
     * passed to execute is written.
     */
    static class ShareImageViaMailTask extends AsyncTask<byte[], Void, File>{
        Context context;
        private String subject;
        private String text;
        private String html;

        public ShareImageViaMailTask(Context context, String subject, String text, String html) {
            this.context = context;
            this.subject = subject;
            this.text = text;
            this.html = html;
        }

        @Override
        protected File doInBackground(byte[]... imageContents) {
            return saveImageToCache(imageContents);
        }

        @Override
        protected void onPostExecute(File path) {
            shareSavedImage(path);
        }

        protected File saveImageToCache(byte[]... imageContents) {
            try {
                // The file name is fixed, so each share overwrites the previous image in the
                // external cache directory.
                File cacheFile = new File(context.getExternalCacheDir() + "/" + "shared_image_cache.jpg");
                FileOutputStream out = new FileOutputStream(cacheFile);
                out.write(imageContents[0]);
                out.close();
                return cacheFile;
            } catch (IOException e) {
            }
            return null;
        }

        protected void shareSavedImage(File path) {
            if (path != null) {
                shareTextViaMailWithImage(context, subject, text, html, path.getAbsolutePath());
            }
        }
    }


}
