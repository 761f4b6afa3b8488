/*
 * Home-screen widget that shows one contact from the app's instant contact table, found by the
 * widget id stored in that contact's row. updateWidget draws the background, name and photo and
 * links the photo and the name to the instant message list. onUpdate calls it for each widget, and
 * InstantWidgetConfig calls it after setup. onDeleted removes each widget's background preferences
 * and clears the widget id from its contact.
 */
package com.valdafen.autoresponder.instant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.instant.fragment.InstantMessageFragment;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.io.InputStream;

public class InstantWidget extends AppWidgetProvider {
	/**
	 * Preference key prefixes; the widget id is appended, so each widget keeps its own color index
	 * and show-background flag.
	 */
	public final static String WDG_BG_COLOR = "InstantWdgBgColor";
	public final static String WDG_SHOW_BG = "InstantWdgShowBg";
	public static final String STATUS = "status";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, appWidgetManager, appWidgetId);

		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Removes both per-widget keys, e.g. InstantWdgBgColor5 and InstantWdgShowBg5 for
			// widget 5.
			sp.edit().remove(WDG_BG_COLOR + appWidgetId).commit();
			sp.edit().remove(WDG_SHOW_BG + appWidgetId).commit();

			// Update database
			MyDatabase myDB = new MyDatabase(context);
			Cursor c = myDB.queryInstantContact("wdg_id = " + appWidgetId, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// Sets the widget id back to 0 on the contact row whose id is in the cursor's
					// first column, so that contact is no longer tied to a widget.
					myDB.updateInstantWidgetId(c.getLong(0), 0);
				}
				c.close();
			}
			if (myDB != null)
				myDB.close();

		}

	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		long lContactId = -1;

		// Get Widget information (show/hide background)
		boolean bWdgShowBg = sp.getBoolean(WDG_SHOW_BG + appWidgetId, true);

		// Get a reference to the views in the widgets layout.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.instant_widget);

		// Show background if required by user
		if (bWdgShowBg) {
			// The stored index picks a drawable from Util.wdgBgRid; odd indexes get a transparent
			// overlay and even ones a black shape, so 3 gives transparent and 0 gives black.
			int iBgId = sp.getInt(WDG_BG_COLOR + appWidgetId, 0);
			remoteViews.setImageViewResource(R.id.imgWdgBg, Util.wdgBgRid[iBgId]);
			if (iBgId % 2 != 0) {
				remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);
			} else {
				remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.drawable.shp_bg_widget_black);
			}
		} else {
			// Hide
			remoteViews.setImageViewResource(R.id.imgWdgBg, R.color.Transparent);
			remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);

		}

		// Look up the contact attached to this widget
		MyDatabase myDB = new MyDatabase(context);
		Cursor c = myDB.queryInstantContact("wdg_id = " + appWidgetId, null, null, null);
		// Without a matching contact the widget shows an error icon and text, and the click intent
		// carries contact id -1.
		if (c != null && c.moveToFirst()) {
			int name_idx = c.getColumnIndex("disp_name");
			remoteViews.setTextViewText(R.id.tvWidgetText, c.getString(name_idx));

			int contact_idx = c.getColumnIndex("contact_id");
			lContactId = c.getLong(contact_idx);

			// getContactBitmap moves the cursor to its first row itself and closes it before
			// returning, so the name and id have to be read before this call, as they are here.
			remoteViews.setImageViewBitmap(R.id.imageView1, getContactBitmap(context, c));

		} else {
			remoteViews.setImageViewResource(R.id.imageView1, R.drawable.icon_error);
			remoteViews.setTextViewText(R.id.tvWidgetText, "Error");
		}
		if (c != null)
			c.close();
		if (myDB != null)
			myDB.close();

		// Open the instant message list for this contact
		Intent intent1 = new Intent(context, ItemListActivity.class);
        intent1.putExtra("fragment_name", "inst");
		intent1.putExtra("contact_id", lContactId);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
		// Using the widget id as request code keeps each widget's PendingIntent distinct, so
		// FLAG_CANCEL_CURRENT replaces only this widget's earlier one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.tvWidgetText, pendingIntent);

		// Tell the widget manager to perform an update on the current app widget.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Reads the contact id from column 1 of the cursor's first row and decodes that contact's
	 * photo stream; on any error or missing photo it falls back to the android_logo drawable. A
	 * non-null cursor passed in is closed before returning.
	 */
	public static Bitmap getContactBitmap(Context ct, Cursor cursor) {
		Bitmap bm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					InputStream is = InstantMessageFragment.openPhoto(ct, cursor.getLong(1));
					bm = BitmapFactory.decodeStream(is);
					if (is != null)
						is.close();
				} catch (Exception ingnore) {
				}
			}
		}
		// if cannot load contact photo use default one
		if (bm == null) {
			bm = BitmapFactory.decodeResource(ct.getResources(), R.drawable.android_logo);
		}

		if (cursor != null)
			cursor.close();

		return bm;
	}

}
