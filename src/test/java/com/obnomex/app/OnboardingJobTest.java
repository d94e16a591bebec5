/*
 * Runs the first-start flow: after launch and initialisation, the kiosk's MainActivity must have
 * started OnboardingActivity for a result. The test builds that activity from the recorded intent
 * and pages it with its dots. It saves a screenshot and closes it, then hands the result back to
 * the kiosk by hand. A second launch must not start the onboarding again. The class uses native
 * graphics mode, so writePng draws the real laid-out window into a bitmap.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The job "first start": the kiosk starts the onboarding for its result, the user pages through it with its dots and
 * closes it, and is back on the kiosk; the next start shows no onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingJobTest {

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

	@Test
	public void showsOnFirstStartOnly() throws Exception {
		Host.bindServices();
		// The cast fails if the launcher activity is not MainActivity.
		MainActivity kiosk = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);
		// the splash, and with it the onboarding, waits for the user id, which can come seconds after the app state
		Host.waitFor(() -> shadowOf(kiosk).peekNextStartedActivityForResult() != null, 30_000);

		// Taking the intent off the queue here means the second-start check below sees only
		// activities started after this point.
		ShadowActivity.IntentForResult shown = shadowOf(kiosk).getNextStartedActivityForResult();
		assertNotNull("no onboarding on the first start", shown);
		assertEquals(OnboardingActivity.class.getName(), shown.intent.getComponent().getClassName());

		// setup() runs the onboarding through create, start and resume; the 500 ms idle lets the
		// pager build and lay out its pages.
		OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, shown.intent).setup().get();
		Host.idleFor(500);
		ViewPager pager = onboarding.findViewById(R.id.onboarding_viewPager);
		LinearLayout dots = onboarding.findViewById(R.id.onboarding_pageControl);
		// Four pages need four dots, with the first dot checked at the start.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("one dot per page", 4, dots.getChildCount());
		assertTrue("first dot not checked", ((CheckBox) dots.getChildAt(0)).isChecked());

		// the third dot shows the third page
		assertTrue(dots.getChildAt(2).performClick());
		// The wait needs the pager on page 2, its dot checked, no pending layout, and a last pager
		// child with a height, so the screenshot below shows a finished page.
		Host.waitFor(() -> pager.getCurrentItem() == 2 && ((CheckBox) dots.getChildAt(2)).isChecked() && !pager.isLayoutRequested()
				&& pager.getChildCount() > 0 && pager.getChildAt(pager.getChildCount() - 1).getHeight() > 0, 10_000);
		assertEquals(2, pager.getCurrentItem());
		assertTrue("third dot not checked", ((CheckBox) dots.getChildAt(2)).isChecked());
		assertFalse("first dot still checked", ((CheckBox) dots.getChildAt(0)).isChecked());
		// instantiateItem returns the fragment for position 2, and its image view must have a
		// height before the screen is drawn.
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).requireView()
				.findViewById(R.id.onboarding_page_imageView);
		assertTrue("page image not laid out", page.getHeight() > 0 && dots.getHeight() > 0);
		writePng(onboarding.getWindow().getDecorView(), new File("target/onboarding-screen.png"));

		// close: the result goes back to the kiosk, which stays on its kiosk tab
		assertTrue(onboarding.findViewById(R.id.onboarding_closeButton).performClick());
		assertTrue("onboarding not closed", onboarding.isFinishing());
		// The host does not deliver the result itself, so the onboarding's result code and intent
		// are passed to the kiosk here.
		shadowOf(kiosk).receiveResult(shown.intent, shadowOf(onboarding).getResultCode(), shadowOf(onboarding).getResultIntent());
		Host.waitFor(() -> kiosk.getCurrentFragment() instanceof KioskFragment && kiosk.getCurrentFragment().isResumed(), 10_000);
		assertTrue("kiosk not shown", kiosk.getCurrentFragment() instanceof KioskFragment && kiosk.getCurrentFragment().isResumed());

		// second start
		kiosk.finish();
		MainActivity again = (MainActivity) Host.launch();
		Host.runUntilInitialised(60_000);
		assertFalse(again.splashDisplayed());
		ShadowActivity.IntentForResult next = shadowOf(again).getNextStartedActivityForResult();
		assertTrue("onboarding on the second start",
				next == null || !OnboardingActivity.class.getName().equals(next.intent.getComponent().getClassName()));
	}

	/**
	 * The root must already be laid out, since Bitmap.createBitmap throws for a width or height of
	 * zero; PNG is lossless, so the quality value 100 has no effect.
	 */
	private static void writePng(View root, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
