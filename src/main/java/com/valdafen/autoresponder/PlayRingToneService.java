/*
 * Plays the device's default ringtone on the ring stream while the service is started, and
 * silences it when the service is destroyed. Each start command builds a fresh Ringtone and keeps
 * it and the RingtoneManager in fields. onDestroy later reads those fields to stop playback and to
 * give up the transient audio focus that the start requested.
 */
package com.valdafen.autoresponder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

public class PlayRingToneService extends Service {

	private Ringtone r;
	private RingtoneManager rm;

	public PlayRingToneService() {
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {

			rm = new RingtoneManager(getApplicationContext());
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// A second start replaces the ringtone, so the one playing is stopped first.
			if (r != null) {
				r.stop();
			}
			r = RingtoneManager.getRingtone(getApplicationContext(), uri);
			r.setStreamType(AudioManager.STREAM_RING);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				AudioManager stream = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				stream.requestAudioFocus(null, AudioManager.STREAM_RING,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}

			if (r != null && !r.isPlaying()) {
				r.play();
			}
			// START_STICKY asks the system to restart the service if it is killed; an exception
			// while preparing playback returns START_NOT_STICKY instead.
			return START_STICKY;
		} catch (Exception e) {
			return START_NOT_STICKY;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rm != null) {
			rm.stopPreviousRingtone();
		}
		if (r != null && r.isPlaying()) {
			r.stop();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			AudioManager stream = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			stream.abandonAudioFocus(null);
		}
	}
}
