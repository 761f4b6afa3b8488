/*
 * Starts FlashScreen with theme 2 stored under pkey_theme and checks that
 * Util.iPopMenuPanelBgIndex becomes 2. After a real sleep and 700 ms of looper time,
 * ItemListActivity must be the next activity started.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.main.ItemListActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FlashScreenTest {

	@Test
	public void opensWithStoredThemeThenStartsMainScreenAfterDelay() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pkey_theme", "2").commit();
		Activity flash = Robolectric.buildActivity(FlashScreen.class).setup().get();
		assertEquals(2, Util.iPopMenuPanelBgIndex);

		Thread.sleep(650); // FlashScreen counts its 600 ms by the wall clock
		// The looper is advanced only after the sleep, so the delayed step finds more than 600 ms
		// gone on the wall clock.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(ItemListActivity.class.getName(),
				shadowOf(flash).getNextStartedActivity().getComponent().getClassName());
	}
}
