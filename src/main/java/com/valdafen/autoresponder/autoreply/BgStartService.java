package com.valdafen.autoresponder.autoreply;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Started by AlarmReceiverBgStartService when a profile's start alarm fires: starts
 * AutoReplyService in its start mode for that profile, as BgStopService stops it.
 */
public class BgStartService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Intent i = new Intent(getApplicationContext(), AutoReplyService.class);
				i.putExtra(AutoReplyService.SERVICE_MODE, AutoReplyService.SERVICE_MODE_START);
				i.putExtra("profile_id", extras.getLong("profile_id"));
				startService(i);
			}
		}
		stopSelf();
		return START_NOT_STICKY;
	}
}
