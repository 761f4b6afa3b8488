/*
 * Walks the profiles whose status is 1, in seq_no order, and re-arms their start and stop alarms
 * one profile per handler step. onStartCommand opens the cursor and keeps it in a field. The
 * runnable reads the current row, works out its times, stores them back, sets the alarms, then
 * advances the cursor and reposts itself one second later. When the rows run out, or any step
 * throws, the service stops itself. onDestroy removes pending callbacks and closes the cursor and
 * database, so the cursor lives exactly as long as the service.
 */
package com.valdafen.autoresponder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;

import java.util.Calendar;

public class AfterBootService extends Service {
	private Handler mHandler;
	private Context context;

	MyDatabase mDB;
	Cursor mCursor;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			context = getApplicationContext();
			mHandler = new Handler();
			mDB = new MyDatabase(context);
			mCursor = mDB.queryProfile("status = 1 ", null, null, "seq_no ASC");
			if (mCursor != null && mCursor.moveToFirst()) {
				// moveToFirst already positioned the cursor, so the first run handles the first
				// row before any moveToNext.
				mHandler.post(mRunnable);
			} else {
				stopSelf();
			}
			return Service.START_STICKY;
		} catch (Exception e) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			try {
				Calendar calCur = Calendar.getInstance();
				int colIdxStart = mCursor.getColumnIndex("start");
				int colIdxEnd = mCursor.getColumnIndex("end");
				int colIdxProfileId = mCursor.getColumnIndex("_id");
				long profileId = mCursor.getLong(colIdxProfileId);

				long[] lStartStopTime = { 0, 0 };
				String[] strList = ProfilePrefFragment.readScheduleTime(context, profileId);
				if (strList != null) {
					// A first schedule field of 999 takes times from getStartStopTime; a failure
					// there leaves both at 0, which sets no alarm.
					switch (Integer.parseInt(strList[0])) {
					case 999:
						try {
							lStartStopTime = ProfilePrefFragment.getStartStopTime(context, profileId);
						} catch (Exception e) {

						}
						break;
					default:
						lStartStopTime[0] = mCursor.getLong(colIdxStart);
						lStartStopTime[1] = mCursor.getLong(colIdxEnd);
						break;
					}
					mDB.updateProfileStartStopTime(profileId, lStartStopTime);
					// Alarms are set only when the stop time is still ahead or is -1; -1 arms the
					// start alarm alone.
					if (lStartStopTime[1] > calCur.getTimeInMillis() || lStartStopTime[1] == -1) {
						ProfilePrefFragment.setStartAlarm(context, profileId, lStartStopTime[0]);
						if (lStartStopTime[1] != -1) {
							ProfilePrefFragment.setStopAlarm(context, profileId, lStartStopTime[1]);
						}
					}
				}

				if (mCursor.moveToNext()) {
					mHandler.postDelayed(mRunnable, 1 * 1000);
				} else {
					stopSelf();
				}
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}

		if (mCursor != null) {
			mCursor.close();
		}

		if (mDB != null) {
			mDB.close();
		}
	}
}
