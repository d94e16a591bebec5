/*
 * Background job for CloudBookmark.loadTextToView. It reads the bookmark's data file, caches the
 * text in the bookmark's weak reference and posts a TextViewUpdater to the main looper. Any
 * failure is swallowed, and the view is left untouched.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

class TextLoaderTask implements Runnable{

    final CloudBookmark bookmark;
    final File file;
    final TextView view;

    TextLoaderTask(CloudBookmark bookmark, File file, TextView view) {
        this.bookmark = bookmark;
        this.file = file;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            String text = TextUtils.loadTextFile(file);
            bookmark.mTextRef = new WeakReference<String>(text);
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new TextViewUpdater(this, text));
        }catch (Throwable ignored){}
    }
}
