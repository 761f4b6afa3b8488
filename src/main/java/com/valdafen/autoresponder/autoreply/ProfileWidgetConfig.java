/*
 * Lets the user bind one autoreply profile to a newly placed home-screen widget. onCreate reads
 * the widget id from the launching intent. It lists every profile from the database in a
 * single-choice list and fills a background-colour spinner; with no profiles it shows a message
 * and closes. Picking a row stores the widget id on that profile, saves the widget's background
 * colour and visibility under preference keys ending in the widget id, redraws the widget and
 * returns RESULT_OK with the id. The database and cursor live in fields and are released by
 * closeDatabase, which both the click handler and onDestroy call.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.valdafen.autoresponder.ColorSpinnerAdapter;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.ArrayList;

public class ProfileWidgetConfig extends ListActivity
{
	/****************************************************************************/
	/** config **/
	/****************************************************************************/
	/**
	 * Member variable
	 */
	private MyDatabase myDB = null;
	private Cursor c = null;
	/**
	 * Stays INVALID_APPWIDGET_ID if the intent carries no widget id; the click handler then
	 * finishes without setting a result.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private SharedPreferences sp;

	/**
	 * UI mapping
	 */
	private CheckBox cbWdgShowBg;
	private Spinner spnWdgBgColor;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);			// must be before set content view

		Util.setLocale(getBaseContext());
		setContentView(R.layout.profile_widget_config_layout);

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		myDB = new MyDatabase(this);
		// All profile rows, unfiltered; column 0 is read later as the profile id.
		c = myDB.queryProfile(null, null, null, null);

		if ((c != null) && (c.getCount() >= 1))
		{
			// Hands the cursor to the activity so its lifecycle follows the activity's.
			startManagingCursor(c);

			ListAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_single_choice, c, new String[] { "name" }, new int[] { android.R.id.text1 });
			setListAdapter(adapter);
			ListView listView = getListView();
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			/**
			 * Widget config
			 */
			cbWdgShowBg = (CheckBox) findViewById(R.id.cbWdgShowBg);
			cbWdgShowBg.setOnCheckedChangeListener(cbWdgShowBgOnCheckedChangeListener);

			spnWdgBgColor = (Spinner) findViewById(R.id.spnWdgBgColor);

			ArrayList<String> alColor = new ArrayList<String>();
			// Spinner positions follow the order of Util.wdgBgColor, so the position saved on
			// click is an index into that array.
			for (int i=0; i<Util.wdgBgColor.length; i++)
			{
				alColor.add(getString(Util.wdgBgColor[i]));
			}

			ColorSpinnerAdapter spnAdapter = new ColorSpinnerAdapter(this, alColor);
			spnWdgBgColor.setAdapter(spnAdapter);
			spnWdgBgColor.setOnItemSelectedListener(spnWdgBgColorOnItemSeletedListener);
			spnWdgBgColor.setEnabled(true);
		}
		else
		{
			Toast t = Toast.makeText(this, R.string.TEXT_No_profile_found, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			// Releases the database before finishing, since this path never reaches the click
			// handler that would otherwise close it.
			closeDatabase();
			finish();
		}
	}

	/****************************************************************************/
	/** Event Handlers **/
	/****************************************************************************/
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){

		Context context = v.getContext();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// These fields are null only after closeDatabase has run, so in that case the helper and
		// cursor are reopened here.
		if (myDB == null)
			myDB = new MyDatabase(this);

		if (c == null)
			c = myDB.queryProfile(null, null, null, null);

		// The adapter is backed by this cursor, so the clicked position is also the cursor row of
		// the chosen profile.
		if (c.moveToPosition(position))	
		{
			myDB.updateProfileAppWdgId(c.getLong(0), mAppWidgetId);
		}
		else
			mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		closeDatabase();

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
		else
		{
			//set up the default widget setting
			sp.edit().putInt("ProfileWdgBgColor"+mAppWidgetId, spnWdgBgColor.getSelectedItemPosition()).commit();
			sp.edit().putBoolean("ProfileWdgShowBg"+mAppWidgetId, cbWdgShowBg.isChecked()).commit();

			// Redraws only after the per-widget keys are written, so the first render already uses
			// them; for widget id 42 the keys are "ProfileWdgBgColor42" and "ProfileWdgShowBg42",
			// which keeps each widget's style separate.
			WidgetProfile.updateWidget(context, appWidgetManager, mAppWidgetId);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// A configuration activity must return RESULT_OK with the same widget id for the
			// widget host to keep the new widget.
			setResult(RESULT_OK, resultValue);

			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		// closeDatabase nulls what it closes, so running it here after the click handler has
		// already closed everything does nothing more.
		closeDatabase();
		super.onDestroy();
	}

	/****************************************************************************/
	/** Internal methods **/
	/****************************************************************************/
	private void closeDatabase()
	{
		if (c != null)
		{
			c.close(); 
			c = null;
		}
		if (myDB != null)
		{
			myDB.close(); 
			myDB = null;
		}
	}

	/****************************************************************************/
	/** OnItem Select Listener && OnCheck Listener**/
	/****************************************************************************/
	AdapterView.OnItemSelectedListener spnWdgBgColorOnItemSeletedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {

		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	CompoundButton.OnCheckedChangeListener cbWdgShowBgOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The colour choice is editable only while the background is shown; the enabled state
			// does not change the position that is saved on click.
			spnWdgBgColor.setEnabled(isChecked);
		}
	};
}
