package com.valdafen.autoresponder.autoreply;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AlarmReceiverSendAutoresponse extends BroadcastReceiver {
    public static final String alarmActionSendAutoresponse = "com.valdafen.autoresponder.autoreply.SEND_AUTORESPONSE";
    public static final String EXTRA_SOURCE = "extra_source";

    // Triggered by the alarm; stores the alarm source and starts AutoReplyService
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(alarmActionSendAutoresponse)) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            Bundle bd = intent.getExtras();

            // Without extras, no source is stored and AutoReplyService is not started.
            if (bd != null) {

                /*
                 * get int from bundle to know where is the alarm from
                 */
                int src = bd.getInt(EXTRA_SOURCE, 0);

                SharedPreferences.Editor ed = sp.edit();

                // The source is 0 when the alarm carries no EXTRA_SOURCE, and each alarm
                // overwrites the stored value.
                ed.putInt("sentInfo_3", src);
                // commit() writes synchronously, so the source is saved before the service is
                // started below.
                ed.commit();//synced

				/* start the AutoReplyService */
                Intent i = new Intent(context, AutoReplyService.class);
                context.startService(i);
            }
        }
    }
}
