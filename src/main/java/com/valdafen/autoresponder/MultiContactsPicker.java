/*
 * Lets the user tick phone numbers from the device contacts and returns them as a sorted list of
 * "name <number>" strings. A single loader id drives the list: typing in the search box or
 * changing the spinner restarts it, onCreateLoader builds a Data-table query from the current text
 * and spinner choice, and onLoadFinished swaps the new cursor into the adapter. The adapter
 * records each bound row's name and number and keeps tick states in sparse arrays keyed by row id,
 * so ticks survive view recycling and re-filtering. Pressing Done sends the ticked entries back,
 * or leaves the result cancelled when none are ticked.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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

import java.util.ArrayList;
import java.util.Collections;

public class MultiContactsPicker extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Intent extra key for the ArrayList<String> result.
	 */
	public static final String EXTRA_NAMES = "Names";

	private final int ADAPTER_CURSOR_LOADER_ID = 0;
	private Button btDone;
	private Spinner spnShowMobileOnly;
	private ListView mListView;
	private EditText search;
	private ContactPickerAdapter adapter;
	/**
	 * Tick state per Data row id; unticked rows stay in the array with the value false.
	 */
	private SparseBooleanArray selectionArray = new SparseBooleanArray();
	/**
	 * Filled only as rows are bound, which covers every row that can be ticked.
	 */
	private SparseArray<String> nameArray = new SparseArray<String>();
	private SparseArray<String> numberArray = new SparseArray<String>();
	private	Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_contacts_picker_layout);
       mActivity = this;
        
        btDone = (Button) findViewById(R.id.btDone);
        btDone.setOnClickListener(this);
        spnShowMobileOnly = (Spinner) findViewById(R.id.spnShowMobileOnly);
        spnShowMobileOnly.setOnItemSelectedListener(this);
        adapter  = new ContactPickerAdapter(this, null, false);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(adapter);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {

			// Restarting reruns onCreateLoader, which reads the current search text; the cast
			// holds because this activity implements the loader callbacks.
			public void afterTextChanged(Editable arg0) {
				((FragmentActivity) mActivity).getSupportLoaderManager().restartLoader(ADAPTER_CURSOR_LOADER_ID, null, (LoaderManager.LoaderCallbacks<Cursor>) mActivity);
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
        });
        
        // Default result, so Back, or Done with nothing ticked, reports a cancel.
        setResult(RESULT_CANCELED);
    }
   
    public Loader<Cursor> getPhoneContacts(String selection, String[] selectionArgs, String sortOrder) {
    	Uri uri = ContactsContract.Data.CONTENT_URI;
    	// A null selection falls back to all phone-number rows.
    	String where = selection == null ? "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" : selection;
        final String[] COLUMNS = { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.CONTACT_ID };
        // Sorts by display name unless an order is given.
        String order = sortOrder == null ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME : sortOrder;
        return new CursorLoader(mActivity, uri, COLUMNS, where, selectionArgs, order);
    }
    private String getPhoneNumberType(int type) {
    	String retVal;
    	
    		// Maps types 1, 2 and 3 to labels; any other value becomes "Other".
    		switch(type) {
    			case 1: {
    				retVal = "Home";
    				break;
    			}
	   			case 2: {
					// MOBILE
    				retVal = "Mobile";
					break;
	   			}
	   			case 3: {
					// WORK
    				retVal = "Work";
					break;
	   			}
	   			default: {
	   				retVal = "Other";
	   				break;
	   			}
    		}
	   		// The trailing space lets bindView append the number directly, e.g. type 2 and "555"
	   		// give "Mobile 555".
	   		retVal += " ";
	   		
    	return retVal;
    }
    public Loader<Cursor> runContactQuery(CharSequence constraint){
    	StringBuilder selection = null;
    	String[] args = null;
    	
    	String defaultSelection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    	// Spinner position 1 limits rows to mobile numbers; data2 is the column behind Phone.TYPE.
    	if (spnShowMobileOnly.getSelectedItemPosition() == 1)
    		defaultSelection += " AND data2 = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    		
		// Null when the search box is empty, which leaves only the phone-type filter.
		if (constraint != null) {
			selection = new StringBuilder();
			selection.append("UPPER(");
			selection.append(ContactsContract.Contacts.DISPLAY_NAME);
			selection.append(") GLOB ?");
			selection.append(" AND ");
			selection.append(defaultSelection);
			// Bound as an argument, so "an" becomes "AN*" and UPPER(name) GLOB matches names
			// starting with "an" in any case.
			args = new String[] { constraint.toString().toUpperCase() + "*" }; // this controls the pattern matching

		}
		String sSelection = selection == null ? defaultSelection : selection.toString();
		return getPhoneContacts( sSelection, args, null);
    
    }
    
	public void onClick(View v) {
		if (v == btDone) {
			ArrayList<String> selectedNames = new ArrayList<String>();
			// Only entries whose value is true are returned.
			for (int i = 0; i < selectionArray.size(); i++) {
				if (selectionArray.valueAt(i)){
					int rowId = selectionArray.keyAt(i);
					selectedNames.add(nameArray.get(rowId) + " <" + numberArray.get(rowId) + ">");
				}
			}
			// Sorts on the whole string, so by name and then by number.
			Collections.sort(selectedNames);
			// With nothing ticked the RESULT_CANCELED set in onCreate stands.
			if (selectedNames.size() > 0) {
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRA_NAMES,  selectedNames);
				setResult(RESULT_OK, data);
				Log.v("selectedNames",selectedNames.get(0));
			}
			
			finish();
		}
		
	}
	private class ContactPickerAdapter extends CursorAdapter {
		
		private  View.OnClickListener checkboxOnClick = new View.OnClickListener() {
			public void onClick(View v) {
				selectionArray.put((Integer) v.getTag(), ((CheckBox) v).isChecked());
			}
		};
		public ContactPickerAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv1 = (TextView) view.findViewById(R.id.text1);
			TextView tv2 = (TextView) view.findViewById(R.id.text2);
			CheckBox cb1 = (CheckBox) view.findViewById(R.id.checkbox1);
			
			// The _ID column read as an int is the key for all three sparse arrays.
			int rowId = cursor.getInt(0);
			String name = cursor.getString(1);
			String number = cursor.getString(2);
			int numberType = cursor.getInt(3);
			
			tv1.setText(name);
			tv2.setText(getPhoneNumberType(numberType) + number);
			  
			// Recycled views take their tick from selectionArray instead of keeping the previous
			// row's state.
			cb1.setChecked(selectionArray.get(rowId, false));
			cb1.setOnClickListener(checkboxOnClick);
			// The shared listener reads this tag to learn which row was toggled.
			cb1.setTag( Integer.valueOf(rowId));
			// The list shows the original name; only the returned entries have commas turned into
			// dots.
			name = name.replace(',', '.');
			nameArray.put(rowId, name);
			numberArray.put(rowId, number);
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewgp) {
			LayoutInflater li = LayoutInflater.from(context);
			// Inflated with no parent, so the layout's root params are not applied against the
			// list.
			return li.inflate(R.layout.contact_pickerl_item_layout, null);
		}
		
	}
	/**
	 * Any spinner change reruns the query with the new mobile-only choice.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		((FragmentActivity) mActivity).getSupportLoaderManager().restartLoader(ADAPTER_CURSOR_LOADER_ID, null, (LoaderManager.LoaderCallbacks<Cursor>)mActivity);
		
	}
	public void onNothingSelected(AdapterView<?> parent) {
		
	} 
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> retLoader = null;
		switch (id) {
			// Only this id builds a loader; any other id returns null.
			case ADAPTER_CURSOR_LOADER_ID: {
				String constraint = search.getText().toString();
				if (TextUtils.isEmpty(constraint))
					constraint = null;
				retLoader = runContactQuery( constraint );				
				break;
			}
		}
		return retLoader;
	}
	public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
		switch( loader.getId()) {
			case ADAPTER_CURSOR_LOADER_ID: {
				// swapCursor hands back the previous cursor without closing it, so it is closed
				// here.
				Cursor oldCursor = adapter.swapCursor(newCursor);
				if (oldCursor != null) oldCursor.close();
				break;				
			}
		
		}
		
	}
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

}
