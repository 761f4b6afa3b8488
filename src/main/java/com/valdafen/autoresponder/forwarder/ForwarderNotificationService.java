package com.valdafen.autoresponder.forwarder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

public class ForwarderNotificationService extends Service {
    public ForwarderNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Notification notification = buildNotification(this);

        // Id 3 differs from the auto-reply (1) and reader (4) ids, so each service keeps its own
        // notification.
        startForeground(Consts.NOTI_FORWARD_SN, notification);

        // If the process is killed, the last intent is redelivered. The intent is ignored here, so
        // a restart only posts the notification again.
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * The number is read on every build, so a restart shows the currently stored value.
     */
    private Notification buildNotification(Context context) {

        SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(context);
        String title = context.getString(R.string.TEXT_Forward_SMS_Enabled);

        Intent intent = new Intent(context, ItemListActivity.class);
        intent.putExtra("fragment_name", "fwd");
        // Request code 1 keeps this PendingIntent apart from the reader's, which also targets
        // ItemListActivity. FLAG_UPDATE_CURRENT replaces the extras of an existing match, so
        // "fragment_name" is always "fwd".
        PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);



        // If no number has been stored, the text is just the "forward to" label followed by a
        // space.
        String fwdTo = pf.getString(context.getString(R.string.PKEY_FORWARD_NUM), "");
        String forwardTo = context.getString(R.string.TEXT_Forward_to) + " " + fwdTo;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "FORWARDER");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_forward);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(forwardTo);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(  forwardTo);
        notificationBuilder.setStyle(bigText);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setAutoCancel(false);

        return notificationBuilder.build();
    }
}
