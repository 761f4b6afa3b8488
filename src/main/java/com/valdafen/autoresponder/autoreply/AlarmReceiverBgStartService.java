package com.valdafen.autoresponder.autoreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiverBgStartService extends BroadcastReceiver {
	/**
	 * Must match the action set on the alarm intent; broadcasts with any other action are ignored.
	 */
	public static final String alarmActionBgStartSevice = "com.valdafen.autoresponder.autoreply.START_BG_SERVICE";

    // Triggered by the alarm; starts BgStartService with the alarm's extras
    @Override
    public void onReceive(Context context, Intent intent) {

	    if (intent.getAction().equals(alarmActionBgStartSevice)){

		    Bundle bd = intent.getExtras();

		    // An alarm with no extras starts nothing, so the service is only started with the
		    // alarm's extras.
		    if (bd != null) {

					/*
					 * pass the alarm's extras on to the service
					 */
			    Intent i = new Intent(context, BgStartService.class);
			    i.putExtras(bd);
			    context.startService(i);
		    }
	    }
    }
}
