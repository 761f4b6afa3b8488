/*
 * Shows the options from autoreply_option_pref with the app theme and locale; on pause it calls
 * Util.saveProfile for the profile_id extra when one was passed.
 */
package com.valdafen.autoresponder.autoreply;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class AutoreplyOptions extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		addPreferencesFromResource(R.xml.autoreply_option_pref);
		setContentView(R.layout.autosmspref_layout);
		
	}

	// As the options tab of SetupTab (with profile_id), its settings belong to that profile.
	@Override
	public void onPause() {
		// Without the extra the default -1 skips the save.
		long profile_id = getIntent().getLongExtra("profile_id", -1);
		if (profile_id != -1)
			Util.saveProfile(getApplicationContext(), profile_id, 1);
		super.onPause();
	}
}
