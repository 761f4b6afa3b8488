package com.valdafen.autoresponder.autoreply;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.NotificationFactory;
import com.valdafen.autoresponder.R;

public class AutoReplyNotificationService extends Service {
    public AutoReplyNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Notification notification = buildNotification(this, true);

        // Id 1 is distinct from the forwarder (3) and reader (4) ids, so the three notifications
        // don't replace one another.
        startForeground(Consts.NOTI_AUTO_REPLY_SN, notification);

        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
    }


    private Notification buildNotification(Context context, boolean includeSMS) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The count is 0 when the key was never stored.
        int count = sharedPref.getInt(context.getString(R.string.PKEY_SECT_CNT), 0);
        String msgTitle = "";
        // Without includeSMS the title stays empty. The only caller passes true.
        if (includeSMS) {
            msgTitle = context.getString(R.string.NOTIFY_TEXT_TOTAL_MSG_SENT) + " " + count;
        }

        return NotificationFactory.create(context, msgTitle, count, "RESPONDER");
    }
}
