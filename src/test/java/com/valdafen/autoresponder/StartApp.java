/*
 * Runs the app as a launcher would and writes a PNG of what it shows. FlashScreen opens, the run
 * waits out its delay, then it builds the ItemListActivity FlashScreen started, optionally on the
 * screen named by the screen system property. If FlashScreen starts nothing, its own window is
 * written instead. Native graphics mode and the 360 by 640 dp qualifiers give a real bitmap of
 * phone size.
 */
package com.valdafen.autoresponder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.valdafen.autoresponder.main.ItemListActivity;
import phonestore.PhoneStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app on Robolectric as a launcher would (see README).
 * mvn -B test -Dtest=StartApp [-Dscreen=schd]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		PhoneStore.register();
		Activity flash = Robolectric.buildActivity(FlashScreen.class).setup().get();
		System.out.println("Opened: " + flash.getClass().getName() + " \"" + flash.getTitle() + "\"");
		Thread.sleep(650); // FlashScreen counts its 600 ms by the wall clock
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(flash).getNextStartedActivity();
		if (next == null) {
			System.out.println("FlashScreen started no activity");
			snap(flash);
			return;
		}
		String screen = System.getProperty("screen");
		// A missing or empty property keeps the default screen; any other value is passed on as
		// FRAGMENT_NAME.
		if (screen != null && screen.length() > 0)
			next.putExtra(ItemListActivity.FRAGMENT_NAME, screen);
		Activity main = Robolectric.buildActivity(ItemListActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Opened: " + main.getClass().getName() + " \"" + main.getTitle() + "\"");
		snap(main);
	}

	private static void snap(Activity a) throws Exception {
		View v = a.getWindow().getDecorView();
		// Two seconds of looper time so posted and delayed work shows on screen before it is
		// drawn.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		endAnimations(v); // a direct draw has no frame clock: the lists' fade-in would stay at its first frame
		// The decor view must already be laid out: createBitmap throws IllegalArgumentException
		// for a width or height of 0.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/start-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The quality value is ignored for PNG, which is lossless.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + f.getPath());
	}

	private static void endAnimations(View v) {
		v.clearAnimation();
		// The layout animation is removed from each group so its children are drawn in their final
		// state.
		if (v instanceof ViewGroup)
			((ViewGroup) v).setLayoutAnimation(null);
		// Recurses through every child, so the whole view tree is covered depth first.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				endAnimations(((ViewGroup) v).getChildAt(i));
	}
}
