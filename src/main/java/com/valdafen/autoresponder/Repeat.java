/*
 * Shows a screen for choosing a repeat rule and returns the choice to the activity that started
 * it. onCreate fills two spinners from string-array resources and wires the Done button. onClick
 * then packs the two selections and the end count into a result intent and finishes. onCreate also
 * walks every contact group and logs its fields and member contact ids, but nothing from that pass
 * reaches the result.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class Repeat extends Activity implements View.OnClickListener
{
	private Spinner spnRepeat, spnRepeatEvery;
	private Button btDone;
	private EditText etEnds;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeat_layout);
		spnRepeat = (Spinner) findViewById(R.id.spnRepeat);
		ArrayAdapter<String> adpRepeat = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.repeatItems));
		adpRepeat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnRepeat.setPrompt("Repeat");
		spnRepeat.setAdapter(adpRepeat);
		
		spnRepeatEvery = (Spinner) findViewById(R.id.spnRepeatEvery);
		ArrayAdapter<String> adpRepeatEvery = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.repeatEveryItems));
		adpRepeatEvery.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnRepeatEvery.setPrompt("Repeat Every");
		spnRepeatEvery.setAdapter(adpRepeatEvery);
		
		btDone = (Button) findViewById(R.id.btDone);
		btDone.setOnClickListener(this);
		
		etEnds = (EditText) findViewById(R.id.etEndAfter);
		
		String[] GROUP_PROJECTION = 
			{ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups.SYSTEM_ID,
			ContactsContract.Groups.GROUP_VISIBLE};
		
		// managedQuery ties this cursor to the activity's lifecycle, so it is not closed here;
		// groups arrive sorted by title.
		Cursor cr_group = managedQuery(ContactsContract.Groups.CONTENT_URI, GROUP_PROJECTION, null, null, ContactsContract.Groups.TITLE + " ASC");
		
		if (cr_group.moveToFirst()) {
		    do {
		    	Log.v("GroupId", cr_group.getString(0));
		    	Log.v("GroupId", cr_group.getString(1));
		    	if(cr_group.getString(2)!=null) Log.v("SystemId", cr_group.getString(2));
		    	
		    	Log.v("Visible", Integer.toString(cr_group.getInt(3)));
		    	String[] CONTACT_PROJECTION =
		    			{ContactsContract.Data.CONTACT_ID};
		    	// Finds data rows whose group-membership column equals this group's id; this
		    	// cursor is opened once per group and closed at the end of each pass.
		    	Cursor cr_contactid = getContentResolver().query(ContactsContract.Data.CONTENT_URI, CONTACT_PROJECTION, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+cr_group.getString(0), null, null);
		    	if(cr_contactid.moveToFirst())
		    	{
		    		do{
		    			Log.v("contactId", cr_contactid.getString(0));
		    		}while(cr_contactid.moveToNext());
		    		
		    	}
		    	cr_contactid.close();
		    } while (cr_group.moveToNext());
		}
		
	}

	@Override
	public void onClick(View v)
	{
		if(v==btDone)
		{
			Intent resultValue = new Intent();
			// With an ArrayAdapter the selected item id equals its position, so the result carries
			// 0-based indexes into repeatItems and repeatEveryItems as long extras.
			resultValue.putExtra("Repeat", spnRepeat.getSelectedItemId());
			resultValue.putExtra("RepeatEvery", spnRepeatEvery.getSelectedItemId());
			// "Ends" is an int. An empty or non-numeric field gives 0, the field's default.
			int iEnds = 0;
			try {
				iEnds = Integer.parseInt(etEnds.getText().toString());
			} catch (NumberFormatException e) {
			}
			resultValue.putExtra("Ends", iEnds);
			// The caller reads the extras "Repeat", "RepeatEvery" and "Ends" from this RESULT_OK
			// intent.
			setResult(Activity.RESULT_OK, resultValue);
			finish();
		}
		
	}

}
