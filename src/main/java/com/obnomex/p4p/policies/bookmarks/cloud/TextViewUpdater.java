/*
 * Main-thread step after TextLoaderTask: it shows the loaded text if the view still belongs to the
 * same bookmark, then announces the new content with "cloudBookmarkContentUpdated".
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.events.EV;

class TextViewUpdater implements Runnable{

    final TextLoaderTask loader;
    final String text;

    TextViewUpdater(TextLoaderTask loader, String text) {
        this.loader = loader;
        this.text = text;
    }

    @Override
    public void run() {
        // the view may have been rebound to another bookmark meanwhile
        if(loader.view.getTag() != loader.bookmark) return;
        loader.view.setText(text);
        EV.post("cloudBookmarkContentUpdated", loader.bookmark);
    }
}
