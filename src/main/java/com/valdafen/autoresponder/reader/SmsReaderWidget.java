/*
 * App widget that shows whether SMS auto-reading is on, drawing its background from preferences
 * that the config screen saves. Its icon and text are tap targets that start
 * SmsReaderUpdateWidgetService to toggle the flag. The static updateWidget is shared by onUpdate,
 * the config activity and that service. Besides drawing, it starts or stops the reader
 * notification service to match the flag.
 */
package com.valdafen.autoresponder.reader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

/**
 * Implementation of App Widget functionality.
 */
public class SmsReaderWidget extends AppWidgetProvider {
    public static final int ICON_ON = 0;
    public static int ICON_OFF = 1;
    /**
     * Keys in the default shared preferences, also written by SmsReaderWidgetConfig and read back
     * in updateWidget.
     */
    public static final String WDG_ID = "ReaderWdgId";
    public static final String WDG_SHOW_BG = "ReaderWdgShowBg";
    public static final String WDG_BG_COLOR = "ReaderWdgBgColor";
    public static final String APP_WDG_ID = "appWdgId";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, appWidgetId);
            // Each pass overwrites WDG_ID, so only the last id in the array stays stored.
            sp.edit().putInt(WDG_ID, appWidgetId).commit();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Util.setLocale(context);
        boolean bAutoReading = sp.getBoolean(context.getString(R.string.PKEY_AUTO_READING), false);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widgetmain);
        boolean bWdgShowBg = sp.getBoolean(WDG_SHOW_BG, true);
        if (bWdgShowBg) {
            // The stored value is the spinner position saved by the config screen, defaulting to
            // 0, and indexes Util.wdgBgRid.
            int iBgId = sp.getInt(WDG_BG_COLOR, 0);
            remoteViews.setImageViewResource(R.id.imgWdgBg, Util.wdgBgRid[iBgId]);
            // Odd indexes get a transparent overlay and even ones the black shape, e.g. 3 gives
            // transparent and 2 gives the black shape.
            if (iBgId % 2 != 0) {
                remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);
            } else {
                remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.drawable.shp_bg_widget_black);
            }
        } else {
            remoteViews.setImageViewResource(R.id.imgWdgBg, R.color.Transparent);
            remoteViews.setImageViewResource(R.id.imgWdgBgTransparent, R.color.Transparent);
        }

        String strText;
        if (bAutoReading) {
            strText = context.getString(R.string.TEXT_READER_ON);
            remoteViews.setImageViewResource(R.id.imageView1, R.drawable.ic_menu_reader_on);
            remoteViews.setTextColor(R.id.tvWidgetText, Color.WHITE);
            // The notification is started only when the reader-notification option is also on,
            // while the off branch stops it unconditionally.
            boolean bShowReaderNoti = sp.getBoolean(context.getString(R.string.PKEY_SHOW_READER_NOTI), false);
            if (bShowReaderNoti) {
                SmsReaderSettingPref.showNotification(context, true);
            }
        } else {
            strText = context.getString(R.string.TEXT_READER_OFF);
            remoteViews.setImageViewResource(R.id.imageView1, R.drawable.ic_menu_reader);
            remoteViews.setTextColor(R.id.tvWidgetText, Color.GRAY);
            SmsReaderSettingPref.showNotification(context, false);
        }
        remoteViews.setTextViewText(R.id.tvWidgetText, strText);

        // To start the SmsReaderUpdateWidgetService below
        Intent intent = new Intent(context, SmsReaderUpdateWidgetService.class);
        intent.putExtra(APP_WDG_ID, appWidgetId);
        // Using the widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.imageView1, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.tvWidgetText, pendingIntent);

        // Instruct the widget manager to update the widget
        ComponentName cpAppWidgetID = new ComponentName(context, SmsReaderWidget.class);
        // Updating by ComponentName pushes these views to every instance of this provider, so
        // appWidgetId only affects the tap intent.
        appWidgetManager.updateAppWidget(cpAppWidgetID, remoteViews);
    }
}
