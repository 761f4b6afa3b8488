package com.valdafen.autoresponder.reader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

public class ReaderNotificationService extends Service {
    public ReaderNotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Notification notification = buildNotification(this);

        // Id 4 keeps this notification separate from the forwarder (3) and auto-reply (1)
        // notifications.
        startForeground(Consts.NOTI_READER_SN, notification);

        // A redelivered intent is ignored, so a restart only reposts the notification.
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * The content is fixed resource text on the "READER" channel, with no stored settings
     * involved.
     */
    private Notification buildNotification(Context context) {

        String title = context.getString(R.string.TEXT_Sms_Reading_Enabled);

        Intent intent = new Intent(context, ItemListActivity.class);
        // Request code 0 with no flags reuses any matching PendingIntent unchanged. There are no
        // extras, so the activity opens on its default screen.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String text = context.getString(R.string.TEXT_SMS_AUTO_READING_DESP);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "READER");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_reader);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        notificationBuilder.setStyle(bigText);

        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setAutoCancel(false);

        return notificationBuilder.build();
    }
}
