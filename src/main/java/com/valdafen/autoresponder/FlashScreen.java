/*
 * Shows a splash layout and opens ItemListActivity once more than 600 ms have passed since
 * onCreate. A check runs after 300 ms and repeats every 150 ms, so launch happens at about 750 ms
 * (300, 450, 600, then 750). onPause cancels the pending check and onResume posts a new one after
 * 100 ms. startTime is never reset, so time spent paused counts toward the 600 ms.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valdafen.autoresponder.main.ItemListActivity;

public class FlashScreen extends Activity {
	private Handler mHandler = new Handler();
	private long startTime;
	private boolean isPaused;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.flash_screen);

		mContext = this;
		startTime = System.currentTimeMillis();
		mHandler.postDelayed(rStartMainActivity, 300);
		isPaused = false;
	}

	private Runnable rStartMainActivity = new Runnable() {

		@Override
		public void run() {
			long elaspedTime = System.currentTimeMillis() - startTime;
			Util.AutoLog("ElapsedTime" + elaspedTime);
			// Strictly greater, so a check landing at exactly 600 ms waits one more round.
			if (elaspedTime > 600) {
				Intent i = new Intent(mContext, ItemListActivity.class);
				mContext.startActivity(i);
				finish();
			} else {
				mHandler.postDelayed(rStartMainActivity, 150);
			}
		}
	};

	@Override
	public void onPause() {

		if (mHandler != null) {
			mHandler.removeCallbacks(rStartMainActivity);
			isPaused = true;
		}

		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused = false;
			mHandler.postDelayed(rStartMainActivity, 100);
		}
	}

	@Override
	public void onDestroy() {

		if (mHandler != null)
			mHandler.removeCallbacks(rStartMainActivity);
		super.onDestroy();
	}
}
