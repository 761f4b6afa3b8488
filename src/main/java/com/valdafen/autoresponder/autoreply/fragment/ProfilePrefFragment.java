/*
 * Lists the stored profiles in a cursor-backed list and turns row taps, switch taps and the host
 * activity's title and action buttons into edits, starts, stops and deletions of profiles.
 * Switching a profile on reads its schedule from its pref row, works out a {start, stop} pair,
 * writes status and times to the profile row and arms alarms keyed by the profile id. Switching
 * off or deleting cancels those alarms and leaves stopping the running profile to BgStopService.
 * The shared preferences "Autoreply_7" and "RunningProfileId" tell which profile is running.
 * Delete mode is a flag plus a selection map read by bindView, so each mode change ends with
 * refreshListView to rebind the rows.
 */
package com.valdafen.autoresponder.autoreply.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AlarmReceiverBgStartService;
import com.valdafen.autoresponder.autoreply.AutoreplyOptions;
import com.valdafen.autoresponder.autoreply.BgStopService;
import com.valdafen.autoresponder.autoreply.SetupTab;
import com.valdafen.autoresponder.autoreply.WidgetProfileUpdateService;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.util.Calendar;

/**
 * Auto-reply screen of ItemListActivity: the profiles with their on/off switch. Add creates a
 * profile and opens its editor (SetupTab), a row opens the editor, the switch starts or stops the
 * profile, delete mode removes profiles, overflow opens AutoreplyOptions. The static helpers arm
 * and read the start/stop alarms of a profile for the services and the widget.
 */
public class ProfilePrefFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener, ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener
{
	public ProfilePrefFragment() {
	}

	private Activity mActivity;
	private Context ct;
	private MyDatabase myDB = null;

	private ListView lvProfile = null;
	/**
	 * Cursor owned by the current adapter; it is closed before each requery and in onDestroy.
	 */
	private Cursor csListView = null;
	/**
	 * Profile ids ticked in delete mode, keyed by the id cast to int; unticking deletes the key,
	 * so only true values are stored.
	 */
	private SparseBooleanArray selection = new SparseBooleanArray();
	private boolean bDeleteMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base context is kept for the database, preferences, alarms and toasts, including the
		// static helpers called from here.
		ct = getActivity().getBaseContext();
		mActivity = getActivity();
		myDB = new MyDatabase(ct);

		// Theme and locale are set before the layout is inflated so that the inflated views pick
		// them up.
		Util.onActivityCreateSetTheme(mActivity);
		Util.setLocale(ct);

		View v = inflater.inflate(R.layout.profile_pref_fragment_layout, null);
		lvProfile = (ListView) v.findViewById(R.id.lvProfile);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requery on every resume so that changes made in SetupTab or by the services, such as
		// status or start and end times, show in the list.
		refreshListView();
	}

	@Override
	public void onDestroy() {
		if (csListView != null) {
			csListView.close();
		}
		if (myDB != null) {
			myDB.close();
		}
		super.onDestroy();
	}

	private void refreshListView() {
		if (csListView != null) {
			csListView.close();
		}
		csListView = myDB.queryProfile(null, null, null, null);
		// A new adapter on each refresh makes every row rebind with the current bDeleteMode and
		// selection.
		lvProfile.setAdapter(new ProfileCursorAdapter(mActivity, csListView));
	}

	private class ProfileCursorAdapter extends CursorAdapter
	{
		public ProfileCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return View.inflate(context, R.layout.profile_list_row, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Columns are read by position from the profile table: 0 is the id, 1 the name, 2 the
			// status, where 1 means on.
			long id = cursor.getLong(0);
			boolean bOn = cursor.getInt(2) == 1;
			((TextView) view.findViewById(R.id.tvProfileName)).setText(cursor.getString(1));

			String state = getString(bOn ? R.string.TEXT_PROFILE_ON : R.string.TEXT_PROFILE_OFF);
			if (bOn) {
				long start = cursor.getLong(cursor.getColumnIndex("start"));
				long end = cursor.getLong(cursor.getColumnIndex("end"));
				// An end of -1 means the profile has no end, so only the start time is shown after
				// the dash.
				state += " : " + Util.getDateTimeString(context, start, false) + " - "
						+ (end == -1 ? "" : Util.getDateTimeString(context, end, false));
			}
			((TextView) view.findViewById(R.id.tvProfileState)).setText(state);

			View rlText = view.findViewById(R.id.RL_Text);
			CheckBox cbOnOff = (CheckBox) view.findViewById(R.id.cbProfileOnOff);
			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox1);
			// Each clickable view carries the profile id as a Long tag, which lets the three
			// shared listeners tell rows apart.
			rlText.setTag(id);
			cbOnOff.setTag(id);
			checkbox.setTag(id);
			cbOnOff.setChecked(bOn);
			// Normal mode shows the on/off switch and opens the editor on a row tap; delete mode
			// hides the switch, disables the row and shows the selection checkbox.
			if (!bDeleteMode) {
				checkbox.setVisibility(View.GONE);
				cbOnOff.setVisibility(View.VISIBLE);
				rlText.setEnabled(true);
				rlText.setOnClickListener(rowOnClickListener);
				cbOnOff.setOnClickListener(onOffOnClickListener);
			} else {
				checkbox.setVisibility(View.VISIBLE);
				cbOnOff.setVisibility(View.GONE);
				rlText.setEnabled(false);
				checkbox.setOnClickListener(checkboxOnClickListener);
				checkbox.setChecked(selection.get((int) id, false));
			}
		}
	}

	private OnClickListener rowOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openEditor((Long) v.getTag());
		}
	};

	private OnClickListener onOffOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setProfileOnOff((Long) v.getTag(), ((CheckBox) v).isChecked());
		}
	};

	private OnClickListener checkboxOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The Long tag is narrowed to int, which is the same key that bindView reads and
			// onActionButtonSelectClick writes.
			int key = (int) (long) (Long) v.getTag();
			if (((CheckBox) v).isChecked()) {
				selection.put(key, true);
			} else {
				selection.delete(key);
			}
			updateSelectionCount();
		}
	};

	/**
	 * Loads the profile's settings into the preferences the editor shows, then opens the editor.
	 */
	private void openEditor(long profileId) {
		// Util.newProfile copies the pref row into the preference keys that the editor edits,
		// filling empty columns with defaults and writing them back to the row.
		Util.newProfile(ct, profileId);
		startActivity(new Intent(mActivity, SetupTab.class).putExtra("profile_id", profileId));
	}

	/**
	 * Same steps as WidgetProfileUpdateService: switching on checks the time and the message,
	 * saves the times and sets the alarms; switching off stops the profile.
	 */
	private void setProfileOnOff(long profileId, boolean bOn) {
		if (bOn) {
			long[] lStartStopTime = { 0, 0 };
			// When getStartStopTime throws, for example with no pref row or an unparsable value,
			// {0, 0} stays; a stop of 0 is already past, so the schedule toast is shown.
			try {
				lStartStopTime = getStartStopTime(ct, profileId);
			} catch (Exception e) {
			}
			if (!isSheduleTimeValid(lStartStopTime[1])) {
				showToast(ct, getString(R.string.SCHEDULE_TIME_INVALID_TEXT));
			} else if (!isReplyMsgValid(ct, profileId)) {
				showToast(ct, getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT));
			} else {
				// Any other running profile is switched off before this one is marked on, keeping
				// a single running profile.
				checkAutoReplyServiceOnOff(ct, profileId);
				myDB.updateProfileStatus(profileId, 1);
				myDB.updateProfileStartStopTime(profileId, lStartStopTime);
				// The start alarm is armed even when the start is now; AlarmManager fires an alarm
				// whose time has passed straight away.
				setStartAlarm(ct, profileId, lStartStopTime[0]);
				// A stop of -1 means no end, so no stop alarm is set.
				if (lStartStopTime[1] != -1)
					setStopAlarm(ct, profileId, lStartStopTime[1]);
				showToastAutoReplyStartTime(ct, getProfileName(ct, profileId));
			}
		} else {
			setRunningProfileOff(ct, profileId);
		}
		// The widget and the list are redrawn after both branches, so after a refused switch-on
		// the row's switch shows the stored status again.
		Util.WidgetProfileUpdate(ct, profileId, WidgetProfileUpdateService.FROM_ACTIVITY);
		refreshListView();
	}

	@Override
	public void onOverFlowButtonClick(View v) {
		startActivity(new Intent(mActivity, AutoreplyOptions.class));
	}

	@Override
	public void onTitleButtonAddClick(View v) {
		Cursor c = myDB.queryProfile(null, null, null, null);
		int n = c.getCount();
		c.close();
		// The name gets the profile count plus one, so with two profiles stored the new one is
		// numbered 3.
		long profile_id = myDB.insertProfile(0, getString(R.string.TEXT_PROFILE_NEW) + " " + (n + 1), 0, "0", 0, 0, 0, 0);
		Util.newProfile(ct, profile_id);
		openEditor(profile_id);
	}

	private void updateSelectionCount() {
		// The label shows the count when anything is ticked, for example the delete text followed
		// by 2.
		String tmp = getString(R.string.TEXT_Delete);
		if (selection.size() > 0) {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp + " " + selection.size());
		} else {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp);
		}
	}

	private void exitDeleteMode() {
		bDeleteMode = false;
		selection.clear();
	}

	@Override
	public void onTitleButtonDeleteClick(View v) {
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonSelectClick(View v) {
		Cursor cursor = myDB.queryProfile(null, null, null, null);
		while (cursor.moveToNext()) {
			// Select all puts every stored profile id into the selection.
			selection.put(cursor.getInt(0), true);
		}
		cursor.close();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonDeleteClick(View v) {
		for (int i = 0; i < selection.size(); i++) {
			if (selection.valueAt(i)) {
				long id = selection.keyAt(i);
				// A deleted profile must not leave its alarms or its running state behind.
				setRunningProfileOff(ct, id);
				// The widget is redrawn before the row is deleted because WidgetProfileUpdate
				// reads the widget id from that profile row.
				Util.WidgetProfileUpdate(ct, id, WidgetProfileUpdateService.FROM_ACTIVITY);
				myDB.deleteProfile(id);
			}
		}
		exitDeleteMode();
		((ItemListActivity) mActivity).showMainTitleBar();
		refreshListView();
	}

	@Override
	public boolean onBackKeyPressed() {
		// Returns true when the back key was used to leave delete mode; false lets the activity
		// handle it.
		boolean bRet = false;
		if (bDeleteMode) {
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			bRet = true;
		}
		return bRet;
	}

	/****************************************************************************/
	/** Static helpers used by the services, the widget and after boot **/
	/****************************************************************************/

	private static PendingIntent getStartPendingIntent(Context context, long profileId) {
		Intent i = new Intent(context, AlarmReceiverBgStartService.class)
				.setAction(AlarmReceiverBgStartService.alarmActionBgStartSevice)
				.putExtra("profile_id", profileId);
		// The request code is the profile id, so each profile has its own PendingIntent.
		// setRunningProfileOff rebuilds the same intent to cancel it, which works because
		// PendingIntent matching ignores extras.
		return PendingIntent.getBroadcast(context, (int) profileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getStopPendingIntent(Context context, long profileId) {
		Intent i = new Intent(context, BgStopService.class).putExtra("profile_id", profileId);
		return PendingIntent.getService(context, (int) profileId, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * At time, AlarmReceiverBgStartService starts BgStartService for the profile.
	 */
	public static void setStartAlarm(Context context, long profileId, long time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager.set replaces any alarm armed with an equal PendingIntent, so arming a
		// profile again moves its alarm.
		am.set(AlarmManager.RTC_WAKEUP, time, getStartPendingIntent(context, profileId));
	}

	/**
	 * At time, BgStopService stops the profile (and re-arms it when it repeats).
	 */
	public static void setStopAlarm(Context context, long profileId, long time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, getStopPendingIntent(context, profileId));
	}

	/**
	 * The profile's schedule from its pref row: [0] respond for (0, 30, 60, 120, 480, 500, 999),
	 * [1] repeat start, [2] repeat end, [3] calendar start, [4] calendar end, [5] repeat days,
	 * [6] selected duration in minutes. Null when the profile has no pref row.
	 */
	public static String[] readScheduleTime(Context context, long profileId) {
		String[] strList = null;
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryPref("_id = " + profileId, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				strList = new String[7];
				for (int i = 0; i < 7; i++) {
					// Columns 5 to 11 are data5 to data11: respond for, start and end times,
					// calendar start and end, repeat days and selected time, as in Util's key
					// table.
					strList[i] = c.getString(5 + i);
				}
			}
			c.close();
		}
		mDB.close();
		return strList;
	}

	/**
	 * {start, stop} for switching the profile on now; stop -1 means no end.
	 */
	public static long[] getStartStopTime(Context context, long profileId) throws Exception {
		// With no pref row strList is null and the array reads below throw, which the caller
		// catches.
		String[] strList = readScheduleTime(context, profileId);
		long now = System.currentTimeMillis();
		long[] ret = { now, -1 };
		// Examples with respondFor: 30 gives {now, now + 1,800,000}; 0 keeps a stop of -1; 500
		// takes the calendar dates as they are.
		int respondFor = Integer.parseInt(strList[0]);
		switch (respondFor) {
		case 0:
			break;
		case 480:
			// Multiplying by a long constant keeps the arithmetic in long; a selected time of "90"
			// gives a stop of now + 5,400,000.
			ret[1] = now + Integer.parseInt(strList[6]) * 60000L;
			break;
		case 500:
			ret[0] = Long.parseLong(strList[3]);
			ret[1] = Long.parseLong(strList[4]);
			break;
		case 999:
			ret = getStartStopTimeForRepeat(Long.parseLong(strList[1]), Long.parseLong(strList[2]),
					Integer.parseInt(strList[5]));
			break;
		default:
			ret[1] = now + respondFor * 60000L;
			break;
		}
		return ret;
	}

	/**
	 * Next {start, stop} whose stop is still ahead, from the hour and minute of start and end, on a
	 * day whose bit is set in repeat (bit 0 = Sunday); repeat 0 takes the next day of any kind.
	 * {0, 0} when no day is found.
	 */
	public static long[] getStartStopTimeForRepeat(long start, long end, int repeat) {
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(start);
		Calendar calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(end);
		long now = System.currentTimeMillis();

		// From yesterday, so a window past midnight that is still open is found.
		for (int k = -1; k < 8; k++) {
			Calendar s = Calendar.getInstance();
			s.add(Calendar.DAY_OF_MONTH, k);
			s.set(Calendar.HOUR_OF_DAY, calStart.get(Calendar.HOUR_OF_DAY));
			s.set(Calendar.MINUTE, calStart.get(Calendar.MINUTE));
			s.set(Calendar.SECOND, 0);
			s.set(Calendar.MILLISECOND, 0);
			Calendar e = (Calendar) s.clone();
			e.set(Calendar.HOUR_OF_DAY, calEnd.get(Calendar.HOUR_OF_DAY));
			e.set(Calendar.MINUTE, calEnd.get(Calendar.MINUTE));
			// An end at or before the start on the clock rolls to the next day, so 22:00 to 02:00
			// spans midnight and equal times give a 24-hour window.
			if (!e.after(s))
				e.add(Calendar.DAY_OF_MONTH, 1);
			// DAY_OF_WEEK minus SUNDAY gives 0 for Sunday up to 6 for Saturday, matching the
			// repeat bits.
			int day = s.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			// Example: at 01:00 on Tuesday, with 22:00 to 02:00 and Monday's bit set, k = -1
			// yields Monday 22:00 to Tuesday 02:00, whose end is still ahead, so the returned
			// start is already past.
			if ((repeat == 0 || (repeat & (1 << day)) != 0) && e.getTimeInMillis() > now)
				return new long[] { s.getTimeInMillis(), e.getTimeInMillis() };
		}
		return new long[] { 0, 0 };
	}

	public static boolean isSheduleTimeValid(long stop) {
		return stop == -1 || stop > System.currentTimeMillis();
	}

	/**
	 * True when the profile has a reply message (pref column 3).
	 */
	public static boolean isReplyMsgValid(Context context, long profileId) {
		boolean bRet = false;
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryPref("_id = " + profileId, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				String msg = c.getString(3);
				// Column 3 is the reply message; a text of only whitespace counts as no message.
				bRet = msg != null && msg.trim().length() > 0;
			}
			c.close();
		}
		mDB.close();
		return bRet;
	}

	/**
	 * Only one profile runs at a time: a profile running now other than profileId is switched off.
	 */
	public static void checkAutoReplyServiceOnOff(Context context, long profileId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long lRunningId = sp.getLong("RunningProfileId", -1);
		// A profile counts as running only when "Autoreply_7" is true and "RunningProfileId" holds
		// an id.
		if (sp.getBoolean("Autoreply_7", false) && lRunningId != -1 && lRunningId != profileId) {
			// BgStopService redraws its widget.
			setRunningProfileOff(context, lRunningId);
		}
	}

	public static void showToastAutoReplyStartTime(Context context, String profileName) {
		long start = 0;
		MyDatabase mDB = new MyDatabase(context);
		// The profile is found by name with status 1; when names repeat, the first match's start
		// is used.
		Cursor c = mDB.queryProfile("name = ? AND status = 1", new String[] { profileName }, null, null);
		if (c != null) {
			if (c.moveToFirst())
				start = c.getLong(c.getColumnIndex("start"));
			c.close();
		}
		mDB.close();
		String text = profileName + " : ";
		// A start in the future shows when it begins; otherwise the toast says the profile has
		// started.
		if (start > System.currentTimeMillis())
			text += context.getString(R.string.TEXT_AUTOREPLY_STARTS_AT) + Util.getDateTimeString(context, start, false);
		else
			text += context.getString(R.string.TEXT_AUTOREPLY_STARTED);
		showToast(context, text);
	}

	/**
	 * Cancels the profile's alarms and sets it off; when it is the running profile, BgStopService
	 * stops it now.
	 */
	public static void setRunningProfileOff(Context context, long profileId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Both alarms are cancelled whether or not they were armed.
		am.cancel(getStartPendingIntent(context, profileId));
		am.cancel(getStopPendingIntent(context, profileId));

		MyDatabase mDB = new MyDatabase(context);
		mDB.updateProfileStatus(profileId, 0);
		mDB.close();

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the profile that is running now is stopped by BgStopService; for any other profile,
		// clearing its alarms and status is enough.
		if (sp.getBoolean("Autoreply_7", false) && sp.getLong("RunningProfileId", -1) == profileId) {
			context.startService(new Intent(context, BgStopService.class).putExtra("profile_id", profileId));
		}
	}

	private static String getProfileName(Context context, long profileId) {
		String name = "";
		MyDatabase mDB = new MyDatabase(context);
		Cursor c = mDB.queryProfile("_id = " + profileId, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(1);
			c.close();
		}
		mDB.close();
		return name;
	}

	private static void showToast(Context context, String text) {
		Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
		// Shown at the top centre of the screen with the long duration.
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		t.show();
	}
}
