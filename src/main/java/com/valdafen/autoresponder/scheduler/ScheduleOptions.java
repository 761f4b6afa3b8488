/*
 * Shows the schedule options screen: it applies the app theme and locale through Util, then loads
 * the preferences from the schedule option XML and sets the activity layout.
 */
package com.valdafen.autoresponder.scheduler;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class ScheduleOptions extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		addPreferencesFromResource(R.xml.schedule_option_pref);// 设定配置文件
		setContentView(R.layout.autosmspref_layout);// 设定Activity布局
	}
}
