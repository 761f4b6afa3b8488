package com.valdafen.autoresponder.forwarder.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class ForwarderPrefFragment extends Fragment {

	public ForwarderPrefFragment() {
	}

	public static void showNotification(Context context, boolean bShow) {
	}
}
