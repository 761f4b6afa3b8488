/*
 * Lets the user choose a start and an end date-time and saves both as milliseconds in the default
 * shared preferences. onCreate loads the saved values into the two Calendar fields and their four
 * labels. Each of the four rows sets btStartClick before opening its picker, and the shared date
 * and time listeners read that flag to decide which Calendar and which label to change. Tapping OK
 * stores both values with seconds cleared and then closes the activity.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.Calendar;

public class CalendarDateTime extends Activity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the four values must stay distinct.
	 */
	static final int DATE_START_DIALOG_ID = 0;
	static final int DATE_END_DIALOG_ID = 1;
	static final int TIME_START_DIALOG_ID = 2;
	static final int TIME_END_DIALOG_ID = 3;
	Button btOK;
	Calendar calStart, calEnd;

	private ViewGroup rlStartDate;
	private ViewGroup rlStartTime;
	private ViewGroup rlEndDate;
	private ViewGroup rlEndTime;
	private TextView tvStartDate;
	private TextView tvStartTime;
	private TextView tvEndDate;
	private TextView tvEndTime;
	/**
	 * Selects which calendar the open picker edits: true for start, false for end. onClick sets it
	 * before showing a dialog, and both listeners and both display updates read it.
	 */
	boolean btStartClick = false;

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener =
			new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// The flag still holds the value from the click that opened this picker.
					// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged,
					// and hour and minute are left as they were.
					if (btStartClick) {
						calStart.set(Calendar.YEAR, year);
						calStart.set(Calendar.MONTH, monthOfYear);
						calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					} else {
						calEnd.set(Calendar.YEAR, year);
						calEnd.set(Calendar.MONTH, monthOfYear);
						calEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					}
					updateDateDisplay();
				}
			};

	/**
	 * Set the time in the text view when done with change
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
			new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only hour and minute change here; seconds are cleared later in btOkOnClick.
					if (btStartClick) {
						calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calStart.set(Calendar.MINUTE, minute);
					} else {
						calEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calEnd.set(Calendar.MINUTE, minute);
					}
					updateTimeDisplay();
				}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Set theme for activity
		Util.onActivityCreateSetTheme(this);
		Util.setLocale(this);
		setContentView(R.layout.calender_new_layout);

		rlStartDate = (ViewGroup) findViewById(R.id.rlStartDate);
		rlStartDate.setOnClickListener(this);

		rlStartTime = (ViewGroup) findViewById(R.id.rlStartTime);
		rlStartTime.setOnClickListener(this);

		rlEndDate = (ViewGroup) findViewById(R.id.rlEndDate);
		rlEndDate.setOnClickListener(this);

		rlEndTime = (ViewGroup) findViewById(R.id.rlEndTime);
		rlEndTime.setOnClickListener(this);

		tvStartDate = (TextView) findViewById(R.id.tvStartDate);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvEndDate = (TextView) findViewById(R.id.tvEndDate);
		tvEndTime = (TextView) findViewById(R.id.tvEndTime);

		btOK = (Button) findViewById(R.id.btOK);
		btOK.setOnClickListener(this);

		// Load start and end time from preference
		// If preference not found then initial value = current time
		final SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(this);

		// time start
		long lStart =
				sp.getLong(getString(R.string.PKEY_CALENDAR_START), 0);
		// time end
		long lEnd =
				sp.getLong(getString(R.string.PKEY_CALENDAR_END), 0);
		calStart = Calendar.getInstance();
		calEnd = Calendar.getInstance();

		// If set data
		if (lStart > 0) {
			calStart.setTimeInMillis(lStart);
		}
		if (lEnd > 0) {
			calEnd.setTimeInMillis(lEnd);
		}

		tvStartDate.setText(DateFormat.getLongDateFormat(this).format(calStart.getTime()));
		tvStartTime.setText(DateFormat.getTimeFormat(this).format(calStart.getTime()));
		tvEndDate.setText(DateFormat.getLongDateFormat(this).format(calEnd.getTime()));
		tvEndTime.setText(DateFormat.getTimeFormat(this).format(calEnd.getTime()));

	}

	private void btTimeOnClick(View v) {
		if (btStartClick) {
			// With the deprecated showDialog, onCreateDialog runs only the first time an id is
			// shown. Reopening the same picker reuses that dialog rather than reading calStart
			// again.
			showDialog(TIME_START_DIALOG_ID);
		} else {
			showDialog(TIME_END_DIALOG_ID);
		}
	}

	private void btDateOnClick(View v) {
		if (btStartClick) {
			showDialog(DATE_START_DIALOG_ID);
		} else {
			showDialog(DATE_END_DIALOG_ID);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == rlStartDate) {
			btStartClick = true;
			btDateOnClick(v); 
		} else if (v == rlStartTime) {
			btStartClick = true;
			btTimeOnClick(v);
		} else if (v == rlEndDate) {
			btStartClick = false;
			btDateOnClick(v);
		} else if (v == rlEndTime) {
			btStartClick = false;
			btTimeOnClick(v);
		} else if (v == btOK) {
			btOkOnClick(v);
			finish();
		}

	}

	private void btOkOnClick(View v) {

		// Store start and end time to shared preference.
		calStart.set(Calendar.SECOND, 0);
		calEnd.set(Calendar.SECOND, 0);
		// Each value is written through its own editor, and each commit returns only after that
		// value is saved.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(v.getContext());
		// Save start time
		sp.edit()
				.putLong(v.getResources().getString(R.string.PKEY_CALENDAR_START), calStart.getTimeInMillis())
				.commit();
		// Save end time
		sp.edit()
				.putLong(v.getResources().getString(R.string.PKEY_CALENDAR_END), calEnd.getTimeInMillis())
				.commit();

	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		// Any id other than the four constants falls through the switch and returns null.
		switch (id) {
		case DATE_START_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener,
					calStart.get(Calendar.YEAR),
					calStart.get(Calendar.MONTH),
					calStart.get(Calendar.DAY_OF_MONTH));
			break;
		case DATE_END_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener,
					calEnd.get(Calendar.YEAR),
					calEnd.get(Calendar.MONTH),
					calEnd.get(Calendar.DAY_OF_MONTH));
			break;
		case TIME_START_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener,
					calStart.get(Calendar.HOUR_OF_DAY),
					calStart.get(Calendar.MINUTE),
					DateFormat.is24HourFormat(getApplicationContext()));
			break;
		case TIME_END_DIALOG_ID:
			dialog = new TimePickerDialog(this, mTimeSetListener,
					calEnd.get(Calendar.HOUR_OF_DAY),
					calEnd.get(Calendar.MINUTE),
					DateFormat.is24HourFormat(getApplicationContext()));
			break;
		}
		return dialog;
	}

	// updates the date in the TextView
	@SuppressWarnings("deprecation")
	private void updateDateDisplay() {
		// Only the label for the calendar that was just edited is refreshed; the other label keeps
		// its text.
		if (btStartClick) {
			tvStartDate.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(calStart.getTime()));
		} else {
			tvEndDate.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(calEnd.getTime()));
		}
	}

	@SuppressWarnings("deprecation")
	private void updateTimeDisplay() {
		if (btStartClick) {
			tvStartTime.setText(DateFormat.getTimeFormat(getApplicationContext()).format(calStart.getTime()));
		} else {
			tvEndTime.setText(DateFormat.getTimeFormat(getApplicationContext()).format(calEnd.getTime()));
		}
	}
}
