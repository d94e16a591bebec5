/*
 * Plugs the P4P audio types into BaseMediaBrowserService and answers two intent actions. Resolvers
 * are registered in a static list shared by the whole process. An update intent names one of them
 * by guid, so the content manager can refresh a document's items with it. A get-items intent
 * serializes a document's items to JSON and broadcasts them locally. Subclasses supply the
 * application id, used for the content manager and the broadcast action, and decide whether
 * downloads are supported.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {
    /**
     * Actions are matched with endsWith, so senders may put any prefix, such as the application
     * id, in front.
     */
    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT = ".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS = ".p4pmediabrowser.action.GET_ITEMS";
    public static final String EXTRA_CONTENT_RESOLVER_ID = "contentResolverId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String METADATA_KEY_ARTICLE_ID = "android.media.metadata.ARTICLE_ID";

    /**
     * Static, so registrations outlive a single service instance; membership uses the resolver's
     * guid-based equals.
     */
    private static List<P4PAudioItemContentResolver> resolvers = new ArrayList<>();

    /**
     * If a resolver with an equal guid is already held, the older instance stays registered. The
     * returned guid is what callers pass as EXTRA_CONTENT_RESOLVER_ID.
     */
    public static String loadContentResolver(@NonNull P4PAudioItemContentResolver resolver) {
        if (!resolvers.contains(resolver)) {
            resolvers.add(resolver);
        }

        return resolver.getGuid();
    }

    public static void unloadContentResolver(@NonNull P4PAudioItemContentResolver resolver) {
        resolvers.remove(resolver);
    }

    protected abstract String getApplicationId();

    @Override
    public ContentDownloadManager createContentDownloadManager(Context androidContext) {
        return supportsDownload() ?
                new P4PAudioContentDownloadManager(androidContext, getContentManager()) :
                new DisabledContentDownloadManager(androidContext, getContentManager());
    }

    @Override
    public ContentManager createContentManager(Context androidContext) {
        return new P4PAudioContentManager(androidContext, getApplicationId());
    }

    @Override
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
        return new P4PLifeAudioTimeTracker(service);
    }

    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder builder, PlayableItem item) {
        super.customizeMetadata(builder, item);

        // The article id published in metadata is the item's guid, so it falls back to uuid or url
        // hash when there are no article ids.
        if(item instanceof P4PAudioItem) {
            builder.putString(METADATA_KEY_ARTICLE_ID, ((P4PAudioItem) item).getGuid());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT)) {
            String id = intent.getExtras().getString(EXTRA_CONTENT_RESOLVER_ID);
            P4PAudioItemContentResolver resolver = null;

            // Guids match ignoring case; a missing or unknown id leaves the resolver null, and the
            // update still runs with null.
            if(id != null) {
                for(P4PAudioItemContentResolver temp : resolvers) {
                    if(temp.getGuid().equalsIgnoreCase(id)) {
                        resolver = temp;
                        break;
                    }
                }
            }

            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);

            // The -1 fallback means an intent without a document id does nothing.
            if(documentId > -1) {
                P4PAudioContentManager manager = (P4PAudioContentManager) getContentManager();
                Issue doc = null;
                // Open documents are searched first and the user's issues second, as in
                // P4PAudioItem.
                if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                    doc = App.get().getState().getPdfPlaces().findDocumentById(documentId);
                }

                if (doc == null && App.get().getUserIssuesPolicy() != null && App.get().getUserIssuesPolicy().getUserIssuesModel() != null) {
                    doc = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(documentId);
                }

                if (doc != null) {
                    manager.update(doc, resolver);
                }
            }
        } else if(intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_GET_ITEMS)) {
            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);

            if(documentId > -1) {
                P4PAudioContentManager manager = (P4PAudioContentManager) getContentManager();
                List<P4PAudioItem> items = manager.getItems(documentId);

                if(items != null) {
                    try {
                        JSONArray array = new JSONArray();

                        for (P4PAudioItem item : items) {
                            array.put(item.toJSONObject());
                        }

                        // The action is the application id plus ".p4paudio.CONTENT_RECEIVED", and
                        // the items travel as a JSON array string. A failure while serializing or
                        // sending is caught, and then nothing is sent.
                        Intent i = new Intent(getApplicationId() + ".p4paudio.CONTENT_RECEIVED");
                        i.putExtra("p4paudio.content", array.toString());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                    } catch (Throwable e) {}
                }
            }
        }

        // The base class handles every intent after the P4P actions, including those it did not
        // match.
        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract boolean supportsDownload();
}
