/*
 * Configuration screen shown when an instant widget is placed: every instant contact appears in a
 * single-choice list next to background options, and the tapped row sets the widget's contact.
 * onCreate reads the widget id from the launch intent and keeps the contact cursor and the
 * database open in fields. onListItemClick writes the widget id onto the chosen contact, saves the
 * background choices, draws the widget through InstantWidget.updateWidget and returns RESULT_OK.
 * With no contacts the screen closes at once without setting a result.
 */
package com.valdafen.autoresponder.instant;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autoresponder.ColorSpinnerAdapter;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.ArrayList;

/*
 * The configuration screen for the instant message widget: users choose which contact to be active in this widget
 */
public class InstantWidgetConfig extends ListActivity {

    private MyDatabase myDB = null;
    private Cursor c = null;

    private SharedPreferences sp;

    private CheckBox cbWdgShowBg;
    private Spinner spnWdgBgColor;

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no id; onListItemClick then
     * finishes without setting RESULT_OK.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.profile_widget_config_layout);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        ((TextView) findViewById(R.id.tvWdgInfoMsg)).setText(R.string.TEXT_INSTANT_WDG_CONFIG_MSG);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        Log.v("WdgId", mAppWidgetId + " ");

        myDB = new MyDatabase(this);

        c = myDB.queryInstantContact(null, null, null, null);

        // The list and the background controls are set up only when at least one contact exists.
        if (c != null && c.getCount() >= 1) {

            startManagingCursor(c);

            // Map the name and view in a resource to a column in the cursor
            ListAdapter adapter = new SimpleCursorAdapter(this,
                    android.R.layout.simple_list_item_single_choice, c,
                    new String[] { "disp_name" },
                    new int[] { android.R.id.text1 });

            setListAdapter(adapter);

            ListView listView = getListView();
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            cbWdgShowBg = (CheckBox) findViewById(R.id.cbWdgShowBg);
            cbWdgShowBg.setOnCheckedChangeListener(cbWdgShowBgOnCheckedChangeListener);

            spnWdgBgColor = (Spinner) findViewById(R.id.spnWdgBgColor);
            ArrayList<String> alColor = new ArrayList<String>();
            // Spinner positions follow Util.wdgBgColor, so the saved position is the index that
            // InstantWidget.updateWidget looks up in Util.wdgBgRid.
            for (int i = 0; i < Util.wdgBgColor.length; i++) {
                alColor.add(getString(Util.wdgBgColor[i]));
            }
            ColorSpinnerAdapter spnAdapter = new ColorSpinnerAdapter(this, alColor);
            spnWdgBgColor.setAdapter(spnAdapter);

            spnWdgBgColor.setOnItemSelectedListener(spnWdgBgColorOnItemSeletedListener);
            spnWdgBgColor.setEnabled(true);
        } else {
            Toast t = Toast.makeText(this, R.string.TEXT_No_contact_found, Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            // if no data, then exit
            closeDatabase();
            // Finishing without setResult leaves the result as RESULT_CANCELED, which the widget
            // host treats as a cancelled setup.
            finish();
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Context context = v.getContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Reopens the database and requeries the cursor if they were closed, so a click still
        // finds the rows.
        if (myDB == null)
            myDB = new MyDatabase(this);

        if (c == null)
            c = myDB.queryInstantContact(null, null, null, null);

        // The first cursor column is passed as the contact row id; a position the cursor cannot
        // reach makes the widget id invalid, so no result is set.
        if (c.moveToPosition(position)) {
            // Attach widget id to contact id
            myDB.updateInstantWidgetId(c.getLong(0), mAppWidgetId);
        } else {
            mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        // The database is closed before the widget is drawn, since updateWidget opens its own.
        closeDatabase();

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        } else {
            // The color and background choices are saved before updateWidget because it reads them
            // back from these same keys.
            sp.edit().putInt(InstantWidget.WDG_BG_COLOR + mAppWidgetId,
                    spnWdgBgColor.getSelectedItemPosition()).commit();
            sp.edit().putBoolean(InstantWidget.WDG_SHOW_BG + mAppWidgetId, cbWdgShowBg.isChecked())
                    .commit();

            InstantWidget.updateWidget(context, appWidgetManager, mAppWidgetId);

            // The widget host keeps the new widget only when the result is RESULT_OK and carries
            // the widget id.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }

    }

    @Override
    public void onDestroy() {
        closeDatabase();
        super.onDestroy();
    }

    /**
     * Sets both fields to null after closing them, so a second call, such as onDestroy after a
     * list click, does nothing.
     */
    private void closeDatabase() {
        if (c != null) {
            c.close();
            c = null;
        }
        if (myDB != null) {
            myDB.close();
            myDB = null;
        }
    }

    AdapterView.OnItemSelectedListener spnWdgBgColorOnItemSeletedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The selection is only logged; the position is read when a contact is tapped.
            Log.v("Position ", " " + pos);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    CompoundButton.OnCheckedChangeListener cbWdgShowBgOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unticking the background box disables the color spinner, but the spinner's position
            // is still saved when a contact is tapped.
            spnWdgBgColor.setEnabled(isChecked);
        }
    };
}
