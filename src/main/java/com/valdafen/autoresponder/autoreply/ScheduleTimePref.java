/*
 * Preference screen that lets the user pick a start time and an end time of day. Each time is
 * stored as an epoch-milliseconds long in the default shared preferences under the start or end
 * time key. onCreate loads both values into Calendars, and each preference's click listener sets
 * bStartDlg before opening its matching time picker dialog. Both dialogs share one
 * OnTimeSetListener, which uses bStartDlg to choose which Calendar, key and summary to update. The
 * OK button only closes the screen.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import com.valdafen.autoresponder.MyAlertDlgPreference;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.Calendar;

public class ScheduleTimePref extends PreferenceActivity {

	/**
	 * Nothing is saved on close, because each picked time is committed as soon as the dialog
	 * reports it.
	 */
	private View.OnClickListener btPrefOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	static final int TIME_START_DIALOG_ID = 2;
	static final int TIME_END_DIALOG_ID = 3;

	Preference pfTime;
	MyAlertDlgPreference pfStartTime;
	MyAlertDlgPreference pfEndTime;
	Calendar calStart;
	Calendar calEnd;
	/**
	 * Tells the shared time-set listener which of the two times the open dialog edits, so it must
	 * be set before showDialog, as both click listeners do.
	 */
	boolean bStartDlg;

	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		
		// requestWindowFeature has to run before any content is added, which is why it comes ahead
		// of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.schedule_time_preference);
		setContentView(R.layout.schedule_time_pref_button_layout);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		Button btPref = (Button) findViewById(R.id.btOK);
		btPref.setOnClickListener(btPrefOnClickListener);

		calStart = Calendar.getInstance();
		// When no value is stored, the current time is the default. Later only hour and minute are
		// replaced, so the stored date part stays as it was.
		calStart.setTimeInMillis(sp.getLong(getString(R.string.PKEY_START_TIME),
				calStart.getTimeInMillis()));

		calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(sp.getLong(getString(R.string.PKEY_END_TIME), calEnd.getTimeInMillis()));

		pfStartTime = (MyAlertDlgPreference) findPreference(getString(R.string.PKEY_START_TIME));
		pfStartTime
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						bStartDlg = true;
						showDialog(TIME_START_DIALOG_ID);
						// Returning false does not mark the click as handled, so the preference's
						// own click handling still runs.
						return false;
					}
				});

		pfEndTime = (MyAlertDlgPreference) findPreference(getString(R.string.PKEY_END_TIME));
		pfEndTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				bStartDlg = false;
				showDialog(TIME_END_DIALOG_ID);
				return false;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// The listener cannot tell which dialog fired, so it relies entirely on bStartDlg.
			if (bStartDlg) {
				calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calStart.set(Calendar.MINUTE, minute);
				// commit writes synchronously, so the new value is stored before the summary is
				// changed.
				sp.edit()
						.putLong(getString(R.string.PKEY_START_TIME),
								calStart.getTimeInMillis()).commit();
				pfStartTime.setSummary(DateFormat.getTimeFormat(
						view.getContext()).format(calStart.getTime()));
			} else {
				calEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calEnd.set(Calendar.MINUTE, minute);
				sp.edit()
						.putLong(getString(R.string.PKEY_END_TIME),
								calEnd.getTimeInMillis()).commit();
				pfEndTime.setSummary(DateFormat.getTimeFormat(view.getContext())
						.format(calEnd.getTime()));
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_START_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener,
					calStart.get(Calendar.HOUR_OF_DAY),
					calStart.get(Calendar.MINUTE), DateFormat.is24HourFormat(getApplicationContext()));
			break;
		case TIME_END_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener,
					calEnd.get(Calendar.HOUR_OF_DAY),
					calEnd.get(Calendar.MINUTE), DateFormat.is24HourFormat(getApplicationContext()));
			break;
		}
		// An unknown id returns null.
		return dialog;
	}

}
