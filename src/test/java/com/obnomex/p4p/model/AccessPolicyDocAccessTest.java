/*
 * Builds an AccessPolicy from a JSON list of saved access items through AccessModelBuilder, then
 * asks hasDocAccess about issues with fixed ids and release dates. TestIssue and Policy override
 * just enough for the decision to run without the app's catalogue or storage.
 */
package com.obnomex.p4p.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.policies.access.AccessModel;
import com.obnomex.p4p.policies.access.AccessModelBuilder;
import com.obnomex.p4p.policies.access.AccessPolicy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The access decision of AccessPolicy.hasDocAccess along its branches: free, bought, subscribed,
 * subscription expired, and unconfirmed purchases under server side verification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessPolicyDocAccessTest {

	/**
	 * Written into gId of every item and returned as each issue's group, so items and issues
	 * always share one group.
	 */
	private static final int GROUP = 5;

	/** Issue without catalogue lookups (no App needed). */
	static class TestIssue extends Issue {
		final int id;
		final Date release;
		final boolean free;

		TestIssue(int id, String release, boolean free) throws Exception {
			this.id = id;
			this.release = day(release);
			this.free = free;
		}

		@Override public int getId() { return id; }
		@Override public int getGroupId() { return GROUP; }
		@Override public int getParentIdOrSelfId() { return id; }
		@Override public Date getReleaseDateFull() { return release; }
		@Override public Group getGroup() { return null; }
		@Override public boolean hasFreeIssueProduct() { return free; }
	}

	/** Policy with a given model and a switchable server side verification. */
	static class Policy extends AccessPolicy {
		boolean serverVerification;

		/**
		 * Sets the protected model field directly, so no stored model is loaded. saveAccessModel
		 * does nothing, so a test leaves no saved state behind.
		 */
		Policy(AccessModel model) { mAccessModel = model; }

		@Override protected boolean usesServerSidePaymentsVerification() { return serverVerification; }
		@Override public void saveAccessModel(AccessModel accessModel, boolean synchronous) { }
	}

	static Date day(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// GMT makes the parsed instant independent of the machine's default time zone, so a date
		// string gives the same moment on every host.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.parse(s);
	}

	static JSONObject item(String type, String productId, int docId, String start, String end, int days, boolean sync) throws Exception {
		// The same days value goes into both subscriptionPeriod and days. sync marks whether the
		// purchase is confirmed, as the last test shows.
		return new JSONObject().put("sync", sync).put("type", type).put("subscriptionPeriod", days)
				.put("days", days).put("pId", productId).put("gId", GROUP).put("dId", docId)
				.put("dStart", start).put("dEnd", end);
	}

	static Policy policy(JSONObject... items) throws Exception {
		JSONArray arr = new JSONArray();
		for (JSONObject i : items) arr.put(i);
		AccessModelBuilder b = new AccessModelBuilder();
		// The items go under savedAccessItems. Calling policy() with no arguments builds a model
		// with an empty list.
		b.loadFromJson(new JSONObject().put("savedAccessItems", arr));
		return new Policy(b.build());
	}

	@Test
	public void freeIssueIsAccessibleWithoutPurchase() throws Exception {
		Policy p = policy();
		assertTrue(p.hasDocAccess(new TestIssue(1, "2024-01-10", true)));
		// With no items at all, only the issue flagged with a free product passes.
		assertFalse(p.hasDocAccess(new TestIssue(2, "2024-01-10", false)));
	}

	@Test
	public void boughtIssueIsAccessibleOthersNot() throws Exception {
		Policy p = policy(item("single", "single.2024_01_10", 7, "2024-01-10", "2024-01-11", 1, true));
		// The single purchase names dId 7, which matches issue 7. Issue 8 has no item of its own
		// and is refused.
		assertTrue(p.hasDocAccess(new TestIssue(7, "2024-01-10", false)));
		assertFalse(p.hasDocAccess(new TestIssue(8, "2024-01-12", false)));
	}

	@Test
	public void subscriptionCoversIssuesReleasedInItsPeriod() throws Exception {
		Policy p = policy(item("abo", "abo30", -1, "2024-01-01", "2024-01-31", 30, true));
		// The period runs from 2024-01-01 to 2024-01-31. Issue 10, released on the 15th, falls
		// inside it, and issue 11, released the day before the start, does not.
		assertTrue(p.hasDocAccess(new TestIssue(10, "2024-01-15", false)));
		assertFalse("released before the abo", p.hasDocAccess(new TestIssue(11, "2023-12-31", false)));
	}

	@Test
	public void expiredSubscriptionGrantsNoLaterIssues() throws Exception {
		Policy p = policy(item("abo", "abo30", -1, "2024-01-01", "2024-01-31", 30, true));
		// An issue released on the end date itself is refused, so the end bound is excluded. One
		// released in March is refused too.
		assertFalse(p.hasDocAccess(new TestIssue(12, "2024-01-31", false)));
		assertFalse(p.hasDocAccess(new TestIssue(13, "2024-03-01", false)));
	}

	@Test
	public void unconfirmedPurchaseCountsOnlyWithoutServerVerification() throws Exception {
		Policy p = policy(item("abo", "abo30", -1, "2024-01-01", "2024-01-31", 30, false));
		TestIssue issue = new TestIssue(14, "2024-01-15", false);
		p.serverVerification = false;
		assertTrue(p.hasDocAccess(issue));
		p.serverVerification = true;
		// The same unconfirmed item (sync false) grants access while server side verification is
		// off, and grants none once it is on.
		assertFalse(p.hasDocAccess(issue));
	}
}
