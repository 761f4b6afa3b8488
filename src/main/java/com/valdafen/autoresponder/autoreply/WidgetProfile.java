/*
 * Home-screen widget provider that shows one profile's name and its on/off state. updateWidget
 * finds the profile whose appWdgId column equals the widget id, then picks the background, icon
 * and text colour from per-widget preferences and the status column. It makes both the icon and
 * the label open QuickSelectActivity with the widget id and current status. onDeleted removes the
 * widget's preference keys and passes 0 as the widget id of the profile bound to it.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class WidgetProfile extends AppWidgetProvider {
	public static final String STATUS = "status";
	public static final String WDG_SHOW_BG = "ProfileWdgShowBg";
	public static final String WDG_BG_COLOR = "ProfileWdgBgColor";

	/**
	 * These status values travel to QuickSelectActivity in the STATUS extra.
	 */
	public static final int ICON_ON = 0;
	public static int ICON_OFF = 1;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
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
			// Keys are the constant followed by the widget id, so widget 12 uses
			// "ProfileWdgBgColor12" and "ProfileWdgShowBg12".
			sp.edit().remove(WDG_BG_COLOR + appWidgetId).commit();
			sp.edit().remove(WDG_SHOW_BG + appWidgetId).commit();
			
			MyDatabase myDB = new MyDatabase(context);
			// Columns are read by index here and in updateWidget: 0 is the profile id, 1 the name
			// and 2 the status. Only the first matching row is changed.
			Cursor c = myDB.queryProfile("appWdgId = " + appWidgetId, null, null, null);
			if(c != null){
				if(c.moveToFirst()){
					myDB.updateProfileAppWdgId(c.getLong(0), 0);
				}
				c.close();
			}

			if(myDB != null)
				myDB.close();

		}
	}

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Util.setLocale(context);
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widgetmain);
		
		// The background is shown by default when no preference exists yet for this widget.
		boolean bWdgShowBg = sp.getBoolean(WDG_SHOW_BG + appWidgetId, true);
		
		if(bWdgShowBg){
			// iBgId indexes Util.wdgBgRid and defaults to 0. Odd indices get a transparent overlay
			// and even ones get the black shape, so 3 is transparent and 0 is black.
			int iBgId = sp.getInt(WDG_BG_COLOR + appWidgetId, 0);
			remoteViews.setImageViewResource(R.id.imgWdgBg, Util.wdgBgRid[iBgId]);
			if(iBgId%2 != 0){
				remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);
			}else{
				remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.drawable.shp_bg_widget_black);
			}
		}else{
			remoteViews.setImageViewResource(R.id.imgWdgBg, R.color.Transparent);
			remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);
		}
		
		String sTitle = "";
		int iStatus = 0;
		MyDatabase myDB = null;
		Cursor c = null;

		myDB = new MyDatabase(context);
		c = myDB.queryProfile("appWdgId = " + appWidgetId, null, null, null);
		
		// When no profile is bound to this widget id, the widget shows the error icon and the text
		// "Error".
		if (c!=null && c.moveToFirst()){
			sTitle = c.getString(1);
			remoteViews.setTextViewText(R.id.tvWidgetText, sTitle);

			// Status 1 means on and shows the "on" icon with white text. Any other value counts as
			// off and shows grey text.
			if (c.getInt(2) == 1){
				// set ON status
				remoteViews.setImageViewResource(R.id.imageView1,
						R.drawable.ic_menu_autoreply_on);
				iStatus = ICON_ON;
				remoteViews.setTextColor(R.id.tvWidgetText, Color.WHITE);
			}else{
				remoteViews.setImageViewResource(R.id.imageView1,
						R.drawable.ic_menu_autoreply);
				iStatus = ICON_OFF;
				remoteViews.setTextColor(R.id.tvWidgetText, Color.GRAY);
			}
		}else{
			remoteViews.setImageViewResource(R.id.imageView1,
					R.drawable.icon_error);
			remoteViews.setTextViewText(R.id.tvWidgetText, "Error");			
		}
		
		if(c!=null)
			c.close();
	
		if(myDB != null)
			myDB.close();
		
		// open QuickSelectActivity when the widget is tapped
		Intent i;
		// NEW_TASK is needed because the context here is not an activity. NO_HISTORY keeps the
		// picker out of the back stack.
		i = new Intent(context, QuickSelectActivity.class)
				.putExtra(WidgetProfileUpdateService.APP_WDG_ID, appWidgetId)
				.putExtra(STATUS, iStatus)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Using the widget id as the request code gives each widget its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras, so the STATUS extra is current.
		PendingIntent pendingIntent = PendingIntent.getActivity(context
				, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.tvWidgetText, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

}
