/*
 * Collects display text for audio items from the article entries in a PDF document's media, and
 * carries that list across processes as a Parcelable. The PdfMedia constructor walks the pages in
 * order and turns each article into a P4PAudioItemContent whose HTML is flattened to plain text,
 * so the list order follows page order. P4PAudioItem.loadContent matches items to these entries by
 * article id, and sort reorders a list of items into the same order. equals and hashCode rest only
 * on mGuid, which the service uses to register and look up resolvers.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import androidx.annotation.NonNull;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class P4PAudioItemContentResolver implements Parcelable {

    /**
     * Display text for one article, keyed by its article id.
     */
    public static class P4PAudioItemContent {
        private String itemId;
        private String title;
        private String subtitle;
        private String teaser;
        private String ressort;
        private String artworkUrl;

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
         * would shift every field.
         */
        private P4PAudioItemContent(Parcel parcel) {
            itemId = parcel.readString();
            title = parcel.readString();
            subtitle = parcel.readString();
            teaser = parcel.readString();
            ressort = parcel.readString();
            artworkUrl = parcel.readString();
        }

        public P4PAudioItemContent(@NonNull String itemId,
                                   String title,
                                   String subtitle,
                                   String teaser,
                                   String ressort,
                                   String artworkUrl) {
            this.itemId = itemId;
            this.title = title;
            this.subtitle = subtitle;
            this.teaser = teaser;
            this.ressort = ressort;
            this.artworkUrl = artworkUrl;
        }

        /**
         * Title, subtitle and teaser are HTML converted to trimmed plain text. Subtitle falls back
         * to "topline" and teaser to "body". The artwork is a path relative to the media
         * directory, kept as an absolute file path only if the file exists.
         */
        public P4PAudioItemContent(@NonNull PdfMedia.PdfArticleJson json, @NonNull PdfMedia pdfMedia) {
            itemId = json.getArticleStringId();

            String tempTitle = json.getContent("title");
            if (tempTitle != null && tempTitle.length() > 0) {
                title = Html.fromHtml(tempTitle).toString().trim();
            }

            String tempSubtitle = json.getContent("subtitle");
            if (tempSubtitle != null && tempSubtitle.length() > 0) {
                subtitle = Html.fromHtml(tempSubtitle).toString().trim();
            }

            // Also triggers when the subtitle flattens to nothing; for example "<p></p>" becomes
            // "", so "topline" is used.
            if (subtitle == null || subtitle.length() == 0) {
                tempSubtitle = json.getContent("topline");
                if (tempSubtitle != null && tempSubtitle.length() > 0) {
                    subtitle = Html.fromHtml(tempSubtitle).toString().trim();
                }
            }

            String tempTeaser = json.getContent("teaser");
            if (tempTeaser != null && tempTeaser.length() > 0) {
                teaser = Html.fromHtml(tempTeaser).toString().trim();
            }

            if (teaser == null || teaser.length() == 0) {
                tempTeaser = json.getContent("body");
                if (tempTeaser != null && tempTeaser.length() > 0) {
                    teaser = Html.fromHtml(tempTeaser).toString().trim();
                }
            }

            // Read from the "resort" key and stored unconverted, unlike the fields above.
            ressort = json.getContent("resort");

            String tempArtwork = json.getContent("image");
            if (tempArtwork != null) {
                File baseDir = pdfMedia.getMediaDir();
                File campaignFile = new File(baseDir, tempArtwork);

                if (campaignFile.exists()) {
                    artworkUrl = campaignFile.getAbsolutePath();
                }
            }
        }

        public String getArtworkUrl() {
            return artworkUrl;
        }

        public String getId() {
            return itemId;
        }

        public String getRessort() {
            return ressort;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getTitle() {
            return title;
        }

        public void writeToParcel(Parcel dest) {
            dest.writeString(itemId);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(teaser);
            dest.writeString(ressort);
            dest.writeString(artworkUrl);
        }
    }

    public static final Creator<P4PAudioItemContentResolver> CREATOR = new Creator<P4PAudioItemContentResolver>() {
        @Override
        public P4PAudioItemContentResolver createFromParcel(Parcel source) {
            return new P4PAudioItemContentResolver(source);
        }

        @Override
        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };

    /**
     * "pdf_" plus the document id for resolvers built from media, and the caller's value
     * otherwise. It is not written to the parcel, so a resolver read back from one has a null
     * guid.
     */
    private String mGuid = null;
    private List<P4PAudioItemContent> mItems = new ArrayList<>();

    /**
     * The parcel holds a count followed by that many entries, as writeToParcel writes them.
     */
    private P4PAudioItemContentResolver(Parcel in) {
        mItems.clear();

        int max = in.readInt();
        for (int index = 0; index < max; index++) {
            mItems.add(new P4PAudioItemContent(in));
        }
    }

    public P4PAudioItemContentResolver(@NonNull PdfMedia pdfMedia, int documentId) {
        // For example, document id 42 gives "pdf_42".
        mGuid = "pdf_" + documentId;

        // Pages are taken in ascending order and items within a page in list order; media items
        // that are not articles are skipped.
        for (int pageIndex = 0; pageIndex < pdfMedia.getPagesCount(); pageIndex++) {
            List<PdfMedia.PdfMediaItem> mediaItems = pdfMedia.getMediaForPage(pageIndex);

            if (mediaItems != null && mediaItems.size() > 0) {
                for (PdfMedia.PdfMediaItem mediaItem : mediaItems) {
                    if (mediaItem instanceof PdfMedia.PdfArticleJson) {
                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) mediaItem;
                        mItems.add(new P4PAudioItemContent(article, pdfMedia));
                    }
                }
            }
        }
    }

    public P4PAudioItemContentResolver(@NonNull List<P4PAudioItemContent> items, String guid) {
        this.mGuid = guid;
        this.mItems.addAll(items);
    }

    /**
     * Static entry point used by the comparator in sort.
     */
    static int findItemIndex(P4PAudioItemContentResolver resolver, P4PAudioItem item) {
        return resolver.indexOfItem(item);
    }

    /**
     * Returns the position of the first entry whose id the item reports through hasArticleId (its
     * uuid or any article id), or -1.
     */
    private int indexOfItem(P4PAudioItem item) {
        for (P4PAudioItemContent itemContent : mItems) {
            if (item.hasArticleId(itemContent.getId())) {
                return mItems.indexOf(itemContent);
            }
        }

        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        P4PAudioItemContentResolver other = (P4PAudioItemContentResolver) obj;
        // Compares guids case-sensitively, while the service's lookup by id ignores case.
        return mGuid.equals(other.mGuid);
    }

    public String getGuid() {
        return mGuid;
    }

    public List<P4PAudioItemContent> getItems() {
        // Returns the internal list itself, so changes by a caller alter later lookups.
        return mItems;
    }

    @Override
    public int hashCode() {
        return mGuid.hashCode();
    }

    /**
     * Mutates the caller's list: items with no matching entry are removed, then the rest are
     * ordered by entry position. Example: entries [a,b,c] and list [c,x,a] give [a,c].
     * Collections.sort is stable, so items mapping to the same entry keep their relative order.
     */
    public void sort(List<P4PAudioItem> list) {
        List<P4PAudioItem> toRemove = new ArrayList<>();

        for (P4PAudioItem item : list) {
            if (indexOfItem(item) == -1) {
                toRemove.add(item);
            }
        }

        if (toRemove.size() > 0) {
            list.removeAll(toRemove);
        }

        Collections.sort(list, new Comparator<P4PAudioItem>() {
            public int compareByIndex(P4PAudioItem lhs, P4PAudioItem rhs) {
                int lIndex = P4PAudioItemContentResolver.findItemIndex(P4PAudioItemContentResolver.this, lhs);
                int rIndex = P4PAudioItemContentResolver.findItemIndex(P4PAudioItemContentResolver.this, rhs);

                // Both indices are small and non-negative at this point, because unmatched items
                // were removed first.
                return lIndex - rIndex;
            }

            @Override
            public int compare(P4PAudioItem p4PAudioItem, P4PAudioItem t1) {
                return compareByIndex(p4PAudioItem, t1);
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the count and the entries are written, not mGuid.
        dest.writeInt(mItems.size());

        for (P4PAudioItemContent item : mItems) {
            item.writeToParcel(dest);
        }
    }
}
