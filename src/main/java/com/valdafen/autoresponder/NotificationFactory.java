package com.valdafen.autoresponder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the "auto reply running" notification: the running profile and its reply text, a title
 * such as the sent count, and a tap that opens the auto-reply screen.
 */
public class NotificationFactory {

	public static Notification create(Context ctx, String title, int count, String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(channelId,
					ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// "RunningProfileName" and "Autoreply_10" (e.g. " (Busy...)") are written by AutoReplyService.
		String text = sp.getString("RunningProfileName", "") + sp.getString("Autoreply_10", "");

		Intent intent = new Intent().setClassName(ctx, "com.valdafen.autoresponder.main.ItemListActivity");
		intent.putExtra("fragment_name", "rply");
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(ctx, channelId)
				.setSmallIcon(R.drawable.ic_menu_autoreply_on)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(title)
				.setNumber(count)
				.setContentIntent(pIntent)
				.setOngoing(true)
				.build();
	}
}
