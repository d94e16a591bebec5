/*
 * Follows the buy path up to the store call. Once the device has an app id, the test takes the
 * latest issue of group 200, checks against the backend data that its single product is the
 * expected one, and checks that neither that product nor any title product is owned. It then calls
 * buyIssue and inspects the BuyFragment paywall shown as the modal popup. Tapping the first
 * offer's buy button hands the purchase to PayLibGooglePlayApi. Since no store answers, the test
 * checks that billing stays unsupported (read by reflection), that no SKU data arrived, that no
 * success event reached the EV listener, that the platform recorded no payment and that the
 * paywall stays open.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.model.Button;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.googleplay.PayLibGooglePlayApi;
import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The job "buy an issue" as far as it runs here: for an issue the user has no access to, the kiosk's buy action
 * opens the paywall with the subscription options of the issue's title and the single issue; the purchase goes to
 * the Play Billing client, which reaches no store under Robolectric, so the issue stays locked.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

	private static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = BackendServer.start(BackendServer.defaultDataDir(), 0);
		backend.setAsAppBackend();
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	/** Purchase events of the pay library that reach the app while the test runs. */
	private final List<String> purchaseEvents = new ArrayList<>();
	/**
	 * An instance field, so each test instance starts with an empty list; every purchase event
	 * name the listener receives is appended.
	 */
	private final EvReceiver purchaseListener = (event, data) -> {
		purchaseEvents.add(event);
		return true;
	};

	@Test
	public void lockedIssueOpensPaywallAndStaysLockedWithoutStore() throws Exception {
		Host.mountExternalStorage();
		Host.bindServices();
		Activity kiosk = Host.launch();
		Host.runUntilInitialised(60_000);
		long end = System.currentTimeMillis() + 30_000;
		// The app id is assigned asynchronously after initialisation, so the loop waits up to 30 s
		// for it.
		while ((App.get().getUserIdPolicy().getUserId() == null || App.get().getUserIdPolicy().getUserId().appId == null)
				&& System.currentTimeMillis() < end)
			Host.idleFor(100);
		assertNotNull("no app id for this device", App.get().getUserIdPolicy().getUserId().appId);

		// the latest issue of the Sunday title (no trial abo there); this device's new app id holds no purchase
		Group group = App.get().getState().getPdfPlaces().findGroupById(200);
		assertNotNull("no Sunday title in the catalogue", group);
		Issue issue = group.getLatestDoc();
		assertNotNull(issue);
		AboProduct single = issue.getSinglePurchaseProduct();
		assertNotNull("no single-issue product for " + issue.getId(), single);
		// The single product must equal the issue's first listed product in the backend data, in
		// the form backend.served gives it.
		assertEquals(backend.served(dataIssue(backend.dataDir(), issue.getId()).getAsJsonArray("products").get(0).getAsString()), single.getProductId());
		assertFalse("access to " + issue.getId() + " without a purchase", issue.hasAccess());
		// This locked baseline is checked before the buy action so the same check after it
		// compares like with like.
		assertLocked(issue, group, single);

		// Listeners are registered only after the baseline, so purchaseEvents holds only events
		// caused by the buy action below.
		for (String e : new String[]{"evPayLibPurchaseSuccess", "evPayLibPurchaseFailed", "evPayLibPurchaseCancelled", "evPayLibPurchaseInitiated"})
			EV.register(e, purchaseListener);

		// the kiosk's buy action without a chosen product: the paywall for the issue
		assertTrue("buy action not started", App.get().getIssueActionPolicy().buyIssue((P4PBaseActivity) kiosk, issue, this));
		// The test waits until the modal popup is a resumed BuyFragment whose offers list has
		// bound position 0, so the view holder lookups below find it.
		Host.waitFor(() -> ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG) instanceof BuyFragment
				&& ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG).isResumed()
				&& ((RecyclerView) ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG)
						.requireView().findViewById(R.id.buy_SubscriptionOptionsList)).findViewHolderForAdapterPosition(0) != null, 10_000);
		Fragment shown = ((FragmentActivity) kiosk).getSupportFragmentManager().findFragmentByTag(BaseActivity.MODAL_POPUP_FRAGMENT_TAG);
		assertTrue("no paywall shown: " + shown, shown instanceof BuyFragment);
		BuyFragment paywall = (BuyFragment) shown;
		assertTrue("paywall not resumed", paywall.isResumed());
		View root = paywall.getView();
		assertNotNull(root);
		assertEquals("Jetzt weiterlesen", ((TextView) root.findViewById(R.id.buy_title)).getText().toString());

		// the offers: the title's subscriptions (periods > 1) and the issue's single purchase, bound to the catalogue's products
		RecyclerView list = root.findViewById(R.id.buy_SubscriptionOptionsList);
		SubscriptionOptionsAdapter adapter = (SubscriptionOptionsAdapter) list.getAdapter();
		assertNotNull("no offers list", adapter);
		List<String> offered = new ArrayList<>();
		for (Button b : adapter.getCurrentList()) {
			assertNotNull("offer " + b.getProduct() + " has no product of the catalogue", b.getAboProduct());
			offered.add(b.getAboProduct().getProductId());
		}
		// Order matters: the monthly abo comes first, then the single issue, and nothing else may
		// be offered.
		assertEquals(Arrays.asList("fas.abo.30", single.getProductId()), offered);
		assertEquals("offers in the list", 2, adapter.getItemCount());
		RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
		assertNotNull("first offer not shown", first);
		assertEquals("Monatsabo", ((TextView) first.itemView.findViewById(R.id.buy_MonthlySubscription)).getText().toString());

		// the user buys the first (expanded) offer: the purchase goes to the Play Billing client
		BasePayLib payLib = BasePayLib.get();
		assertTrue("purchases do not go to Play Billing: " + payLib, payLib instanceof PayLibGooglePlayApi);
		View buy = first.itemView.findViewById(R.id.buy_Subscription);
		assertEquals("buy button of the expanded offer", View.VISIBLE, buy.getVisibility());
		assertTrue(buy.performClick());
		// the store item is asked for first (after 300 ms); the client waits 2 s for a connection
		Host.idleFor(5000);

		// no store answers here: billing not supported, no item data, no purchase, the issue stays locked
		Field supported = PayLibGooglePlayApi.class.getDeclaredField("mBillingSupported");
		supported.setAccessible(true);
		assertFalse("Play Billing reported as supported without a store", supported.getBoolean(payLib));
		AboProduct monthly = adapter.getCurrentList().get(0).getAboProduct();
		assertNull("store item data for " + monthly.getProductId() + " without a store", monthly.getSku());
		assertFalse("purchase reported without a store: " + purchaseEvents, purchaseEvents.contains("evPayLibPurchaseSuccess"));
		assertFalse("access to " + issue.getId() + " without a purchase", issue.hasAccess());
		assertLocked(issue, group, single);
		// Any payment for the title's group or for the issue fails the test, so a purchase
		// recorded by the platform would be caught even without an app event.
		for (JsonElement e : platformPayments()) {
			JsonObject payment = e.getAsJsonObject();
			assertFalse("purchase recorded by the platform: " + payment, payment.get("groupID").getAsInt() == group.getGroupId()
					|| payment.get("issueID").getAsInt() == issue.getId());
		}
		// The paywall must still be attached and not in removal, so a failed store call leaves the
		// user on it.
		assertTrue("paywall closed without a purchase", paywall.isAdded() && !paywall.isRemoving());
	}

	//----------------------------------------------------

	/** Neither the issue's single product nor any product of its title is in the access model. */
	private static void assertLocked(Issue issue, Group group, AboProduct single) {
		// The single product and every product of the title must all be absent from the access
		// model, and the issue must have no access.
		assertFalse(single.getProductId() + " in the access model", App.get().getAccessPolicy().hasProduct(single.getProductId()));
		for (AboProduct p : group.getProducts())
			assertFalse(p.getProductId() + " in the access model", App.get().getAccessPolicy().hasProduct(p.getProductId()));
		assertFalse("access to " + issue.getId(), issue.hasAccess());
	}

	/** The issue as the platform's data (groups/*.json in dataDir) writes it. */
	static JsonObject dataIssue(File dataDir, int id) throws Exception {
		for (File f : new File(dataDir, "groups").listFiles((d, n) -> n.endsWith(".json")))
			for (JsonElement i : JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("issues"))
				if (i.getAsJsonObject().get("id").getAsInt() == id)
					return i.getAsJsonObject();
		throw new AssertionError("issue " + id + " is not in the data dir");
	}

	/** The payments the platform holds for this device's app id (its payments list). */
	private static JsonArray platformPayments() throws Exception {
		// Payments are listed by the device's udid. The list's status must be "ok", and the
		// connection is closed in finally even when that assertion fails.
		String udid = App.get().getUserIdPolicy().getUserId().udid;
		URL url = new URL(backend.baseUrl() + "/p4p/payments/list?udid=" + URLEncoder.encode(udid, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (Reader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
			JsonObject list = JsonParser.parseReader(r).getAsJsonObject();
			assertEquals("payments list: " + list, "ok", list.get("status").getAsString());
			return list.getAsJsonArray("payments");
		} finally {
			c.disconnect();
		}
	}
}
