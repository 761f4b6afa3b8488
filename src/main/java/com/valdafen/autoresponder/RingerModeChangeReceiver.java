/*
 * Watches ringer-mode changes. When the Autoreply_7 and Autoreply_8 preferences are both true and
 * the new mode is anything but silent, it opens the RingerModeChangeNotice screen.
 */
package com.valdafen.autoresponder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.autoreply.RingerModeChangeNotice;

public class RingerModeChangeReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
		{
			boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
			boolean bSilentMode = sp.getBoolean("Autoreply_8", false);
			if (bBgServiceRunning && bSilentMode)
			{
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Vibrate also counts as leaving silent mode here, so it triggers the notice too.
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
				{
					Intent i = new Intent(context, RingerModeChangeNotice.class);
					// A receiver's context has no task of its own, so the activity must be
					// launched with NEW_TASK.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}

	}

}
