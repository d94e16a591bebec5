/*
 * Drives the real MainActivity against a BackendServer that is started once for the class, and
 * checks what the screen shows against the server's request log and the JSON data files it was
 * started with. The single test has to run in order. It first checks the empty and the typed
 * search, then follows the phrase and looks for it under the Themen tab, and last it removes that
 * same topic. The helpers find fragments through nested child fragment managers, gather the
 * visible texts of a list's laid-out rows, and read every article out of the group files.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The job "search the articles and follow a topic": from the program's start, the Themensuche tab's
 * search sends nothing for an empty phrase, lists the platform's articles that hold a typed phrase,
 * and the phrase followed there is listed under the Themen tab, where its row's delete button unfollows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicSearchJobTest {

	/**
	 * The phrase is compared without regard to case against the whole JSON text of each article,
	 * so a match in any field, and not only in the headline, puts that article among the matching
	 * ones.
	 */
	private static final String PHRASE = "Bundestag";

	/**
	 * Shared by the whole class. The test reads its request log, lines such as "POST /gs/search",
	 * to see what the app sent.
	 */
	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// This runs before the test launches the app, so the app points at this server from its
		// first request on.
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		// Stops the server once every test of the class has run.
		backend.stop();
	}

	@Test
	public void searchListsMatchingArticlesAndFollowedTopicShowsUnderTopics() throws Exception {
		// Services are bound before the launch, and the test waits up to 60 000 ms for
		// initialisation, so the tab buttons exist before the first click.
		Host.bindServices();
		MainActivity activity = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);

		// performClick returns true only when a click listener was attached and called, so this
		// also fails if the tab button has none.
		assertTrue(activity.findViewById(R.id.themensuche_button).performClick());
		// The search fragment may sit several levels down the current fragment's child managers,
		// so find walks them. The assertion is retried for up to 10 seconds until the fragment has
		// a view.
		Host.waitUntil(() -> assertNotNull("no search screen", find(activity.getCurrentFragment(), SearchFragment.class).getView()), 10_000);
		SearchFragment search = find(activity.getCurrentFragment(), SearchFragment.class);
		View root = search.requireView();
		EditText edit = root.findViewById(R.id.search_editText);

		// an empty phrase sends nothing
		long before = searches();
		// The count was taken just before this click, so only a search sent because of it can
		// change the count.
		assertTrue(root.findViewById(R.id.search_actionBtn).performClick());
		// There is no result to wait for here, so one fixed second of idling gives any request
		// time to reach the log.
		Host.idleFor(1000);
		assertEquals("an empty phrase was sent", before, searches());

		// a phrase lists the articles of the platform's issues that hold it
		edit.setText(PHRASE);
		assertTrue(root.findViewById(R.id.search_actionBtn).performClick());
		RecyclerView results = root.findViewById(R.id.search_recyclerView);
		// Rows are laid out only after the response arrives, so the check repeats for up to 20
		// seconds until at least one visible text appears.
		Host.waitUntil(() -> assertFalse("no search results shown", texts(results).isEmpty()), 20_000);
		Set<String> shown = texts(results);
		// Sorts every article from the data files by whether its JSON text holds the phrase, and
		// puts its headline into one set or the other.
		Set<String> matching = new HashSet<>(), others = new HashSet<>();
		for (JsonObject a : dataArticles())
			(a.toString().toLowerCase(Locale.ROOT).contains(PHRASE.toLowerCase(Locale.ROOT)) ? matching : others)
					.add(a.get("headline").getAsString());
		// A headline shared by a matching and a non-matching article counts as matching. For
		// example, two articles headed "Berlin", only one of which mentions the phrase, leave
		// "Berlin" only in matching, so it cannot trip the next check.
		others.removeAll(matching);
		// shown holds every visible text of the rows, not only headlines, so this asks whether any
		// of them is a known matching headline rather than requiring all of them to be.
		assertTrue("no matching article among " + shown, shown.stream().anyMatch(matching::contains));
		assertFalse("an article without the phrase is listed: " + shown, shown.stream().anyMatch(others::contains));

		// follow the phrase as a topic: the Themen tab lists it
		View follow = root.findViewById(R.id.search_saveTopicBtn);
		// performClick would still run the listener of a hidden view, so visibility is checked on
		// its own.
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertTrue(follow.performClick());
		// Success is read from the request log: any line that starts with POST /gs/tm/add.
		Host.waitUntil(() -> assertTrue("the topic was not sent", backend.requests().stream().anyMatch(r -> r.startsWith("POST /gs/tm/add"))), 20_000);
		LinearLayout sections = activity.findViewById(R.id.themesuche_sectionFilterContainer);
		// The section button is picked by position, the child at the Topics constant's ordinal, so
		// the order of the enum and the order of the container's children must agree.
		assertTrue(sections.getChildAt(ThemeSucheFragment.ThemeSucheScreenType.Topics.ordinal()).performClick());
		// topics returns null until the Themen list fragment has been added, so this wait covers
		// both the fragment and its view.
		Host.waitUntil(() -> assertNotNull("no Themen list", topics(activity).getView()), 10_000);
		RecyclerView topicList = topics(activity).requireView().findViewById(R.id.tmgsRecyclerView);
		// topicList is looked up once, so this wait relies on that same RecyclerView being rebound
		// with the new data rather than replaced.
		Host.waitUntil(() -> assertTrue("the topic is not listed under Themen", texts(topicList).contains(PHRASE)), 20_000);

		// unfollow it: a finger tap on its row's delete button, then on the dialog's OK
		View delete = null;
		// Looks through the rows laid out now for one whose title is exactly the phrase. If
		// several match, the last row's delete button is used.
		for (int i = 0; i < topicList.getChildCount(); i++) {
			TextView title = topicList.getChildAt(i).findViewById(R.id.tmgs_item_title_text);
			if (title != null && PHRASE.contentEquals(title.getText()))
				delete = topicList.getChildAt(i).findViewById(R.id.tmgs_item_deleteBtn);
		}
		// isShown needs the button and all its ancestors to be visible and attached, so a hidden
		// button fails here and not at the tap.
		assertTrue("no delete button on the topic's row", delete != null && delete.isShown());
		HtmlReaderJobTest.png(activity, "target/topics-tab.png");
		Host.tap(delete);
		// getLatestDialog gives the most recently created dialog, so the check also requires it to
		// be an AlertDialog that is still showing.
		Host.waitUntil(() -> assertTrue("no dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()), 10_000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// BUTTON_POSITIVE is the dialog's confirming button, and tapping it is what must send the
		// delete request.
		Host.tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
		Host.waitUntil(() -> assertTrue("the topic was not removed", backend.requests().stream().anyMatch(r -> r.startsWith("POST /gs/tm/delete"))), 20_000);
		// After the delete request, the row must also disappear from the same list's visible
		// texts.
		Host.waitUntil(() -> assertFalse("the topic is still listed under Themen", texts(topicList).contains(PHRASE)), 20_000);
	}

	//----------------------------------------------------

	private static long searches() {
		// Counts exact matches only, so a request to any other path under /gs is not counted as a
		// search.
		return backend.requests().stream().filter(r -> r.equals("POST /gs/search")).count();
	}

	/** The Themen tab's list of followed topics (not the authors'), or null. */
	private static TopicsFragment topics(MainActivity activity) {
		// Scans the child fragments of the ThemeSucheFragment found under the current fragment. If
		// more than one fits, the last one in the manager's list wins.
		TopicsFragment topics = null;
		for (Fragment f : find(activity.getCurrentFragment(), ThemeSucheFragment.class).getChildFragmentManager().getFragments())
			if (f instanceof TopicsFragment && !((TopicsFragment) f).isAuthors())
				topics = (TopicsFragment) f;
		return topics;
	}

	/** The texts on the rows that the list lays out. */
	static Set<String> texts(RecyclerView list) {
		// Only rows attached as children right now count, so rows outside the laid-out range are
		// missing, and equal texts collapse into one entry.
		Set<String> texts = new HashSet<>();
		collect(list, texts);
		return texts;
	}

	private static void collect(View v, Set<String> into) {
		// An EditText is also a TextView, so a visible input with text inside a row would be
		// collected too. Empty texts are skipped.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			into.add(((TextView) v).getText().toString());
		// Descends depth first into every child group, even hidden ones; the isShown check then
		// drops their texts.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), into);
	}

	/** The fragment of that class below the given one (through the child fragment managers). */
	static <T extends Fragment> T find(Fragment f, Class<T> cls) {
		// The given fragment is tested before its children, and the first match in depth-first
		// order is returned. Null means no fragment of that class anywhere below.
		if (cls.isInstance(f))
			return cls.cast(f);
		for (Fragment c : f.getChildFragmentManager().getFragments()) {
			T t = find(c, cls);
			if (t != null)
				return t;
		}
		return null;
	}

	private static List<JsonObject> dataArticles() throws Exception {
		List<JsonObject> res = new java.util.ArrayList<>();
		// Reads every .json file in the groups folder of the server's data directory. Each file is
		// an object with an issues array, and each issue holds a pages array.
		for (File f : new File(backend.dataDir(), "groups").listFiles((d, n) -> n.endsWith(".json"))) {
			try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
				for (JsonElement i : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("issues"))
					for (JsonElement p : i.getAsJsonObject().getAsJsonArray("pages")) {
						// A page given as a plain string is taken as a headline alone. It is
						// wrapped in an object so the match test treats both kinds of page alike.
						if (p.isJsonPrimitive()) {
							JsonObject a = new JsonObject();
							a.addProperty("headline", p.getAsString());
							res.add(a);
						} else if (p.getAsJsonObject().has("articles")) {
							for (JsonElement a : p.getAsJsonObject().getAsJsonArray("articles"))
								res.add(a.getAsJsonObject());
						}
					}
			}
		}
		return res;
	}
}
