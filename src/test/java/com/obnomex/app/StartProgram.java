/*
 * Launches the app as Android would, against a backend server started for the class, and waits up
 * to 60 s for the app to initialise. It then draws the decor view into a bitmap and writes a PNG
 * to the path in the start.png system property, or to target/start-screen.png by default. Finally
 * it prints the visible texts found by a depth-first walk of the views. NATIVE graphics mode is
 * what makes the drawing produce real pixels, and the qualifiers fix the screen size.
 */
package com.obnomex.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.stubs.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): plays the Android host. Robolectric creates the manifest's
 * application (FAZApp); this starts the launcher activity as Android would, lets the app's init
 * run against the backend stand-in on loopback, then writes a PNG of the screen
 * (target/start-screen.png, or -Dstart.png=FILE) and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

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
	public void start() throws Exception {
		Host.bindServices();
		Activity activity = Host.launch();
		Host.runUntilInitialised(60_000);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so this must run after initialisation
		// has laid the screen out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "target/start-screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
		System.out.println("Texts on screen:");
		printTexts(root);
	}

	private static void printTexts(View v) {
		// A view that is not VISIBLE stops the walk, so texts inside invisible or gone containers
		// are never printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// Empty or null texts are skipped. Each printed text is indented by two spaces, in
			// tree order.
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}
}
