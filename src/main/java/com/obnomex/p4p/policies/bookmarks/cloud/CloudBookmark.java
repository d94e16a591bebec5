/*
 * A cloud-synced bookmark of one issue page. Its type string picks the kind, which decides where
 * getDataFile finds the payload: either the CloudFile or a ".thumb" file in the issue cache. Text
 * payloads are read on the general executor and cached in a weak reference, so they may need
 * reloading after collection; readers learn of new text through the "cloudBookmarkContentUpdated"
 * event. The record serializes to JSON, can write pending file data to disk and sorts newest first
 * by timestamp.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements DateOrdered, Bookmark {

    protected CloudFile mCloudFile;
    protected CloudKV mCloudKV;

    protected Object mFileData;

    protected Issue mIssue;

    protected int mIssueId;
    protected String mArticleId;
    protected int mGroupId;
    /**
     * One-based page number; getRawPageIdx and the thumbnail file name both use it minus one.
     */
    protected int mRawPageNo;

    protected boolean mRequirePdfToShow;

    protected long mTimestamp;

    protected Date mPdfReleaseDate;
    protected String mPlatform;

    protected TYPE mType;
    protected String mTypeStr;

    protected int mYear;
    protected int mMonth;
    protected int mDayOfMonth;
    protected int mDayOfWeek;

    /**
     * Held weakly so cached text can be collected; readers must treat a cleared reference as a
     * cache miss.
     */
    protected WeakReference<String> mTextRef;

    protected CloudBookmark() {
        super();
    }

    public CloudKV getCloudKV() {
        return mCloudKV;
    }

    public CloudFile getCloudFile() {
        return mCloudFile;
    }

    public boolean isImageBased() {
        return mType == TYPE.BOOKMARK || mType == TYPE.CUTOUT;
    }

    public boolean isTextBased() {
        return mType == TYPE.TEXTCUT || mType == TYPE.TEXT_ARTICLE;
    }

    public boolean isPdfDownloaded() {
        Issue issue = mIssue;
        if(issue==null) return false;
        IssueDir dir = issue.getDir();
        int status = dir.getStatus();
        // True only when the issue is set and its directory status equals 3.
        return (status == 3);
    }

    public Issue getIssue() {
        return mIssue;
    }

    @Override
    public File getDataFile() {
        try {
            // These four types keep their payload in the cloud file and yield null when it is
            // absent; "av_bookmark" or any other type string also yields null.
            if (mTypeStr.equals("cut_out")
                    || mTypeStr.equals("text_cut")
                    || mTypeStr.equals("text_article")
                    || mTypeStr.equals("epub_bookmark")) {

                if(mCloudFile != null) {
                    return mCloudFile.getFile();
                }

            } else if (mTypeStr.equals("bookmark")) {

                if(mIssue == null) return null;

                IssueDir issueDir = mIssue.getDir();
                // Raw page 5 of an issue maps to "4.thumb" in that issue's cache directory.
                return new File(
                        issueDir.getIssueCacheDir(),
                        Integer.toString(mRawPageNo - 1) + ".thumb");
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public String getText() {
        // On a cache miss the text is only requested and null is returned; the text arrives later
        // through the content-updated event.
        if(mTextRef != null && mTextRef.get() != null) return mTextRef.get();
        preloadText();
        return null;
    }

    public void loadTextToView(final TextView view) {
        if(isTextBased() == false) {
            return;
        }

        // A reference whose text was collected is dropped, so the file is read again below.
        if(mTextRef != null) {
            String str = mTextRef.get();
            if(str != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        view.setText(str);
                    }
                });
                return;
            }else{
                mTextRef = null;
            }
        }

        File f = getDataFile();
        // Tagging the view with this bookmark lets TextViewUpdater drop the result if the view is
        // rebound before loading finishes.
        view.setTag(this);
        App.get().getGeneralExecutor().execute(new TextLoaderTask(this, f, view));
    }

    private void preloadText() {
        final File f = getDataFile();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    String str = TextUtils.loadTextFile(f);
                    // The reference is replaced even when the text is null, but the event is
                    // posted only when text was read.
                    mTextRef = new WeakReference<>(str);
                    if(str != null) {
                        EV.post("cloudBookmarkContentUpdated", CloudBookmark.this);
                    }
                }catch (Throwable ignored) {
                }
            }
        };
        App.get().getGeneralExecutor().execute(run);
    }

    public void delete() {
        CloudBookmarksManager.get().removeBookmark(this);
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject out = new JSONObject();
            out.put("cbType", mTypeStr);
            out.put("cbPdfId", mIssueId);
            out.put("cbArticleId", mArticleId);
            out.put("cbPdfGroupId", mGroupId);
            out.put("cbRawPageNo", mRawPageNo);
            out.put("cbRequirePdf", mRequirePdfToShow);
            out.put("cbTimestamp", mTimestamp);
            // Without a release date, epoch 0 is written, as the reader requires the key.
            out.put("cbReleaseDate", mPdfReleaseDate == null ? 0L : mPdfReleaseDate.getTime());
            out.put("cbPlatform", mPlatform);

            if (mCloudKV != null)
                out.put("cbCloudKV", mCloudKV.toJSONObject());

            if (mCloudFile != null)
                out.put("cbCloudFile", mCloudFile.toJSONObject());

            return out;

        }catch (Throwable t) {
            t.printStackTrace();
            return new JSONObject();
        }
    }

    public Object getFileData() {
        return mFileData;
    }

    public void setFileData(Object fileData) {
        this.mFileData = fileData;
    }

    public boolean saveDataToPath(String path) {
        if(mFileData == null) return false;

        FileOutputStream fout = null;
        try {
            File f = new File(path);
            fout = new FileOutputStream(f);

            // A Bitmap is written as PNG and then released, so a second call returns false; other
            // data is written as its string form in UTF-8.
            if(mFileData instanceof Bitmap) {
                Bitmap bm = (Bitmap) mFileData;
                bm.compress(Bitmap.CompressFormat.PNG, 100, fout);
                mFileData = null;
            }else {
                OutputStreamWriter writer = new OutputStreamWriter(fout, "utf-8");
                writer.write(mFileData.toString());
                writer.flush();
            }
        }catch (Throwable t) {
            t.printStackTrace();
            return false;
        }finally{
            try{
                fout.close();
            }catch (Throwable ignored){}
        }
        return true;
    }

    void parseType(String str) {
        mTypeStr = str;
        // An unmatched string keeps mTypeStr but leaves mType as it was, which is null on a new
        // object.
        if(mTypeStr.equalsIgnoreCase("bookmark")) {
            mType = TYPE.BOOKMARK;
        }else if(mTypeStr.equalsIgnoreCase("cut_out")) {
            mType = TYPE.CUTOUT;
        }else if(mTypeStr.equalsIgnoreCase("text_cut")) {
            mType = TYPE.TEXTCUT;
        }else if(mTypeStr.equalsIgnoreCase("text_article")) {
            mType = TYPE.TEXT_ARTICLE;
        }else if(mTypeStr.equalsIgnoreCase("av_bookmark")) {
            mType = TYPE.AV_BOOKMARK;
        }else if(mTypeStr.equalsIgnoreCase("epub_bookmark")) {
            mType = TYPE.EPUB_BOOKMARK;
        }
    }

    public int getIssueId() {
        return mIssueId;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getRawPageIdx() {
        return mRawPageNo - 1;
    }

    public int getRawPageNo() {
        return mRawPageNo;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public Date getIssueReleaseDate() {
        return mPdfReleaseDate;
    }

    public long getTimestampMillis() {
        // Returns the release date in milliseconds, or 0 when it is unknown, rather than the
        // bookmark's own timestamp.
        return mPdfReleaseDate == null ? 0 : mPdfReleaseDate.getTime();
    }

    public int getOrderIdx() {
        // Ordering uses the one-based page number.
        return mRawPageNo;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public TYPE getType() {
        return mType;
    }

    public String getTypeStr() {
        return mTypeStr;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getYear() {
        return mYear;
    }

    public String getId() {
        // The key-value key takes precedence over the file name; with neither there is no id.
        if(mCloudKV != null) return mCloudKV.key();
        if(mCloudFile != null) return mCloudFile.getName();
        return null;
    }

    public long getUniqueId() {
        // Packs the issue id into the upper 32 bits, the page index from bit 4 and the type
        // ordinal into bits 0 to 3. For example, issue 7 with page index 2 and ordinal k gives (7
        // << 32) | 32 | k.
        return ((long)getIssueId() << 32) | (getRawPageIdx() << 4) | getType().ordinal();
    }

    public boolean isRequirePdfToShow() {
        return mRequirePdfToShow;
    }

    public static Comparator<CloudBookmark> getComparatorByLatestTimestamp() {
        return new Comparator<CloudBookmark>() {
            protected int compareTimestamps(CloudBookmark o1, CloudBookmark o2) {
                // Comparing the sign of the long difference avoids truncating it to int. With o1
                // at 100 and o2 at 200, d is 100 and the result is 1, so the newer o2 sorts first.
                long d = o2.mTimestamp - o1.mTimestamp;
                if(d > 0) return 1;
                if(d < 0) return -1;
                return 0;
            }

            @Override
            public int compare(CloudBookmark o1, CloudBookmark o2) {
                return compareTimestamps(o1, o2);
            }
        };
    }
}
