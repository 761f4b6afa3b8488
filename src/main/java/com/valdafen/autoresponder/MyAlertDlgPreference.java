/*
 * A DialogPreference whose behaviour is chosen by a custom "dlgStyle" layout attribute. It can be
 * a seven-day picker stored as a bitmask, a contact checklist kept in a MyDatabase table, a time
 * value stored as milliseconds, or a text editor that stores a string. The constructor reads the
 * stored value and sets the first summary. onPrepareDialogBuilder fills the dialog for the chosen
 * style, and onDialogClosed writes the result and refreshes the summary. For the contact list, the
 * database handle and cursor are opened on demand and closed after use, so every path re-checks
 * hDB for null before using it.
 */
package com.valdafen.autoresponder;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;

public class MyAlertDlgPreference extends DialogPreference {
	final String attrNameSpace = "http://schemas.android.com/apk/res/com.valdafen.autoresponder";
	final String androidNameSpace = "http://schemas.android.com/apk/res/android";

	/**
	 * Style codes compared against the dlgStyle attribute; a preference with no such attribute
	 * gets 0, matches none of them and behaves as a plain DialogPreference.
	 */
	final int HISTORY_DLG = 1;
	final int VERSION_INFO_DLG = 2;
	final int MULTIPLE_CHOICE_DLG = 3;
	final int TIME_PICKER_DLG = 4;
	final int DAY_SELECT_DLG = 5;
	final int EDIT_TEXT_WITH_MSG_DLG = 6;

	final boolean bHistoryDlg = false;
	final boolean bVersionInfoDlg = false;
	Resources r;
	private MyDatabase hDB = null;
	private Cursor myCursor = null;
	int myCustDlgStyle = 0;
	Context _contextMain;
	SharedPreferences sp;
	String strKey;
	int iTotalCnt;

	boolean bInitFlag = false;

	int iHour = 0, iMin = 0;
	CharSequence[] days;
	/**
	 * One flag per day, Sunday at index 0; the dialog's checkbox listener writes it and
	 * onDialogClosed reads it back to build the bitmask.
	 */
	boolean[] bSelected = { false, false, false, false, false, false, false };
	ArrayList<String> strIDArrayList;
	private String sEditTextVal = "";

	public MyAlertDlgPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		_contextMain = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		r = context.getResources();
		// The value comes from the app's own attribute namespace; the key is read from the android
		// namespace so the constructor can read shared preferences directly before the preference
		// is attached.
		myCustDlgStyle = attrs.getAttributeIntValue(attrNameSpace,
				"dlgStyle", 0);
		strKey = attrs.getAttributeValue(androidNameSpace, "key");

		if (myCustDlgStyle == MULTIPLE_CHOICE_DLG) {
			String str = sp.getString(r.getString(R.string.PKEY_REPLY_LIST),
					"");
			// The stored reply-list choice picks the static table name; being static, it is shared
			// by every instance, and any other value leaves the previous name in place.
			if (str.equals("White List"))
				MyDatabase.MYLIST_TABLE_NAME = "mylist";
			else if (str.equals("Black List"))
				MyDatabase.MYLIST_TABLE_NAME = "blacklist";

			hDB = new MyDatabase(context);
			int tot = hDB.getSelectedCount();
			// The handle is closed as soon as the count is read, and databaseClose nulls it, so
			// later methods reopen it through their null checks.
			databaseClose();
			setSummary(convertContactSelectedText(tot));
		}
		if (myCustDlgStyle == TIME_PICKER_DLG) {

			Calendar calendar = Calendar.getInstance();
			long lVal = sp.getLong(strKey, 0);
			Util.getCalendarfromKey(_contextMain, calendar, strKey, true);
			iHour = calendar.get(Calendar.HOUR_OF_DAY);
			iMin = calendar.get(Calendar.MINUTE);
			// A stored value of 0 means nothing has been saved yet, so the calendar's time is
			// written once to seed the key.
			if (lVal == 0) {
				sp.edit().putLong(strKey, calendar.getTimeInMillis()).commit();
			}
			setSummary(android.text.format.DateFormat
					.getTimeFormat(context).format(calendar.getTime()));
		}
		if (myCustDlgStyle == DAY_SELECT_DLG) {
			days = new CharSequence[] {
					context.getString(R.string.TEXT_SUNDAY),
					context.getString(R.string.TEXT_MONDAY),
					context.getString(R.string.TEXT_TUEDAY),
					context.getString(R.string.TEXT_WEDNESDAY),
					context.getString(R.string.TEXT_THURSDAY),
					context.getString(R.string.TEXT_FRIDAY),
					context.getString(R.string.TEXT_SATURDAY) };
			// bit i of the stored value marks day i (Sunday first) as selected
			int selectedDays = sp.getInt(strKey, 0x00);

			StringBuilder sb = new StringBuilder();
			// 127 is bits 0 to 6 all set, so every day is selected and the summary says "every
			// day" rather than listing seven names.
			if (selectedDays == 127) {
				setSummary(R.string.TEXT_EVERYDAY);
				for (int i = 0; i < 7; i++) {
					bSelected[i] = true;
				}
			} else {
				for (int i = 0; i < 7; i++) {
					// For example a stored 5 has bits 0 and 2 set, so the short names for Sunday
					// and Tuesday are appended and those two flags are set.
					if ((selectedDays & (int) (Math.pow(2, i))) != 0) {
						sb.append(context.getString(Util.dayShort[i]))
								.append(", ");
						bSelected[i] = true;
					}
				}
				// Drops the trailing ", " left by the loop; if no day matched, the builder is
				// empty and the summary shows "never".
				if (sb.length() > 1) {
					sb.delete(sb.length() - 2, sb.length());
					setSummary(sb.toString());
				} else {
					setSummary(R.string.TEXT_NEVER);
				}
			}
		}
		// Marks construction done so that the next onDependencyChanged call sets the title from
		// the stored reply list instead of from its argument.
		bInitFlag = true;
	}

	public MyAlertDlgPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.DialogPreference#onClick()
	 */
	@Override
	protected void onClick() {
		// For the time style a click opens no dialog here; every other style uses the standard
		// dialog.
		switch (myCustDlgStyle) {
		case TIME_PICKER_DLG:
			break;
		default:
			super.onClick();
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onPrepareDialogBuilder(android.app
	 * .AlertDialog.Builder)
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		switch (myCustDlgStyle) {
		case DAY_SELECT_DLG:
			// The flags are rebuilt from the persisted mask on every open, so ticks from a dialog
			// that was cancelled do not carry over.
			int selectedDays = getPersistedInt(0);
			for (int i = 0; i < 7; i++) {
				bSelected[i] = false;
				if ((selectedDays & (int) (Math.pow(2, i))) != 0) {
					bSelected[i] = true;
				}
			}
			builder.setMultiChoiceItems(days, bSelected,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dlg, int pos,
								boolean isChecked) {
							bSelected[pos] = isChecked;
						}
					});
			break;
		case MULTIPLE_CHOICE_DLG:

			// The table is brought in line with the phone's contacts before it is queried, so the
			// checklist lists current contacts.
			updateWhiteBlackListTable(_contextMain);

			if (hDB == null)
				hDB = new MyDatabase(_contextMain);
			// Any cursor left from a previous opening is closed before a new one replaces it.
			if (myCursor != null) {
				myCursor.close();
				myCursor = null;
			}
			myCursor = hDB.queryAllMyList(null, null, null, null);
			// Each row's checkbox state is taken from the is_selected column and its label from
			// the name column.
			builder.setMultiChoiceItems(myCursor, "is_selected",
					"name",
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int pos,
								boolean isChecked) {
							if (hDB == null)
								hDB = new MyDatabase(_contextMain);
							if (myCursor == null)
								myCursor = hDB.queryAllMyList(null, null, null,
										null);
							int col_idx_ID = myCursor
									.getColumnIndex(BaseColumns._ID);
							// moveToFirst followed by move(pos) leaves the cursor on row pos, the
							// row that was tapped.
							myCursor.moveToFirst();
							myCursor.move(pos);
							if (isChecked) {
								hDB.updateMyList(myCursor.getLong(col_idx_ID),
										1);
							} else {
								hDB.updateMyList(myCursor.getLong(col_idx_ID),
										0);
							}
							// Requery reloads the flag just written, so the checklist's checked
							// state matches the table.
							myCursor.requery();
						}
					});

			builder.setNegativeButton("", null);

			builder.setTitle(getTitle());
			break;
		case EDIT_TEXT_WITH_MSG_DLG:
			View v = View.inflate(_contextMain, R.layout.edittext_pref_dialog_layout, null);
			builder.setView(v);
			EditText etIgnorePattern = (EditText)v.findViewById(R.id.etText);
			// The shown value is what OK stores until the text is edited.
			sEditTextVal = getPersistedString("");
			etIgnorePattern.setText(sEditTextVal);
			etIgnorePattern.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable txt) {
					sEditTextVal = txt.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {};
			});
			break;
		default:
			break;
		}
	}

	/**
	 * update white_list and backlist table by query contacts at sqlite
	 */

	private void updateWhiteBlackListTable(Context context) {
		ContentResolver cr = getContext().getContentResolver();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Data._ID,
				ContactsContract.Data.DISPLAY_NAME, };

		// Only contacts that have a non-empty display name and at least one phone number are
		// loaded.
		String selection = "(("
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ " NOTNULL) AND ("
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ "=1) AND ("
				+ ContactsContract.Contacts.DISPLAY_NAME
				+ " != '' ))";

		String[] selectionArgs = null;
		// Both cursors are sorted by ID, so a row-by-row comparison can detect any difference in
		// the contact set.
		String sortOrder = ContactsContract.Data._ID;

		Cursor cPhoneContacts = cr.query(uri, projection, selection,
				selectionArgs,
				sortOrder);

		if (hDB == null)
			hDB = new MyDatabase(context);
		Cursor cMyList = hDB.queryAllMyList(null, null, null,
				"_id");

		boolean bResultOK = true;
		// If both cursors have the same, non-zero count and the same first column in every row, the
		// table is already current and is left untouched.
		if (cMyList.getCount() > 0 && cMyList.getCount() == cPhoneContacts.getCount()) {
			cMyList.moveToFirst();
			cPhoneContacts.moveToFirst();
			do {
				if (cMyList.getLong(0) != cPhoneContacts.getLong(0)) {
					bResultOK = false;
					break;
				} else if (!cMyList.moveToNext() || !cPhoneContacts.moveToNext())
					break;
			} while (true);

			if (bResultOK) {
				cMyList.close();
				cPhoneContacts.close();
				return;
			}
		}
		if (cMyList != null)
			cMyList.close();

		// IDs of the rows currently marked selected are saved before the rebuild so their marks
		// can be restored afterwards.
		long[] contactsId = new long[1];
		cMyList = hDB.querySelectedContactsFromMyList();
		final int iSelectedCount = cMyList.getCount();

		if (iSelectedCount > 0) {
			cMyList.moveToFirst();
			contactsId = new long[iSelectedCount];
			final int colIdx = cMyList.getColumnIndex("_id");
			for (int i = 0; i < iSelectedCount; i++) {
				contactsId[i] = cMyList.getLong(colIdx);
				cMyList.moveToNext();
			}
		}
		if (cMyList != null)
			cMyList.close(); // saved all selected contacts for re-stored later
									// steps

		if (cPhoneContacts.getCount() != 0) {
			int nameIdx = cPhoneContacts
					.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
			int idIdx = cPhoneContacts.getColumnIndexOrThrow(BaseColumns._ID);

			if (cPhoneContacts.moveToFirst()) {
				// The table is cleared only once the contacts cursor has a first row, then every
				// contact is re-inserted as unselected.
				hDB.deleteAllMyList();
				do {
					// A row whose read or insert throws is skipped, and the loop continues with
					// the next contact.
					try {
						long _ID = cPhoneContacts.getLong(idIdx);
						String sName = cPhoneContacts.getString(nameIdx)
								.toString();
						hDB.insertMyList(_ID, sName, 0);
					} catch (Exception e) {
					}

				} while (cPhoneContacts.moveToNext());

				// Re-marks the saved IDs as selected after all contacts have been re-inserted.
				for (int i = 0; i < iSelectedCount; i++) {
					hDB.updateMyList(contactsId[i], 1);
				}

			}
		} else {
			// With no matching contacts on the phone, the table is emptied.
			hDB.deleteAllMyList();
		}
		cPhoneContacts.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.DialogPreference#onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		switch (myCustDlgStyle) {
		case TIME_PICKER_DLG:
			if (positiveResult) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, iHour);
				calendar.set(Calendar.MINUTE, iMin);
				// Only the hour and minute come from the fields, which are set in the constructor;
				// the date is the current day.
				persistLong(calendar.getTimeInMillis());
				setSummary(android.text.format.DateFormat
						.getTimeFormat(getContext()).format(calendar.getTime()));
				callChangeListener(calendar);
			}
			break;
		case MULTIPLE_CHOICE_DLG:
			if (hDB == null)
				hDB = new MyDatabase(_contextMain);
			int total;
			// Checkbox taps have already been written to the table, so the count is refreshed
			// whether the dialog closed with OK or not.
			total = hDB.getSelectedCount();
			setSummary(convertContactSelectedText(total));
			notifyChanged();

			if (myCursor != null) {
				myCursor.close();
				myCursor = null;
			}
			databaseClose();

			break;
		case DAY_SELECT_DLG:
			if (positiveResult == true) {
				int selectedDays = 0x00;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 7; i++) {
					if (bSelected[i]) {
						// Ticked days are packed into bits, for example Monday and Friday give 2 |
						// 32 = 34.
						selectedDays |= (int) Math.pow(2, i);
						sb.append(r.getString(Util.dayShort[i]));
						sb.append(", ");
					}
				}
				persistInt(selectedDays);

				if (sb.length() > 1)
					sb.delete(sb.length() - 2, sb.length());
				if (selectedDays == 127)
					setSummary(R.string.TEXT_EVERYDAY);
				else if (selectedDays == 0)
					setSummary(R.string.TEXT_NEVER);
				else
					setSummary(sb.toString());

				// The new summary text is also copied under the schedule-time summary key.
				sp.edit().putString(r.getString(R.string.PSUM_SCHEDULE_TIME),
						getSummary().toString()).commit();
				notifyChanged();
			}
			break;
		case EDIT_TEXT_WITH_MSG_DLG:
			if(positiveResult) {			
				// Holds the persisted text unless the user edited it, so OK without an edit stores
				// the same value again.
				persistString(sEditTextVal);
				callChangeListener(sEditTextVal);
			}
			break;
		case HISTORY_DLG:
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.DialogPreference#onRestoreInstanceState(android.os.Parcelable
	 * )
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		switch (myCustDlgStyle) {
		case MULTIPLE_CHOICE_DLG:
			break;
		}
	}

	private String convertContactSelectedText(int tot) {
		String retStr = Integer.toString(tot) + " ";
		// Counts of 0 or 1 use the singular string; for example 3 yields "3 " followed by the
		// plural string.
		return retStr + ((tot < 2) ? r
				.getString(R.string.TEXT_CONTACT_SELECTED) : r
				.getString(R.string.TEXT_CONTACTS_SELECTED));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.Preference#onDependencyChanged(android.preference
	 * .Preference, boolean)
	 */
	@Override
	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {

		switch (myCustDlgStyle) {
		case MULTIPLE_CHOICE_DLG:
			if (hDB == null)
				hDB = new MyDatabase(_contextMain);

			// The first call after construction takes title, enabled state and summary from the
			// stored reply list; for any value other than white or black list, the preference is
			// disabled.
			if (bInitFlag) {
				bInitFlag = false;

				String str = sp.getString(
						r.getString(R.string.PKEY_REPLY_LIST), "");
				if (str.equals("White List")) {
					this.setTitle(R.string.PTIT_WHITE_LIST);
					MyDatabase.MYLIST_TABLE_NAME = "mylist";
					int total = hDB.getSelectedCount();
					this.setEnabled(true);
					setSummary(convertContactSelectedText(total));
				} else if (str.equals("Black List")) {
					this.setTitle(R.string.PTIT_BLACK_LIST);
					MyDatabase.MYLIST_TABLE_NAME = "blacklist";
					int total = hDB.getSelectedCount();
					this.setEnabled(true);
					setSummary(convertContactSelectedText(total));
				} else {
					this.setTitle(R.string.PTIT_WHITE_BLACK_LIST);
					this.setEnabled(false);
					setSummary(r.getString(R.string.TEXT_DISABLED));
				}

			} else {
				int total = hDB.getSelectedCount();
				// Later calls follow the argument: when it is true the preference is enabled and
				// titled from the current table name, and when it is false it is disabled and
				// shows the disabled text.
				if (disableDependent == false) {
					this.setTitle(R.string.PTIT_WHITE_BLACK_LIST);
					setSummary(r.getString(R.string.TEXT_DISABLED));
				} else {
					if (MyDatabase.MYLIST_TABLE_NAME.equals("mylist"))
						this.setTitle(R.string.PTIT_WHITE_LIST);
					else
						this.setTitle(R.string.PTIT_BLACK_LIST);
					setSummary(convertContactSelectedText(total));
				}
				this.setEnabled(disableDependent);
			}
			notifyChanged();
			databaseClose();
			break;
		case EDIT_TEXT_WITH_MSG_DLG:
			// The text style is enabled only while disableDependent is false.
			setEnabled(disableDependent ? false : true);
			break;
		}
	}

	/**
	 * Nulling the handle after closing it makes the other methods' null checks open a fresh one.
	 */
	private void databaseClose() {
		if (hDB != null) {
			hDB.close();
			hDB = null;
		}
	}
}
