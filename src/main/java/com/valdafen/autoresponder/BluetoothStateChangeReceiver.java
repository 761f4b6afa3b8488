/*
 * Mirrors Bluetooth broadcasts into the default shared preferences so that other code can read the
 * latest state without listening itself. An adapter state change stores its state number. Every
 * other action received stores a boolean that is true only for an ACL connect.
 */
package com.valdafen.autoresponder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0 when the extra is absent, so a broadcast without a state
				// stores 0.
				int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				sp.edit().putInt(context.getString(R.string.PKEY_BT_STATE),state).commit();
			}
		} else {
			// ACL_CONNECTED or ACL_DISCONNECTED: whether a Bluetooth device is connected, for "read over Bluetooth only"
			sp.edit().putBoolean(context.getString(R.string.PKEY_BT_DEVICE_CNNTED), intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)).commit();
		}
	}

}
