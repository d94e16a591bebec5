/*
 * Drives the read-aloud job end to end in a single test against a backend server that the whole
 * class shares. The app is launched and initialised, an external abo gives access, and the issue
 * is downloaded and opened in an HtmlActivity built from the intent the kiosk started. Audio is
 * then played, paused, skipped and started from podcast links. Each later step relies on what the
 * earlier ones left behind: the player started by the first click, the player bar's view and the
 * reader. Playback is checked both on the player object and through state(), which reads the
 * reader's media controller.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.audio.AudioPlayerFragment;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.app.htmlreader.HtmlArticleAdapter;
import com.obnomex.app.htmlreader.model.FAZHtmlPage;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * The job "listen to an article": from the program's start, a reader with an abo downloads the HTML issue
 * 110511 that has a read-aloud list on the platform and opens it; on the first article the read-aloud button
 * plays that article's audio from the platform through the media browser service and its player, the player
 * bar shows it, and its pause button pauses it. In the full player, Next goes on to the issue's last read-aloud
 * article and is off there. A podcast link to an episode the platform does not have ends in the app's "cannot be
 * played" message; the second article's podcast episode, which has chapters, shows its tabs and chapter list.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudJobTest {

	/**
	 * The group and issue the test downloads and reads. ISSUE_ID also forms the audio file path
	 * checked after playback starts.
	 */
	private static final int GROUP_ID = 110;
	private static final int ISSUE_ID = 110511;

	/**
	 * Shared by the class: started before the test and stopped after it, so every request the app
	 * makes lands in its request log.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// The server is started and made the app's backend before any test launches the app,
		// because @BeforeClass runs before the @Test method.
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void readAloudPlaysAndPauses() throws Exception {
		// Storage is mounted and services are bound before the launch, and the app is given up to
		// 60 s to finish its initialisation before the issue is looked up.
		Host.mountExternalStorage();
		Host.bindServices();
		P4PBaseActivity kiosk = (P4PBaseActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// a reader with the title's abo downloads the issue and opens it, as in the HTML reader job
		Issue issue = App.get().getState().getPdfPlaces().findGroupById(GROUP_ID).getDocumentById(ISSUE_ID);
		// The issue gets access only once this abo is checked, which is why hasAccess is polled
		// rather than asserted at once.
		App.get().getAccessPolicy().addExternalAbo(new FAZExternalAbo("leser@example.org", "lesen-2026"));
		waitFor(30_000, issue::hasAccess, "no access after the login");
		assertTrue(App.get().getIssueActionPolicy().downloadIssue(issue, this));
		waitFor(60_000, () -> issue.getDir().getStatus() == IssueDir.STATUS_READY, "issue not downloaded");
		assertTrue(App.get().getIssueActionPolicy().openIssue(kiosk, issue, this));
		// Under Robolectric, openIssue only records the intent instead of starting the activity,
		// so the reader is built from that intent; setup() takes it through create, start and
		// resume.
		Intent started = shadowOf(kiosk).getNextStartedActivity();
		ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, started).setup();
		HtmlActivity reader = controller.get();
		waitFor(30_000, () -> reader.getCurrentHtmlPagerAdapter() != null, "reader shows nothing");

		// the first article: its read-aloud button appears once the issue's audio list came from the platform
		FAZHtmlPage firstPage = reader.getHtmlInterface().getPages().get(0);
		reader.navigateToArticle(firstPage, 0);
		View readAloud = reader.findViewById(R.id.pdfArticleTTSWithoutPodcastButton);
		waitFor(30_000, () -> readAloud.getVisibility() == View.VISIBLE, "no read-aloud button");
		// Together with the visibility wait, this shows that the button appeared after the audio
		// list was requested from the platform.
		assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /p4p/audio/p4p/download/list_v2/")));
		String headline = firstPage.getArticles().get(0).getHeadline();
		// The button carries the article's audio item as its tag, and that item's title must equal
		// the first article's headline.
		assertEquals(headline, ((P4PAudioItem) readAloud.getTag()).getTitle().toString());

		readAloud.performClick();
		// Three checks must agree: a player exists, the player itself is playing, and the media
		// session reports STATE_PLAYING to the reader's controller.
		waitFor(30_000, () -> BaseMediaBrowserService.getPlayer() != null && BaseMediaBrowserService.getPlayer().isPlaying()
				&& state(reader) == PlaybackStateCompat.STATE_PLAYING, "not playing");
		AudioPlayer player = BaseMediaBrowserService.getPlayer();
		assertEquals(headline, player.getCurrentItem().getTitle().toString());
		// The file request is built from the issue id. With ISSUE_ID 110511 the log must hold a
		// line starting "GET /p4p/audio/files/110511-1-1.mp3".
		assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /p4p/audio/files/" + ISSUE_ID + "-1-1.mp3")));
		// Real progress is required, not just a state flag: the position must move at least 1000
		// ms past where it stood, within 10 s.
		long start = player.getPosition();
		Host.waitFor(() -> player.getPosition() >= start + 1000, 10_000);
		// This is asserted again after Host.waitFor so that a timeout fails with the position in
		// the message.
		assertTrue("position stands at " + start, player.getPosition() >= start + 1000);

		// the player bar above the reader's toolbar shows the item and pauses it
		Fragment bar = reader.getSupportFragmentManager().findFragmentById(R.id.readerAudioPlayer);
		// The player bar is looked up in the reader's own fragment manager, in the container with
		// id readerAudioPlayer.
		assertTrue(bar instanceof AudioPlayerFragment);
		View barView = bar.getView();
		assertEquals(View.VISIBLE, barView.getVisibility());
		// A visible view laid out with zero height would pass the visibility check, so the height
		// is checked too.
		assertTrue("player bar is " + barView.getHeight() + " px high", barView.getHeight() > 0);
		assertEquals(headline, ((TextView) barView.findViewById(R.id.audio_titleTextView)).getText().toString());
		View pause = barView.findViewById(R.id.audio_miniPlayer_pauseButton);
		assertEquals(View.VISIBLE, pause.getVisibility());
		pause.performClick();
		waitFor(10_000, () -> state(reader) == PlaybackStateCompat.STATE_PAUSED, "not paused");
		assertTrue(player.isPaused());
		// After pausing, the position is sampled, then 1 s is idled; it must not change, which
		// proves playback really stopped.
		long position = player.getPosition();
		Host.idleFor(1000);
		assertEquals(position, player.getPosition());
		assertEquals(View.VISIBLE, barView.findViewById(R.id.audio_miniPlayer_playButton).getVisibility());

		// the full player: Next goes on to the issue's second and last read-aloud article, where Next is off
		Host.tap(barView.findViewById(R.id.audio_maximizeButton));
		Host.idleFor(500);
		// The Next button is found in the bar fragment's view, so the full player is part of that
		// same view hierarchy.
		View next = barView.findViewById(R.id.audio_player_nextButton);
		assertTrue("Next is off on the first of two articles", next.isEnabled());
		Host.tap(next);
		String lastHeadline = reader.getHtmlInterface().getPages().get(1).getArticles().get(0).getHeadline();
		// The title and the disabled Next are checked together inside Host.waitUntil, with a 10 s
		// limit, because the item change arrives asynchronously.
		Host.waitUntil(() -> {
			assertEquals(lastHeadline, ((TextView) barView.findViewById(R.id.audio_titleTextView)).getText().toString());
			assertFalse("Next is on for the last article", next.isEnabled());
		}, 10_000);

		// a podcast link of the article to an episode that the platform does not have
		String fazAudio = App.get().getState().getP4PAppData().getParameters().getString("fazAudio");
		String link = "obnomex://podcast/play?url=" + fazAudio + "episode/999999/";
		WebView web = WebViewBasePagerAdapter.findWebView(((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView());
		// The link is handed straight to the article's WebViewClient. A true result means the app
		// took the URL over instead of letting the web view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		waitFor(10_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null, "no message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.p4p_audio_player_error_message), shadowOf(dialog).getMessage().toString());
		// The error dialog must follow an actual request for the episode, not appear before one is
		// made.
		assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /p4p/audio/faz/episode/999999/")));
		dialog.dismiss();

		// the second article's podcast episode, which has chapters: the full player shows its tabs and chapter list
		reader.navigateToArticle(reader.getHtmlInterface().getPages().get(1), 0);
		Host.idleFor(500);
		WebView sport = WebViewBasePagerAdapter.findWebView(((HtmlArticleAdapter) reader.getCurrentHtmlPagerAdapter()).getCurrentView());
		assertTrue(shadowOf(sport).getWebViewClient().shouldOverrideUrlLoading(sport, "obnomex://podcast/play?url=" + fazAudio + "episode/901/"));
		// The title comes from the episode the platform serves for episode 901. Waiting on the
		// bar's text covers fetching and starting it.
		waitFor(30_000, () -> ((TextView) barView.findViewById(R.id.audio_titleTextView)).getText().toString()
				.equals("Sport am Abend: Eintracht in Mailand"), "episode not playing");
		androidx.recyclerview.widget.RecyclerView list = barView.findViewById(R.id.audio_fullPlayer_itemsRecyclerView);
		Host.waitUntil(() -> {
			assertTrue("no tabs and list under the full player", barView.findViewById(R.id.audio_fullPlayer_bottomLayout).isShown());
			assertTrue(barView.findViewById(R.id.audio_fullPlayer_chaptersButton).isShown());
			// The full player's item list must show three rows, one per chapter of that episode.
			assertEquals(3, list.getChildCount());
		}, 10_000);

		// Takes the reader through pause, stop and destroy so that the activity is torn down at
		// the end of the test.
		controller.pause().stop().destroy();
	}

	/** The playback state that the reader's media controller reports, -1 for none. */
	private static int state(HtmlActivity reader) {
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(reader);
		return controller == null || controller.getPlaybackState() == null ? -1 : controller.getPlaybackState().getState();
	}

	/**
	 * Idles the main looper in 100 ms steps until done holds or ms has passed. It then checks done
	 * once more, so a condition met right at the deadline still passes.
	 */
	private static void waitFor(long ms, BooleanSupplier done, String failure) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertTrue(failure, done.getAsBoolean());
	}
}
