/*
 * Fills the database so each list screen has a first row. Then, for each of the three theme
 * values, it opens five ItemListActivity screens and the quick select list. On each one it checks
 * that the title bar has the theme's PRIMARY colour and that the first row's text is readable.
 * Readability uses the WCAG relative-luminance contrast ratio with 4.5:1 as the minimum, after
 * blending any translucent text colour onto the background behind it.
 */
package com.valdafen.autoresponder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.QuickSelectActivity;
import com.valdafen.autoresponder.autoreply.WidgetProfile;
import com.valdafen.autoresponder.autoreply.WidgetProfileUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each of the three themes (Theme menu, "pkey_theme") colours the title bar and keeps the list rows readable. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private static final int[] PRIMARY = { 0xFF2E7D32, 0xFF212121, 0xFFC2185B }; // themes.xml

	/**
	 * sRGB channels are linearised before weighting: 0x80 gives 128/255 ≈ 0.502, above 0.03928, so
	 * ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
	 */
	private static double luminance(int c) {
		double[] v = { Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0 };
		for (int i = 0; i < 3; i++)
			v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
		return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
	}

	/** Contrast of the first text of the list's first row against the nearest background colour behind it. */
	private static void assertReadable(String what, ListView lv) {
		// Measuring and laying out at 480x800 px makes the list create its row views; before that
		// getChildAt(0) has no row to return.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		TextView tv = first(lv.getChildAt(0), TextView.class);
		View v = tv;
		// Climbs from the text view to the first ancestor whose background is a ColorDrawable with
		// nonzero alpha; transparent colours and other drawables are passed over.
		while (!(v.getBackground() instanceof ColorDrawable) || Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 0)
			v = (View) v.getParent();
		int bg = ((ColorDrawable) v.getBackground()).getColor(), fg = tv.getCurrentTextColor();
		// Text alpha blends toward the background: black text at alpha 0x80 on white gives 0*0.502
		// + 255*0.498 ≈ 127 per channel.
		float a = Color.alpha(fg) / 255f;
		fg = Color.rgb((int) (Color.red(fg) * a + Color.red(bg) * (1 - a)), (int) (Color.green(fg) * a + Color.green(bg) * (1 - a)),
				(int) (Color.blue(fg) * a + Color.blue(bg) * (1 - a)));
		double l1 = luminance(fg), l2 = luminance(bg);
		// Lighter luminance plus 0.05 over darker plus 0.05: white on black gives 1.05/0.05 = 21,
		// the highest possible.
		double ratio = (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
		assertTrue(what + ": contrast " + ratio, ratio >= 4.5);
	}

	/** The first view of class t under v, depth first; a TextView counts only when it shows a text. */
	private static <T extends View> T first(View v, Class<T> t) {
		// An empty TextView is skipped so a blank label is never the measured text; null when
		// nothing matches.
		if (t.isInstance(v) && !(v instanceof TextView && ((TextView) v).getText().length() == 0))
			return t.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = first(((ViewGroup) v).getChildAt(i), t);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void titleBarTakesThemeColourAndFirstRowsStayReadable() {
		MyDatabase db = new MyDatabase(app);
		// One profile, history entry, group, template and instant contact, so each screen below
		// has a first row.
		long id = db.insertProfile(0, "Meeting", 0, "0", 0, 0, 0, 7);
		Util.newProfile(app, id);
		db.insertHistory(0, "5551234", "Busy, call later");
		db.insertGroup("Family");
		db.insertMessageTemplate("On my way");
		db.insertInstantContact(1, "Ann");
		ContentValues quick = new ContentValues();
		quick.put("data3", "");
		quick.put("data16", "true");
		db.updatePref(id, quick);
		db.close();
		// Keys passed as FRAGMENT_NAME; each screen must have a ListView inside the detail
		// container.
		String[] screens = { "rply", "rplyhstry", "grptpl", "msgtpl", "inst" };
		for (int theme = 0; theme < 3; theme++) {
			// The theme index is stored as a string, with version code 1 and two PKEY_OLD_MSG
			// entries whose keys end in 0 and 1.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pkey_theme", Integer.toString(theme))
					.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1)
					.putString(app.getString(R.string.PKEY_OLD_MSG) + "0", "Driving")
					.putString(app.getString(R.string.PKEY_OLD_MSG) + "1", "In class").commit();
			for (String s : screens) {
				Activity a = Robolectric.buildActivity(ItemListActivity.class,
						new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, s)).setup().get();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(s, PRIMARY[theme], ((ColorDrawable) a.findViewById(R.id.viewflipper).getBackground()).getColor());
				assertReadable(theme + " " + s, first(a.findViewById(R.id.item_detail_container), ListView.class));
			}
			// Quick select is opened with widget id 7 and the off icon status; its list gets the
			// same contrast check under each theme.
			QuickSelectActivity qs = Robolectric.buildActivity(QuickSelectActivity.class, new Intent()
					.putExtra(WidgetProfileUpdateService.APP_WDG_ID, 7).putExtra(WidgetProfile.STATUS, WidgetProfile.ICON_OFF)).setup().get();
			assertReadable(theme + " quick select", qs.getListView());
		}
	}
}
