/*
 * Chooses the auto-reply text for the profile tied to a widget, then hands off to
 * WidgetProfileUpdateService. onCreate finds the profile by the widget id from the intent. It
 * gathers the profile's current message plus up to five earlier messages from preferences, and
 * either shows them as a single-choice list or starts the service at once. A tap on the list saves
 * the chosen text, and optionally turns the list off, before starting the service with the same
 * extras. The activity finishes as soon as it is paused.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.ArrayList;

public class QuickSelectActivity extends ListActivity
{
	/**
	 * True from onCreate until onDestroy, so other code can tell whether this picker is open.
	 */
	public static boolean quickSelectActivityIsRunning=false;
	
	private String []msgItem;
	
	private CheckBox cbDonotAskAgain;
	
	private Bundle extras;
	int appWidgetId;
	
	private SharedPreferences sp;
	
	/**
	 * Number of history slots read, under the key PKEY_OLD_MSG followed by 0 to 4.
	 */
	private final int iMaxSize = 5;
	
	// DB Helper
	private MyDatabase myDB = null;
	/**
	 * Stays -1 when no profile matches the widget, which getProfileId reports as false.
	 */
	private long lProfileId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);		// Must be before super.onCreate
		super.onCreate(savedInstanceState);
		
		quickSelectActivityIsRunning = true;
		
		Util.setLocale(getBaseContext());
		setContentView(R.layout.quick_select_layout);
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		cbDonotAskAgain = (CheckBox) findViewById(R.id.cbDonotAskAgain);
		
		extras = getIntent().getExtras();
		
		int iWidgetStatus = 0;
		// 0 is used when the intent has no extras.
		appWidgetId = 0;
		
		if (extras != null)
		{
			appWidgetId = extras.getInt("appWdgId");
			iWidgetStatus = extras.getInt("status");
		}
		
		myDB = new MyDatabase(this);
		if (getProfileId())
		{
			String strMsg = "";
			Cursor c;
			
			ArrayList<String> strList = new ArrayList<String>();
			
			boolean bQuickMsg = false;
			
			c = myDB.queryPref("_id = "+lProfileId, null, null, null);
			if ((c != null) && (c.getCount() >  0))
			{
				c.moveToFirst();
				strMsg = c.getString(3);
				// Parsed from the string at column 16, so any value other than "true" (ignoring
				// case) leaves the list off.
				bQuickMsg = Boolean.parseBoolean(c.getString(16));
				
				if (strMsg.length() > 0)
				{
					strList.add(strMsg);
				}
				
				for (int i=0; i<iMaxSize; i++)
				{
					String str = sp.getString(getString(R.string.PKEY_OLD_MSG)+i, "");
					// Skips empty slots and duplicates; for example, current message "A" with
					// history "B", "A", "", "C", "" yields [A, B, C].
					if (!str.equals("") && strList.contains(str) == false) //check if message already exist
						strList.add(str);
				}
			}
			
			if (c != null)
				c.close();
			
			int listSize = strList.size();
			
			// With no message on the profile, the first list entry becomes its message, but only
			// when quick selection is on and the list is not empty.
			if (strMsg.length() <= 0)
			{
				//if quick message is off, or less than 1 message in list 
				if ((!bQuickMsg) || (listSize <= 0)) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NO_REPLY_MESSAGE_ERROR_TEXT), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
					finish();
					// Returning skips the rest of onCreate; onDestroy still closes the database.
					return;
				} else {
					//no message but quick message is on, assign it by the top from list
					//here update the database, ContentValues is reusable 
					ContentValues cv = new ContentValues();
					cv.put("data3", strList.get(0).toString());
					// -- update the autoreply message
					myDB.updatePref(lProfileId, cv);
				}
			}
			
			// at least 2 messages exist and quick message is on, show list
			if ((listSize > 1) && (bQuickMsg) && (iWidgetStatus != WidgetProfile.ICON_ON))
			{
				// The list appears only with two or more choices, quick selection on and a widget
				// status other than ICON_ON; with one choice there is nothing to pick.
				msgItem = new String[listSize];
				strList.toArray(msgItem);
				setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, msgItem));
				ListView listView = getListView();
				listView.setBackgroundColor(Color.DKGRAY);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				
			} else
			{
				
	            // call service directly without showing the dialog	
	            Intent intent = new Intent(getApplicationContext(), WidgetProfileUpdateService.class);					
	            intent.putExtra("call_from", WidgetProfileUpdateService.FROM_WIDGET);
	            // Forwarding the original extras passes the widget id and status on to the
	            // service.
	            if (extras != null)	intent.putExtras(extras);
	            getApplicationContext().startService(intent);
				
				finish();
			}
		} else {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			// No profile is bound to this widget, so it is only redrawn.
			WidgetProfile.updateWidget(getApplicationContext(), appWidgetManager, appWidgetId);
			closeDatabase();
			finish();
		}
	}
	
	private boolean getProfileId()
	{
		boolean bReturn = false;
		Cursor c;
		// Takes the first profile whose appWdgId matches; column 0 holds the profile id.
		c = myDB.queryProfile("appWdgId = " + appWidgetId, null, null, null);
		if (c != null)
		{
			if (c.moveToFirst())
			{
				lProfileId = c.getLong(0);
			}
			c.close();
		}
		
		if (lProfileId > -1)
			bReturn = true;
		
		return bReturn;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		
		ContentValues cv = new ContentValues();
		// position indexes msgItem, which holds the choices in the same order as the adapter.
		cv.put("data3", msgItem[position].toString());
		
		if (cbDonotAskAgain.isChecked()) {
			// Ticking "do not ask again" clears the quick-selection flag, so later widget taps
			// skip this list.
			cv.put("data16", Boolean.valueOf(false));
		}
		
		// The helper is null once closeDatabase has run, so it is reopened in that case.
		if (myDB == null)
			myDB = new MyDatabase(getApplicationContext());
		
		myDB.updatePref(lProfileId, cv);
		
		closeDatabase();
		
        // call service directly without showing the dialog
        Intent intent = new Intent(getApplicationContext(), WidgetProfileUpdateService.class);
		intent.putExtra("call_from", WidgetProfileUpdateService.FROM_WIDGET);
		if (extras != null)	intent.putExtras(extras);
        getApplicationContext().startService(intent);

		finish();
	}
	
	@Override
    public void onPause() {
        super.onPause();
        closeDatabase();
        // Leaving the picker abandons it: no choice is saved and the service is not started from
        // here.
        finish();
	}

	@Override
	public void onDestroy()
	{
		closeDatabase();
		quickSelectActivityIsRunning = false;
		super.onDestroy();
	}

	private void closeDatabase()
	{
		if (myDB != null)
		{
			myDB.close();
			myDB = null;
		}
	}	
}
