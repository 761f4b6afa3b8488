/*
 * Started service that toggles the profile bound to a widget and then redraws that widget. It
 * reads the caller type and widget id from the extras and looks up the profile by its appWdgId. If
 * the profile is off, it checks the schedule and reply message before switching it on and setting
 * alarms. If the profile is on, it switches it off through ProfilePrefFragment. FROM_ACTIVITY
 * calls skip the toggle and only refresh the widget.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Toast;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;

public class WidgetProfileUpdateService extends Service {
	
	public static final String APP_WDG_ID = "appWdgId";
	public static final String CALL_FROM = "call_from";
	public static int FROM_ACTIVITY = 1;
	public static int FROM_WIDGET = 2;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.setLocale(getBaseContext());
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		MyDatabase myDB = new MyDatabase(context);
		
		// With no extras both values stay 0, so the toggle branch runs for widget id 0.
		int iCallFrom =0;
		int appWidgetId = 0;
		
		Bundle extras = intent.getExtras();

		if(extras!=null){
			iCallFrom = extras.getInt(CALL_FROM);
			appWidgetId = extras.getInt(APP_WDG_ID);
		}
		
		if(iCallFrom != FROM_ACTIVITY){
			Cursor c = myDB.queryProfile("appWdgId = " + appWidgetId, null, null
					, null);
			if(c!=null){
				if (c.moveToFirst()) {
					long profileId = c.getLong(0);
					String profileName = c.getString(1);
					int profileStatus = c.getInt(2);

					if (profileStatus == 0) {
						// These zeros remain if getStartStopTime throws, and they are then
						// validated like any other value.
						long[] lStartStopTime = { 0, 0 }; // format 0:setstart,
															// 1:setstop
						try {
							lStartStopTime = ProfilePrefFragment
									.getStartStopTime(context, profileId);
						} catch (Exception e) {
						}

						// Only the stop time is validated. When it is invalid, nothing is switched
						// on and a toast appears at the top of the screen.
						if (!ProfilePrefFragment.isSheduleTimeValid(lStartStopTime[1])) {
							Toast t = Toast
									.makeText(
											context,
											getString(R.string.SCHEDULE_TIME_INVALID_TEXT),
											Toast.LENGTH_LONG);
							t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							t.show();

						} else if (!ProfilePrefFragment.isReplyMsgValid(context, profileId)) {
							Toast t = Toast
									.makeText(
											context,
											getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT),
											Toast.LENGTH_LONG);
							t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							t.show();
						} else {
							// Order matters: the service check runs first, then status 1 and the
							// times are saved, then the alarms are set.
							ProfilePrefFragment
									.checkAutoReplyServiceOnOff(context, profileId);
							myDB.updateProfileStatus(profileId, 1);
							myDB.updateProfileStartStopTime(profileId, lStartStopTime);
							ProfilePrefFragment.setStartAlarm(context, profileId, lStartStopTime[0]);
							// A stop time of -1 means no stop alarm is scheduled.
							if (lStartStopTime[1] != -1)
								ProfilePrefFragment.setStopAlarm(context, profileId, lStartStopTime[1]);
							
							ProfilePrefFragment.showToastAutoReplyStartTime(context, profileName);
						}
					} else {
						ProfilePrefFragment.setRunningProfileOff(context, profileId);
					}
					
				}
				c.close();
			}
		}

		if(myDB != null)
			myDB.close();
		
		// This runs on every path, including FROM_ACTIVITY and a missing profile, so the widget is
		// redrawn from the database each time.
		WidgetProfile.updateWidget(context, appWidgetManager, appWidgetId);

		// The service finishes after a single command, and START_NOT_STICKY keeps it from being
		// recreated if it is killed.
		stopSelf();

		return Service.START_NOT_STICKY;
	}

}
