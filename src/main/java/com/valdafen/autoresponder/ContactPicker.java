/*
 * Shows phone numbers from the contacts provider in a checkable list, with a search box that
 * filters by name prefix and a spinner that can limit the list to mobile numbers. Two loaders
 * share the same query builder. One feeds the list and restarts on every search or spinner change.
 * The other runs when Done is pressed, writes each checked row into the MyDatabase group given by
 * EXTRA_GROUP_ID, and then closes the activity. Check states live in a SparseBooleanArray keyed by
 * the Data._ID row, so they survive row recycling and re-filtering.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

public class ContactPicker extends FragmentActivity implements
View.OnClickListener, AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mListView;
	private Activity mActivity;
	private Button btDone;
	private Spinner spnShowMobileOnly;
	private EditText search;

	/**
	 * Keyed by the Data._ID of a row. Unchecking stores false instead of removing the entry.
	 */
	private SparseBooleanArray selectionArray = new SparseBooleanArray();
	private SparseArray<String> nameArray = new SparseArray<String>();
	private SparseArray<String> numberArray = new SparseArray<String>();

	private final int ADAPTER_CURSOR_LOADER_ID = 0;
	private final int SELECTION_CURSOR_LOADER_ID = 1;

	public final static String EXTRA_GROUP_ID = "group_id";
	/**
	 * Stays -1 when no extras arrive. Bundle.getLong gives 0 if extras exist but lack the key.
	 */
	private long groupId = -1;

	private ContactPickerAdapter adapter;
	private MyDatabase mDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		setContentView(R.layout.multi_contacts_picker_layout);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			groupId = extras.getLong(EXTRA_GROUP_ID);
		}

		mActivity = this;
		mDB = new MyDatabase(this);

		btDone = (android.widget.Button) findViewById(R.id.btDone);
		btDone.setOnClickListener(this);
		spnShowMobileOnly = (android.widget.Spinner) findViewById(R.id.spnShowMobileOnly);
		spnShowMobileOnly.setOnItemSelectedListener(this);

		// The adapter starts with no cursor; onLoadFinished supplies one once the first load is
		// done.
		adapter = new ContactPickerAdapter(this, null, false);
		mListView = (android.widget.ListView) findViewById(R.id.listView);
		mListView.setAdapter(adapter);

		// prepare search text.
		search = (EditText) findViewById(R.id.search);
		// Each edit restarts the list loader, and onCreateLoader reads the search text again at
		// that point.
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				((FragmentActivity) mActivity).getSupportLoaderManager().restartLoader(
						ADAPTER_CURSOR_LOADER_ID, null, (LoaderManager.LoaderCallbacks<Cursor>) mActivity);

			}
		});

		getSupportLoaderManager().initLoader(
				ADAPTER_CURSOR_LOADER_ID, null, this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("ContactPicker", "On pause");
	}

	@Override
	protected void onResume() {
		Log.v("ContactPicker", "ONResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDB != null)
			mDB.close();
	}

	/**
	 * The projection order fixes the column indices used elsewhere: 0 id, 1 name, 2 number, 3
	 * type, 4 raw contact id, 5 contact id. With a null selection or sort order, it falls back to
	 * phone rows only, sorted by display name.
	 */
	public Loader<Cursor> getPhoneContacts(String selection,
			String[] selectionArgs, String sortOrder) {
		Uri uri = Data.CONTENT_URI;
		if (selection == null) {
			selection = Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE
					+ "'";
		}
		String[] projection = new String[] { Data._ID, Phone.DISPLAY_NAME,
				Phone.NUMBER, Phone.TYPE, Data.RAW_CONTACT_ID,
				Data.CONTACT_ID };

		if (sortOrder == null) {
			sortOrder = Phone.DISPLAY_NAME;
		}

		return new CursorLoader(mActivity, uri, projection, selection,
				selectionArgs, sortOrder);
	}

	/**
	 * For example, TYPE_MOBILE gives "Mobile ". The trailing space separates the label from the
	 * number in bindView.
	 */
	private String getPhoneNumberType(final int type) {
		String retVal;
		switch (type) {
		case Phone.TYPE_HOME:
			retVal = "Home";
			break;
		case Phone.TYPE_MOBILE:
			retVal = "Mobile";
			break;
		case Phone.TYPE_WORK:
			retVal = "Work";
			break;
		default:
			retVal = "Other";
		}

		return retVal + " ";
	}

	private class ContactPickerAdapter extends CursorAdapter {

		public ContactPickerAdapter(final Context context, final Cursor c,
				final boolean autoRequery) {
			super(context, c, autoRequery);
		}

		private View.OnClickListener checkboxOnClick = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The tag is the row id set in bindView, so the click updates the right entry even
				// after the view is reused.
				selectionArray.put((Integer) v.getTag(), ((CheckBox) v)
						.isChecked());
			}
		};

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			TextView tv1 = (TextView) view.findViewById(R.id.text1);
			TextView tv2 = (TextView) view.findViewById(R.id.text2);
			CheckBox cb1 = (CheckBox) view.findViewById(R.id.checkbox1);

			int rowId = cursor.getInt(0);
			String name = cursor.getString(1);
			String number = cursor.getString(2);
			int numberType = cursor.getInt(3);

			tv1.setText(name);
			tv2.setText(getPhoneNumberType(numberType) + number);
			// Views are recycled, so the check state is restored from selectionArray instead of
			// kept in the view.
			cb1.setChecked(selectionArray.get(rowId, false));
			cb1.setOnClickListener(checkboxOnClick);
			cb1.setTag(rowId);

			// Store names and phone numbers,
			// get rid of , in names.
			name = name.replace(',', '.');
			nameArray.put(rowId, name);
			numberArray.put(rowId, number);
		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup viewgp) {
			return LayoutInflater.from(context).inflate(
					R.layout.contact_pickerl_item_layout, null);
		}
	}

	@Override
	public void onClick(View v) {
		// Any touched checkbox makes the array non-empty, even if it is now unchecked. With no
		// touches, Done does nothing.
		if (v == btDone) {
			if (selectionArray.size() > 0) {
				((FragmentActivity) mActivity).getSupportLoaderManager().initLoader(
						SELECTION_CURSOR_LOADER_ID, null,
						(LoaderManager.LoaderCallbacks<Cursor>) mActivity);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		((FragmentActivity) mActivity).getSupportLoaderManager().restartLoader(
				ADAPTER_CURSOR_LOADER_ID, null,
				(LoaderManager.LoaderCallbacks<Cursor>) mActivity);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * For the constraint "jo", the selection is UPPER(display_name) GLOB ? plus the MIME filter,
	 * with the argument "JO*", which gives a case-insensitive prefix match. Spinner position 1
	 * adds the mobile-only type filter. With a null constraint only the MIME filter (and mobile
	 * filter) is used.
	 */
	public Loader<Cursor> runContactQuery(CharSequence constraint) {
		String[] selectionArgs = null;
		StringBuilder selection = null;
		String mimeType = Phone.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE
				+ "'";

		if (spnShowMobileOnly.getSelectedItemPosition() == 1) {
			mimeType += " AND " + Phone.TYPE + " = "
					+ Phone.TYPE_MOBILE;
		}

		if (constraint != null) {
			selection = new StringBuilder();
			// Case-insensitive prefix match on the display name.
			selection.append("UPPER(").append(Phone.DISPLAY_NAME)
					.append(") GLOB ?");
			selection.append(" AND ").append(mimeType);
			selectionArgs = new String[] { constraint.toString()
					.toUpperCase() + "*" };
		}

		if (selection != null) {
			mimeType = selection.toString();
		}
		return getPhoneContacts(mimeType, selectionArgs, null);
	}

	/**
	 * The list loader applies the current search text, and an empty box means no name filter. The
	 * selection loader ignores the search but keeps the spinner filter, so rows hidden by
	 * mobile-only at Done time are not saved.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> retLoader = null;
		switch (id) {
		case ADAPTER_CURSOR_LOADER_ID:
			String constraint = search.getText().toString();
			if (TextUtils.isEmpty(constraint))
				constraint = null;

			retLoader = runContactQuery(constraint);
			break;
		case SELECTION_CURSOR_LOADER_ID:
			retLoader = runContactQuery(null);
			break;
		}

		return retLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		switch (loader.getId()) {
		case ADAPTER_CURSOR_LOADER_ID:
			// swapCursor returns the previous cursor instead of closing it, so it is closed here.
			Cursor oldCursor = adapter.swapCursor(newCursor);
			if (oldCursor != null) {
				oldCursor.close();
			}
			break;

		case SELECTION_CURSOR_LOADER_ID:
			// Walks every row of the unfiltered query and saves only the ids checked in
			// selectionArray. Names get commas turned into dots, and numbers are stripped of
			// separators.
			if (newCursor.getCount() > 0) {
			
				newCursor.moveToFirst();
				do {
					int id = newCursor.getInt(0);
					if (selectionArray.get(id, false)) {
						// Store names and phone numbers,
						// get rid of , in names.
						String number = PhoneNumberUtils.stripSeparators(newCursor.getString(2));
						mDB.insertGroupDetail(groupId, 
								newCursor.getString(1).replace(',', '.'), 
								number, 
								newCursor.getInt(3), 
								newCursor.getLong(4), 
								newCursor.getLong(5));
					}
				} while (newCursor.moveToNext());
				
			}
			if (newCursor != null) {
				newCursor.close();
			}
			if (mDB != null) {
				mDB.close();				
			}

			// Ends the picker after saving, so the selection loader runs once per activity.
			finish();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

}
