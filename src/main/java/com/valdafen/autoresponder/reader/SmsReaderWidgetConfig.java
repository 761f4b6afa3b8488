/*
 * Configuration screen shown when a reader widget is placed. It reads the widget id from the
 * launching intent and lets the user choose whether a background is drawn and in which colour. On
 * OK it saves both choices, redraws the widget and returns RESULT_OK with the id. The choices are
 * stored under fixed keys rather than per widget id, so the last saved values apply to every
 * instance.
 */
package com.valdafen.autoresponder.reader;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdafen.autoresponder.ColorSpinnerAdapter;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.ArrayList;

public class SmsReaderWidgetConfig extends ListActivity {
    private SharedPreferences sp;
    private Button btOK;
    private TextView tvWdgInfoMsg;
    private CheckBox cbWdgShowBg;
    private Spinner spnWdgBgColor;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.profile_widget_config_layout);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        btOK = (Button) findViewById(R.id.btOK);
        // The layout's OK button is forced visible, while the info message below is hidden.
        btOK.setVisibility(View.VISIBLE);
        btOK.setOnClickListener(btOKOnClickListener);

        tvWdgInfoMsg = (TextView) findViewById(R.id.tvWdgInfoMsg);
        tvWdgInfoMsg.setVisibility(View.GONE);

        cbWdgShowBg = (CheckBox) findViewById(R.id.cbWdgShowBg);
        cbWdgShowBg
                .setOnCheckedChangeListener(cbWdgShowBgOnCheckedChangeListener);

        spnWdgBgColor = (Spinner) findViewById(R.id.spnWdgBgColor);
        ArrayList<String> alColor = new ArrayList<String>();
        // Spinner labels follow the order of Util.wdgBgColor; the selected position is what gets
        // saved and later indexes Util.wdgBgRid in updateWidget.
        for (int i = 0; i < Util.wdgBgColor.length; i++) {
            alColor.add(getString(Util.wdgBgColor[i]));
        }
        ColorSpinnerAdapter spnAdapter = new ColorSpinnerAdapter(this, alColor);
        spnWdgBgColor.setAdapter(spnAdapter);
        spnWdgBgColor
                .setOnItemSelectedListener(spnWdgBgColorOnItemSeletedListener);
        // The spinner starts out enabled; after that the checkbox listener keeps it in step.
        spnWdgBgColor.setEnabled(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    View.OnClickListener btOKOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            // Each commit writes synchronously, so updateWidget just below reads the new choices.
            sp.edit()
                    .putInt(SmsReaderWidget.WDG_BG_COLOR,
                            spnWdgBgColor.getSelectedItemPosition()).commit();
            sp.edit().putBoolean(SmsReaderWidget.WDG_SHOW_BG, cbWdgShowBg.isChecked()).commit();
            
            // The id passed here only sets up the tap intent; updateWidget redraws every instance.
            SmsReaderWidget.updateWidget(context, appWidgetManager,
                    mAppWidgetId);

            // the configured widget id is passed back under
            // AppWidgetManager.EXTRA_APPWIDGET_ID
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    mAppWidgetId);

            // Return the configuration to Android
            setResult(RESULT_OK, resultValue);

            // Finishing after a RESULT_OK result lets the host keep the widget, while leaving by
            // any other route gives the default canceled result.
            finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AdapterView.OnItemSelectedListener spnWdgBgColorOnItemSeletedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    };

    CompoundButton.OnCheckedChangeListener cbWdgShowBgOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The colour spinner is disabled while no background is drawn, but its position is
            // still saved on OK.
            spnWdgBgColor.setEnabled(isChecked);
        }
    };

}
