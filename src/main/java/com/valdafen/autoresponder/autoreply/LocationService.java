package com.valdafen.autoresponder.autoreply;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder until its own issue lands: AutoReplyService starts it and waits while bUpdating is set. */
public class LocationService extends IntentService {
	public static boolean bUpdating;

	public LocationService() {
		super("LocationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		bUpdating = false;
	}
}
