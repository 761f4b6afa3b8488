/*
 * Screen for editing the auto-reply schedule: a start time, an end time and the days of the week
 * it repeats on. onCreate loads the saved values from default preferences into static fields. The
 * three rows open dialog fragments that edit those fields and their labels directly. Nothing is
 * written back until OK, which commits all four preferences and closes the screen. The static
 * fields are what let the static nested fragments reach the activity's state, so they hold only
 * the values from the latest onCreate.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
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

public class RepeatSchedule extends FragmentActivity implements View.OnClickListener
{
	private Button btOK;
	private ViewGroup rlStart;
	private ViewGroup rlEnd;
	private ViewGroup rlRepeat;

	/**
	 * Passed to TimePickerFragment as its "Id" argument to choose which calendar and label it
	 * edits.
	 */
	private final static int START_TIME_PICKER_ID = 0;
	private final static int END_TIME_PICKER_ID = 1;

	/**
	 * Static so the nested dialog fragments, which hold no reference to the activity, can read and
	 * change them.
	 */
	private static Calendar calStart;
	private static Calendar calEnd;
	private static TextView tvStart;
	private static TextView tvEnd;
	private static TextView tvRepeat;
	private static CharSequence days[];
	/**
	 * Checked state of the seven day boxes, indexed like days, from Sunday at 0 to Saturday at 6.
	 */
	private static boolean[] bSelected = {false,false,false,false,false,false,false};
	/**
	 * Bit mask of repeat days: bit i set means days[i] is selected; for example, Monday and
	 * Wednesday give 2 + 8 = 10.
	 */
	private static int selectedDays = 0;
	private static SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);		// Must be before super.onCreate
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);			// must be before set content view
		Util.setLocale(this);
		setContentView(R.layout.repeat_schdule_layout);

		sp = PreferenceManager.getDefaultSharedPreferences(this);

		days = new CharSequence[] {getString(R.string.TEXT_SUNDAY),getString(R.string.TEXT_MONDAY),getString(R.string.TEXT_TUEDAY),getString(R.string.TEXT_WEDNESDAY),getString(R.string.TEXT_THURSDAY),getString(R.string.TEXT_FRIDAY),getString(R.string.TEXT_SATURDAY)};

		rlStart = (ViewGroup) findViewById(R.id.rlStartTime);
		rlStart.setOnClickListener(this);
		rlEnd = (ViewGroup) findViewById(R.id.rlEndTime);
		rlEnd.setOnClickListener(this);
		rlRepeat = (ViewGroup) findViewById(R.id.rlRepeat);
		rlRepeat.setOnClickListener(this);
		btOK = (Button) findViewById(R.id.btOK);
		btOK.setOnClickListener(this);

		//handle time
		calStart = Calendar.getInstance();
		// Falls back to the current time when no start time has been saved.
		calStart.setTimeInMillis(sp.getLong(getString(R.string.PKEY_START_TIME), calStart.getTimeInMillis()));
		
		calEnd = Calendar.getInstance();
		calEnd.setTimeInMillis(sp.getLong(getString(R.string.PKEY_END_TIME), calEnd.getTimeInMillis()));

		tvStart = (TextView) findViewById(R.id.tvStartTime);
		tvStart.setText(DateFormat.getTimeFormat(this).format(calStart.getTime()));

		tvEnd = (TextView) findViewById(R.id.tvEndTime);
		tvEnd.setText(DateFormat.getTimeFormat(this).format(calEnd.getTime()));

		// 0 means no repeat day is selected.
		selectedDays = sp.getInt(getString(R.string.PKEY_REPEAT), 0);
		
		tvRepeat = (TextView) findViewById(R.id.tvRepeat);
		// The summary label is stored as text and shown as it is, not rebuilt from the bit mask.
		tvRepeat.setText(sp.getString(getString(R.string.PSUM_SCHEDULE_TIME), ""));
	}

	@Override
	public void onClick(View v)
	{
		if (v == btOK)
		{
			// Each value is committed on its own; the summary text is saved too, so the next
			// onCreate can show it without recomputing it.
			sp.edit().putLong(getString(R.string.PKEY_START_TIME), calStart.getTimeInMillis()).commit();
			sp.edit().putLong(getString(R.string.PKEY_END_TIME), calEnd.getTimeInMillis()).commit();
			sp.edit().putInt(getString(R.string.PKEY_REPEAT), selectedDays).commit();
			sp.edit().putString(getString(R.string.PSUM_SCHEDULE_TIME), tvRepeat.getText().toString()).commit();
			finish();
		}
		else if (v == rlStart)
		{
			// The fragment's argument decides whether it edits calStart or calEnd.
			DialogFragment newFragment = TimePickerFragment.newInstance(START_TIME_PICKER_ID);
			newFragment.show(getSupportFragmentManager(), "timePicker");
		}
		else if (v == rlEnd)
		{
			DialogFragment newFragment = TimePickerFragment.newInstance(END_TIME_PICKER_ID);
			newFragment.show(getSupportFragmentManager(), "datePicker");
		}
		else if (v == rlRepeat)
		{
			DialogFragment newFragment = DaysPickerFragment.newInstance(1);
			newFragment.show(getSupportFragmentManager(), "daysPicker");
		}
	}

	/**
	 * Time dialog that edits either the start or the end time, chosen by its "Id" argument;
	 * keeping the choice in the arguments lets it survive the fragment being recreated.
	 */
	public static class TimePickerFragment extends DialogFragment
	implements TimePickerDialog.OnTimeSetListener {

		public static TimePickerFragment newInstance(int id) {
			TimePickerFragment frag = new TimePickerFragment();

			Bundle args = new Bundle();
			args.putInt("Id", id);
			frag.setArguments(args);

			return frag;
		}		

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			int hour;
			int minute;
			int id = getArguments().getInt("Id");
			
			if (id == START_TIME_PICKER_ID)
			{
				// The dialog opens at the hour and minute currently held, so editing starts from
				// the saved time.
				hour = calStart.get(Calendar.HOUR_OF_DAY);
				minute = calStart.get(Calendar.MINUTE);
			}
			else
			{
				hour = calEnd.get(Calendar.HOUR_OF_DAY);
				minute = calEnd.get(Calendar.MINUTE);
			}
			

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int id = getArguments().getInt("Id");
			
			if (id == START_TIME_PICKER_ID)
			{
				// Only hour and minute change; the date part of the stored millis stays as it was
				// loaded.
				calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calStart.set(Calendar.MINUTE, minute);
				// The label uses the device's time format, 12- or 24-hour.
				tvStart.setText(DateFormat.getTimeFormat(view.getContext()).format(calStart.getTime()));
			}
			else if (id == END_TIME_PICKER_ID)
			{
				calEnd.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calEnd.set(Calendar.MINUTE, minute);
				tvEnd.setText(DateFormat.getTimeFormat(view.getContext()).format(calEnd.getTime()));
			}
		}
	}

	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar months start at 0, the same base that DatePickerDialog takes, so the value
			// is passed through unchanged.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
		}
	}

	/**
	 * Dialog with one checkbox per weekday that rebuilds selectedDays and the repeat label when OK
	 * is pressed.
	 */
	public static class DaysPickerFragment extends DialogFragment {

		public static DaysPickerFragment newInstance(int id) {
			DaysPickerFragment frag = new DaysPickerFragment();

			Bundle args = new Bundle();
			args.putInt("Id", id);
			frag.setArguments(args);

			return frag;		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// bSelected is rebuilt from the mask each time, so boxes toggled in a dialog closed
			// without OK do not carry over; Math.pow(2, i) gives the bit for day i, from 1 for
			// Sunday up to 64 for Saturday.
			for (int i=0; i<7; i++) {
				bSelected[i] = false;
				if ((selectedDays & (int) Math.pow(2, i)) != 0)
				{
					bSelected[i] = true;
				}
				Log.v("SelectedDays", Integer.toString(selectedDays & (i^2)));
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMultiChoiceItems(days, bSelected, new DialogInterface.OnMultiChoiceClickListener(){
				public void onClick(DialogInterface dlg, int pos, boolean isChecked){
					// Only the shared array changes here; the mask waits for OK.
					bSelected[pos] = isChecked;
					Log.v("MultiChoiceItemClicke", "positon : " + pos);
				}
			});

			builder.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuilder sb = new StringBuilder();
					// The mask is rebuilt from scratch from the checked boxes.
					selectedDays = 0;
					for(int i=0; i< 7; i++)
					{
						if (bSelected[i] )
						{
							selectedDays = selectedDays | (int) Math.pow(2, i);
							sb.append(getString(Util.dayShort[i]));
							sb.append(", ");
						}
					}
					// Drops the trailing ", " left by the loop; with no day chosen the builder is
					// empty and nothing is removed.
					if (sb.length() > 1)
						sb.delete(sb.length()-2, sb.length());
					
					String sSummaryText;
					
					// 0x7f equals 1 + 2 + 4 + 8 + 16 + 32 + 64 = 127, every bit the loop can set.
					if (selectedDays == 0x7f) { // Selected 7 days
						
						sSummaryText = getString(R.string.TEXT_EVERYDAY);
						
					} else if (selectedDays == 0) {
						
						sSummaryText = getString(R.string.TEXT_NEVER);
						
					} else {
						
						sSummaryText = sb.toString();
					}
					
					// Only the label and the mask change here; both are persisted when the
					// activity's OK button is pressed.
					tvRepeat.setText(sSummaryText);
					Log.v("SelectedDays", Integer.toString(selectedDays));
				}
			});

			builder.setTitle(R.string.PTIT_REPEAT);
			return builder.create();
		}
	}

}
