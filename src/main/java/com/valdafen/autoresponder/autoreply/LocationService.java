package com.valdafen.autoresponder.autoreply;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.List;

/**
 * Gets the current location for a reply that includes it (AutoReplyService.rCheckLocation) and
 * stores it under pkey_cur_loc (address), pkey_cur_loc_in_map (map link) and pkey_cur_loc_time.
 * bUpdating is cleared when done, when no provider answers within a minute, and on any failure,
 * since the sender waits for it.
 */
public class LocationService extends Service implements LocationListener {
	static boolean bUpdating = false;
	private LocationManager lm;
	private Handler mHandler = new Handler();
	private Runnable rTimeOut = new Runnable() {
		public void run() {
			done();
		}
	};

	private void done() {
		bUpdating = false;
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			List<String> providers = lm.getProviders(true);
			Location last = null;
			for (String provider : providers) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			}
			// A fix younger than two minutes is used as it is; otherwise every enabled provider
			// is asked and the first answer wins.
			if (last != null && System.currentTimeMillis() - last.getTime() < 2 * 60 * 1000) {
				onLocationChanged(last);
			} else if (providers.isEmpty()) {
				done();
			} else {
				for (String provider : providers)
					lm.requestLocationUpdates(provider, 0, 0, this);
				mHandler.postDelayed(rTimeOut, 60 * 1000);
			}
		} catch (Exception e) {
			done();
		}
		return START_NOT_STICKY;
	}

	public void onLocationChanged(Location loc) {
		String sAddress = "";
		try {
			List<Address> list = new Geocoder(this).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (list != null && list.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= list.get(0).getMaxAddressLineIndex(); i++)
					sb.append(i > 0 ? ", " : "").append(list.get(0).getAddressLine(i));
				sAddress = sb.toString();
			}
		} catch (Exception e) {
		}
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		ed.putString("pkey_cur_loc", sAddress);
		ed.putString("pkey_cur_loc_in_map", "http://maps.google.com/maps?q=" + loc.getLatitude() + "," + loc.getLongitude());
		ed.putLong("pkey_cur_loc_time", loc.getTime());
		ed.commit();
		done();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(rTimeOut);
		try {
			lm.removeUpdates(this);
		} catch (Exception e) {
		}
		bUpdating = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
