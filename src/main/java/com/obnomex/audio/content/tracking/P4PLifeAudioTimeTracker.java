/*
 * Audio time tracker that maps each item to its issue and sends one P4P Life event per listening
 * session.
 */
package com.obnomex.audio.content.tracking;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

/**
 * Reports the listening time of each audio item to P4P Life when listening to it ends, like the
 * article time trackers report reading time.
 */
public class P4PLifeAudioTimeTracker extends AudioTimeTracker {

	public static final String TRACKING_LISTEN_AUDIO = "listen_audio";

	public P4PLifeAudioTimeTracker(BaseMediaBrowserService service) {
		super(service);
	}

	/**
	 * 0 for an item of an issue, -1 for an item without one.
	 */
	@Override
	protected int getParentType(PlayableItem item) {
		// Example: an item whose parent is issue 1234 gives type 0 and id 1234. A null item, or
		// one with another parent, gives -1 for both.
		return item != null && item.getParent() instanceof Issue ? 0 : -1;
	}

	@Override
	protected int getParentId(PlayableItem item) {
		if (item != null && item.getParent() instanceof Issue) {
			return ((Issue) item.getParent()).getId();
		}
		return -1;
	}

	@Override
	protected void onStartListening(PlayableItem item, long position, int reason) {
		// reported once listening ends, with the time listened
	}

	@Override
	protected void onStopListening(PlayableItem item, long finalPosition, int reason) {
		// A null item sends nothing.
		if (item == null) {
			return;
		}
		// The event carries, in this order: item id, issue id, section in upper case, title, start
		// time, final position, parent type, the download flag and the auto-login parameter.
		P4PLifeTracker.get().trackEvent(
				TRACKING_LISTEN_AUDIO,
				getItemId(item),
				Integer.valueOf(getParentId(item)),
				getRessort(item).toUpperCase(),
				getTitle(item),
				Long.valueOf(getStartPlayTime()),
				Long.valueOf(finalPosition),
				Integer.valueOf(getParentType(item)),
				Integer.valueOf(isDownloaded(item)),
				App.get().p4pTracking().getAutoLoginParameter());
	}
}
