package com.valdafen.autoresponder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts BackupFragment for another edition of the app, which opens it with extra "action" =
 * "backup" or "restore". The fragment runs the job, sets the result and finishes this activity.
 */
public class BackupActivity extends FragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		setTitle(R.string.TEXT_Backup_and_Restore);

		// After re-creation the fragment manager brings the fragment back; it is not added twice.
		if(savedInstanceState == null)
		{
			Fragment fragment = new BackupFragment();
			Bundle args = new Bundle();
			args.putString("action", getIntent().getStringExtra("action"));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
