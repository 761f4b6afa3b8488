/*
 * Settings screen for one auto-reply profile, built on PreferenceActivity and stored in the
 * default SharedPreferences. onCreate picks one of two preference XML layouts from a stored flag,
 * attaches change listeners and fills the reply and no-reply lists from resource arrays plus group
 * rows read from MyDatabase. onResume refreshes every summary through updatePreference, which the
 * keyword dialogs also call after writing their values. When a profile_id extra was passed,
 * saveSetupPref calls Util.saveProfile for it at most once between resumes, from back, pause or
 * destroy, whichever comes first.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.util.Calendar;

public class AutoSmsPreference extends PreferenceActivity {

	ListPreference pfRespondFor;
	ListPreference pfReplyList;
	ListPreference pfNoReplyList;
	CheckBoxPreference pfIncludeLoc;
	EditTextPreference profileNamePref;
	Context contextMain;
	/**
	 * Default shared preferences, set in onCreate before any listener or dialog can read or write
	 * through it.
	 */
	private SharedPreferences sp;

	public static int CURRENT_VERSION_CODE = 0;

	/**
	 * Mirrors the new name into the title; returning true lets the preference store the value.
	 */
	private Preference.OnPreferenceChangeListener profileNamePrefOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			((EditTextPreference) preference).setTitle((String) newValue);
			return true;
		}
	};
	/**
	 * The list value is a numeric code: 999 opens RepeatSchedule, 500 opens CalendarDateTime, 480
	 * opens the time picker, and any other code only updates the summary. The summary is built
	 * from the currently stored schedule values before the child screen or picker can change them.
	 * Returning true always stores the code.
	 */
	private Preference.OnPreferenceChangeListener pfRespondForOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference _preference, Object value) {
			int iVal = Integer.parseInt(value.toString());
			setSummaryTextForRespondFor(iVal);
			if (iVal == 999) {
				Intent i = new Intent(_preference.getContext(),
						RepeatSchedule.class);
				startActivity(i);
			} else if (iVal == 500) {
				Intent i = new Intent(_preference.getContext(),
						CalendarDateTime.class);
				startActivity(i);
			} else if (iVal == 480) {
				int min = sp.getInt(getString(R.string.PKEY_SELECT_TIME), 0);
				// A stored 0 keeps the previous picker values (1:00 on first use); for example, a
				// stored 150 gives hour 2 and minute 30.
				if (min > 0) {
					hourSelected = min / 60;
					minSelected = min % 60;
				}
				showDialog(TIME_DIALOG_ID);
			}

			return true;
		}

	};
	/**
	 * Time
	 */
	int hourSelected = 1;
	/**
	 * Picker state, read by onCreateDialog and overwritten by the respond-for listener and
	 * onTimeSet.
	 */
	int minSelected = 0;

	/**
	 * Shared by the reply and no-reply lists, which are told apart by identity. White List and
	 * Black List also switch the static MyDatabase.MYLIST_TABLE_NAME and disable dependent
	 * preferences; any other ordinary entry enables them. The resource summary set first is
	 * immediately replaced by the entry label.
	 */
	private Preference.OnPreferenceChangeListener pfReplyListOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference _preference, Object value) {
			ListPreference lp = (ListPreference) _preference;
			int idx = lp.findIndexOfValue(value.toString());
			CharSequence[] csEntry = lp.getEntries();

			if (value.toString().equals("White List")) {
				_preference.setSummary(R.string.PSUM_WHITE_LIST_ONLY);
				MyDatabase.MYLIST_TABLE_NAME = "mylist";
				_preference.notifyDependencyChange(true);
				_preference.setSummary(csEntry[idx]);
			} else if (value.toString().equals("Black List")) {
				_preference.setSummary(R.string.PSUM_ALL_EXCEPT_BLACK_LIST);
				MyDatabase.MYLIST_TABLE_NAME = "blacklist";
				_preference.notifyDependencyChange(true);
				_preference.setSummary(csEntry[idx]);
			} else if (value.toString().equals("Keyword")) {
				// key word
				if (_preference == pfReplyList) {
					showInputKeywordDialog(_preference.getContext());
				} else if (_preference == pfNoReplyList) {
					showInputKeywordDialogForNoReply(_preference.getContext());
				}
				_preference.notifyDependencyChange(false);
				// Returning false keeps "Keyword" from being stored here; the dialog's OK button
				// writes it together with the keyword.
				return false;
			} else if (value.toString().equals(
					"LIST_ENTRY_ADD_GROUP")) {
				// contextMain is the application context, so FLAG_ACTIVITY_NEW_TASK is needed to
				// start an activity from it. Returning false keeps the sentinel value from ever
				// being stored.
				Intent intent = new Intent(contextMain, ItemListActivity.class)
						.putExtra("fragment_name",
								"grptpl")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				contextMain.startActivity(intent);
				return false;
			} else {
				_preference.notifyDependencyChange(false);
				_preference.setSummary(csEntry[idx]);
			}

			return true;
		}

	};
	/**
	 * Warns only when the option is turned on, and always accepts the change.
	 */
	private Preference.OnPreferenceChangeListener pfIncludeLocOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newVal) {
			boolean bVal = ((Boolean) newVal).booleanValue();
			if (bVal) {
				showInfoMessage();
			}
			return true;
		}

	};
	/**
	 * Set after a save so that back, pause and destroy in one session save only once; onResume
	 * clears it.
	 */
	boolean bSaved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		// Theme and locale are applied before the preference XML is inflated, so titles and
		// summaries use them.
		Util.setLocale(getBaseContext());
		contextMain = getApplicationContext();
		sp = PreferenceManager.getDefaultSharedPreferences(contextMain);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// When extras exist but lack the key, getLong returns 0, not the -1 default.
			profile_id = extras.getLong("profile_id");
		}
		
		// Either XML must define every key looked up below, because each findPreference result is
		// used without a null check.
		if (sp.getBoolean(getString(R.string.PKEY_USE_DIFF_MSG), false)){
			addPreferencesFromResource(R.xml.auto_sms_preferences_2);
		} else {
			addPreferencesFromResource(R.xml.auto_sms_preferences);
		}

		setContentView(R.layout.autosmspref_layout);

		pfRespondFor = (ListPreference) findPreference(getString(R.string.PKEY_RESPOND_FOR));
		pfRespondFor
				.setOnPreferenceChangeListener(pfRespondForOnPreferenceChangeListener);
		pfReplyList = (ListPreference) findPreference(getString(R.string.PKEY_REPLY_LIST));
		pfReplyList
				.setOnPreferenceChangeListener(pfReplyListOnPreferenceChangeListener);

		pfNoReplyList = (ListPreference) findPreference(getString(R.string.PKEY_NO_REPLY_LIST));
		pfNoReplyList
				.setOnPreferenceChangeListener(pfReplyListOnPreferenceChangeListener);

		// Both list preferences must be found first; entries must also be in place before onResume
		// runs updatePreference, which looks values up by index.
		setEntriesForReplyList();

		pfIncludeLoc = (CheckBoxPreference) findPreference(getString(R.string.PKEY_INCLUDE_LOCATION));
		pfIncludeLoc
				.setOnPreferenceChangeListener(pfIncludeLocOnPreferenceChangeListener);

		profileNamePref = (EditTextPreference) findPreference(getString(R.string.PKEY_PROFILE_NAME));
		profileNamePref
				.setOnPreferenceChangeListener(profileNamePrefOnPreferenceChangeListener);
		profileNamePref.setTitle(sp.getString(
				getString(R.string.PKEY_PROFILE_NAME), ""));

	}

	/**
	 * Reply list gets fixed entries 1..F-1, the no-reply list gets every fixed entry except index
	 * 1, both then get one row per group (label from column 1, value from _id in column 0), and
	 * the last slot holds the Add Group sentinel. Example: F=4 fixed entries and 2 groups give 6
	 * slots: fixed in 0-2, groups in 3-4, sentinel in 5.
	 */
	private void setEntriesForReplyList() {
		MyDatabase mDB = new MyDatabase(this);
		Cursor c = mDB.queryGroup(null, null, null);
		Util.AutoLog("Group counts" + c.getCount());

		String[] tmpentries = getResources().getStringArray(R.array.listForReply);
		String[] tmpentriesVal = getResources().getStringArray(
				R.array.listForReplyValues);
		int iFixed = tmpentries.length;

		// One slot per group plus F; skipping one fixed entry frees the slot used by the sentinel.
		int iSize = c.getCount() + iFixed;
		Util.AutoLog("iFixed :" + iFixed);
		Util.AutoLog("iSize " + iSize);

		String[] entries = new String[iSize];
		String[] entriesVal = new String[iSize];
		int i = 0;
		int j = 0;
		for (i = 1; i < iFixed; i++) {
			entries[j] = tmpentries[i];
			entriesVal[j] = tmpentriesVal[i];
			Util.AutoLog(entries[j] + entriesVal[j]);
			j++;
		}

		String[] entriesforNoReply = new String[iSize];
		String[] entriesValforNoReply = new String[iSize];
		j = 0;
		for (i = 0; i < iFixed; i++) {
			if (i != 1) {
				// Skip Reply Group in No Reply Group
				entriesforNoReply[j] = tmpentries[i];
				entriesValforNoReply[j] = tmpentriesVal[i];
				Util.AutoLog(entries[j] + entriesVal[j]);
				j++;
			}
		}

		try {
			if (c.moveToFirst()) {
				// Groups start right after the F-1 copied fixed entries.
				i = iFixed - 1;
				do {
					entries[i] = c.getString(1);
					entriesVal[i] = c.getString(0); // set the _id (index 0)
					entriesforNoReply[i] = c.getString(1);
					entriesValforNoReply[i] = c.getString(0); // set the _id
																// (index 0)
					i++;
				} while (c.moveToNext() && i < iSize - 1);
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
			if (mDB != null)
				mDB.close();
		}

		String addGroup = getString(R.string.TEXT_Add_Group) + "...";
		entries[iSize - 1] = addGroup;
		// This value is matched by the reply-list listener to open the group editor.
		entriesVal[iSize - 1] = "LIST_ENTRY_ADD_GROUP";

		entriesforNoReply[iSize - 1] = addGroup;
		entriesValforNoReply[iSize - 1] = "LIST_ENTRY_ADD_GROUP";

		pfReplyList.setEntries(entries);
		pfReplyList.setEntryValues(entriesVal);

		pfNoReplyList.setEntries(entriesforNoReply);
		pfNoReplyList.setEntryValues(entriesValforNoReply);

	}

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int TIME_DIALOG_ID = 1;

	/**
	 * Rebuilds summaries from stored values using defaults "30", "All" and "None". A stored value
	 * not among the current entries gives idx -1 and an empty summary; a Keyword choice shows the
	 * stored keyword.
	 */
	private void updatePreference() {
		int iRespondFor = Integer.parseInt(sp.getString(
				getString(R.string.PKEY_RESPOND_FOR), "30"));
		setSummaryTextForRespondFor(iRespondFor);

		Util.AutoLog(sp.getString(getString(R.string.PKEY_REPLY_LIST), "All"));
		int idx = pfReplyList.findIndexOfValue(sp.getString(
				getString(R.string.PKEY_REPLY_LIST), "All"));
		CharSequence[] csEntry = pfReplyList.getEntries();
		CharSequence[] csEntryVal = pfReplyList.getEntryValues();
		if (idx < 0) {
			pfReplyList.setSummary("");
		} else if (csEntryVal[idx].toString().equals("Keyword")) {
			pfReplyList.setSummary("Keyword : "
					+ sp.getString(getString(R.string.PKEY_MATCH_KEYWORD), "-"));
		} else
			pfReplyList.setSummary(csEntry[idx]);

		Util.AutoLog(sp.getString(getString(R.string.PKEY_NO_REPLY_LIST), "None"));
		idx = pfNoReplyList.findIndexOfValue(sp.getString(
				getString(R.string.PKEY_NO_REPLY_LIST), "None"));
		csEntry = pfNoReplyList.getEntries();
		csEntryVal = pfNoReplyList.getEntryValues();
		Util.AutoLog("NoReplyList Index" + idx);
		if (idx < 0) {
			pfNoReplyList.setSummary("");
		} else if (csEntryVal[idx].toString().equals("Keyword")) {
			pfNoReplyList
					.setSummary("Keyword : "
							+ sp.getString(
									getString(R.string.PKEY_NO_MATCH_KEYWORD),
									"-"));
		} else
			pfNoReplyList.setSummary(csEntry[idx]);

		Preference pfReplyText = findPreference(getString(R.string.PKEY_REPLY_MSG));
		String strText = sp.getString(getString(R.string.PKEY_REPLY_MSG), "");
		// An empty reply message shows the hint text instead.
		if (strText.equals(""))
			pfReplyText.setSummary(getString(R.string.PSUM_REPLY_MESSAGE));
		else
			pfReplyText.setSummary(strText);

	}

	/**
	 * Turns a respond-for code into its summary; 30 and any unknown code fall to the default.
	 */
	private void setSummaryTextForRespondFor(int iRespondFor) {
		String strSummaryText;
		StringBuilder buf = new StringBuilder();
		switch (iRespondFor) {
		case 0:
			strSummaryText = getString(R.string.TEXT_ALWAYS);
			break;
		case 60:
			strSummaryText = getString(R.string.TEXT_1_HOUR);
			break;
		case 120:
			strSummaryText = getString(R.string.TEXT_2_HOURS);
			break;
		case 480:
			// Stored as total minutes: 135 gives hour 2 and minute 15, shown as "2", the hour
			// word, "15", the minute word.
			int min = sp.getInt(getString(R.string.PKEY_SELECT_TIME), 0);
			int hour = min / 60;
			min = min % 60;
			buf.append(Integer.toString(hour));
			buf.append(Util.convertHourString(this, hour));
			buf.append(Integer.toString(min));
			buf.append(Util.convertMinString(this, min));
			strSummaryText = buf.toString();
			break;
		case 500:
			long lStart = sp.getLong(getString(R.string.PKEY_CALENDAR_START), 0);
			long lEnd = sp.getLong(getString(R.string.PKEY_CALENDAR_END), 0);
			Calendar calStart = Calendar.getInstance();
			// A stored 0 means unset, so the current time is shown instead.
			if (lStart > 0)
				calStart.setTimeInMillis(lStart);
			Calendar calEnd = Calendar.getInstance();
			if (lEnd > 0)
				calEnd.setTimeInMillis(lEnd);

			buf.append(getString(R.string.TEXT_START_TIME));
			buf.append(DateFormat.getMediumDateFormat(contextMain).format(
					calStart.getTime()));
			buf.append(" ");
			buf.append(DateFormat.getTimeFormat(contextMain).format(
					calStart.getTime()));
			buf.append(" \n");
			buf.append(getString(R.string.TEXT_END_TIME));
			buf.append(DateFormat.getMediumDateFormat(contextMain).format(
					calEnd.getTime()));
			buf.append(" ");
			buf.append(DateFormat.getTimeFormat(contextMain).format(
					calEnd.getTime()));

			strSummaryText = buf.toString();
			break;
		case 999:
			strSummaryText = getScheduleTimeSummary(contextMain);
			break;
		default:
			strSummaryText = getString(R.string.TEXT_30_MINUTES);
		}
		pfRespondFor.setSummary(strSummaryText);
	}

	// Input keyword for auto reply
	private String sEditText;

	/**
	 * On OK, writes the trimmed keyword and sets the reply list to "Keyword" directly in
	 * preferences, because the listener refused the change, then refreshes summaries. Cancel
	 * leaves both values untouched.
	 */
	private void showInputKeywordDialog(Context context) {
		View v = View.inflate(context, R.layout.edittext_pref_dialog_layout,
				null);
		TextView tvText = (TextView) v.findViewById(R.id.tvText);
		tvText.setText(R.string.TEXT_Keyword_Description);
		tvText.setVisibility(View.VISIBLE);
		EditText etText = (EditText) v.findViewById(R.id.etText);
		sEditText = sp.getString(getString(R.string.PKEY_MATCH_KEYWORD), "");
		etText.setInputType(InputType.TYPE_CLASS_TEXT);
		etText.setText(sEditText);
		etText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable txt) {
				sEditText = txt.toString();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setView(v);
		alb.setPositiveButton(R.string.TEXT_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						sp.edit()
								.putString(
										getString(R.string.PKEY_MATCH_KEYWORD),
										sEditText.trim()).commit();
						sp.edit()
								.putString(
										getString(R.string.PKEY_REPLY_LIST),
										"Keyword").commit();
						updatePreference();
					}
				});
		alb.setNegativeButton(R.string.TEXT_CANCEL, null);
		alb.setIcon(android.R.drawable.ic_menu_more);
		alb.setTitle(R.string.TEXT_Keyword);
		AlertDialog al = alb.create();
		al.show();

	}

	/**
	 * Same flow as showInputKeywordDialog, but for the no-match keyword and the no-reply list
	 * keys.
	 */
	private void showInputKeywordDialogForNoReply(Context context) {
		View v = View.inflate(context, R.layout.edittext_pref_dialog_layout,
				null);
		TextView tvText = (TextView) v.findViewById(R.id.tvText);
		tvText.setText(R.string.TEXT_Keyword_Description);
		tvText.setVisibility(View.VISIBLE);
		EditText etText = (EditText) v.findViewById(R.id.etText);
		sEditText = sp.getString(getString(R.string.PKEY_NO_MATCH_KEYWORD), "");
		etText.setInputType(InputType.TYPE_CLASS_TEXT);
		etText.setText(sEditText);
		etText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable txt) {
				sEditText = txt.toString();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setView(v);
		alb.setPositiveButton(R.string.TEXT_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						sp.edit()
								.putString(
										getString(R.string.PKEY_NO_MATCH_KEYWORD),
										sEditText.trim()).commit();
						sp.edit()
								.putString(
										getString(R.string.PKEY_NO_REPLY_LIST),
										"Keyword").commit();
						updatePreference();
					}
				});
		alb.setNegativeButton(R.string.TEXT_CANCEL, null);
		alb.setIcon(android.R.drawable.ic_menu_more);
		alb.setTitle(R.string.TEXT_Keyword);
		AlertDialog al = alb.create();
		al.show();

	}

	private void showInfoMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.TEXT_INCLUDE_LOCATION_INFO);
		builder.setPositiveButton(R.string.TEXT_OK, null);
		builder.setTitle(getString(R.string.TEXT_WARNING));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog al = builder.create();
		al.show();

	}

	/**
	 * Static so that other code can build the schedule summary from any context; it reads only
	 * shared preferences and needs no activity state.
	 */
	public static String getScheduleTimeSummary(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		Calendar calendar = Calendar.getInstance();
		String strStartTime, strEndTime, strKey, strRepeat;
		int iRepeat;

		strKey = context.getString(R.string.PKEY_START_TIME);
		calendar = Util.getCalendarfromKey(context, calendar, strKey, true);
		strStartTime = DateFormat.getTimeFormat(context).format(
				calendar.getTime());

		strKey = context.getString(R.string.PKEY_END_TIME);
		// The start string is already formatted, so the calendar can be reused for the end time.
		calendar = Util.getCalendarfromKey(context, calendar, strKey, true);
		strEndTime = DateFormat.getTimeFormat(context).format(
				calendar.getTime());

		strKey = context.getString(R.string.PKEY_REPEAT);
		iRepeat = sp.getInt(strKey, 0);
		strRepeat = Util.getRepeatDays(context, iRepeat);

		return context.getString(R.string.TEXT_START_TIME)
				+ strStartTime + " "
				+ context.getString(R.string.TEXT_END_TIME) + strEndTime + " "
				+ context.getString(R.string.TEXT_REPEAT) + strRepeat;
	}

	@Override
	public void onPause() {
		saveSetupPref();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		saveSetupPref();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		updatePreference();
		bSaved = false;
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Saves before super handles the key and the activity closes.
				saveSetupPref();
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	private void saveSetupPref() {

		// -1 means no profile was passed, so nothing is saved.
		if (profile_id != -1 && !bSaved) {
			Util.saveProfile(contextMain, profile_id, 1);
			Util.AutoLog("AutoSMsPref:OnDestroy" + profile_id);
			bSaved = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Stays -1 unless an extra sets it in onCreate.
	 */
	private long profile_id = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// 24-hour picker seeded with the current hourSelected and minSelected.
			dialog = new TimePickerDialog(this, mTimeSetListener,
					hourSelected, minSelected, true);
			dialog.setTitle(R.string.TEXT_SELECT_TIME);
			break;
		}
		return dialog;
	}

	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			hourSelected = hourOfDay;
			minSelected = minute;
			updateTimeDisplay();
		}
	};

	/**
	 * Update the selected time in the summary and store it
	 */
	private void updateTimeDisplay() {
		// The picked time is stored as total minutes, e.g. 2:15 becomes 135, which the 480 case in
		// setSummaryTextForRespondFor splits back into hours and minutes.
		int hour = hourSelected;
		String hS = Util.convertHourString(contextMain, hourSelected);
		int min = minSelected;
		String mS = Util.convertMinString(contextMain, minSelected);

		pfRespondFor.setSummary(hour + hS + min + mS);
		// saved to preferences
		sp.edit()
				.putInt(getString(R.string.PKEY_SELECT_TIME),
						hourSelected * 60 + minSelected).commit();
	}

}
