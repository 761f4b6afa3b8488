/*
 * Settings screen for the instant message options: it applies the app theme and locale, loads the
 * preference items from the instant option XML, then sets its layout.
 */
package com.valdafen.autoresponder.instant;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class InstantOptions extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());

        addPreferencesFromResource(R.xml.instant_option_pref);

        setContentView(R.layout.autosmspref_layout);

    }
}
