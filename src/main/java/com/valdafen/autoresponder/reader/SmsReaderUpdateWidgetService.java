/*
 * Short-lived service started by a widget tap or from an activity. Unless the caller marks itself
 * as an activity, it flips the stored auto-reading flag. It then redraws the widget through
 * SmsReaderWidget.updateWidget and stops itself.
 */
package com.valdafen.autoresponder.reader;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class SmsReaderUpdateWidgetService extends Service {
    public static final String CALL_FROM = "call_from";
    /**
     * Neither value is 0, so an intent without CALL_FROM falls through to the widget path.
     */
    public static int FROM_ACTIVITY = 1, FROM_WIDGET = 2;
    private SharedPreferences sp;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.setLocale(getBaseContext());
        Context context = getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // The widget's tap intent carries only APP_WDG_ID, so iCallFrom stays 0 there.
        int iCallFrom = 0;
        int appWdgId = 0;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            iCallFrom = bundle.getInt(CALL_FROM);
            appWdgId = bundle.getInt(SmsReaderWidget.APP_WDG_ID);
        }
        Log.v("SmsReaderUpdateService", "Id " + appWdgId);
        sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean bAutoReading = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);

        // Any value other than FROM_ACTIVITY, including a missing extra, toggles the flag.
        if (iCallFrom != FROM_ACTIVITY) {
            // triggered by widget. toggle auto-reading
            if (!bAutoReading) {
                bAutoReading = true;
            } else {
                bAutoReading = false;
            }
            // commit writes synchronously, so updateWidget below already reads the flipped value.
            sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING), bAutoReading).commit();
        }

        SmsReaderWidget.updateWidget(context, appWidgetManager, appWdgId);

        // All the work is done in one pass; with START_NOT_STICKY the system does not restart the
        // service if it is killed.
        stopSelf();

        return Service.START_NOT_STICKY;
    }

}
