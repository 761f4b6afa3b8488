package com.valdafen.autoresponder.reader;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.R;

public class SmsReaderUpdateWidgetActivity extends Activity {
    /**
     * A "call_from" equal to this value only refreshes the widgets and leaves the setting
     * unchanged.
     */
    public static int callFromWidget = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_reader_update_widget);
        setVisible(false);


        int callFrom = 0;
        Context context = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key reads as 0, so a plain launch toggles the setting, as does a launch
            // with no extras.
            callFrom = extras.getInt("call_from");
        }
        toggleAutoReading(context, callFrom);
        // The activity is hidden and closes right after the toggle.
        finish();
    }

    public static void toggleAutoReading(Context context, int callFrom) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        boolean isOn = sharedPref.getBoolean(context.getString(R.string.PKEY_AUTO_READING), false);
        // the setting is only flipped when the call does not come from the widget itself
        if (callFrom != callFromWidget) {
            // commit() writes synchronously, so the new value is stored before the widgets below
            // are refreshed.
            sharedPref.edit().putBoolean(context.getString(R.string.PKEY_AUTO_READING), !isOn).commit();
        }

        // refresh every placed widget
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmsReaderWidget.class));
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            SmsReaderWidget.updateWidget(context, appWidgetManager, appWidgetId);
        }


    }
}
