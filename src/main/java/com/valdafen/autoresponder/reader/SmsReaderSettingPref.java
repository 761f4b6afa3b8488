/*
 * Settings screen for SMS reading, loaded from an XML preference resource, with listeners that
 * react to a change before the new value is stored. Ticking Google TTS disables the shortcut to
 * the system TTS settings and shows a warning. Ticking Bluetooth-only also shows a warning. The
 * reader-notification checkbox starts or stops ReaderNotificationService according to its new
 * value and the saved auto-reading flag. onResume refreshes the language summary from the stored
 * value, and the static showNotification is also used by the widget.
 */
package com.valdafen.autoresponder.reader;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class SmsReaderSettingPref extends PreferenceActivity {
    private PreferenceScreen pfTtsSetting;
    private Preference pfGoogleLang;
    private CheckBoxPreference pfBTonly;
    private CheckBoxPreference pfUseGoogleTts;
    private CheckBoxPreference pfCBSmsAutoReadingNoti;
    private SharedPreferences sp;
    /**
     * The activity itself, kept so the listeners have a Context for the notification service.
     */
    private Context ct;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        addPreferencesFromResource(R.xml.sms_reader_setting_pref);
        setContentView(R.layout.autosmspref_layout);

        ct = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        pfTtsSetting = (PreferenceScreen) findPreference(getString(R.string.PKEY_TTS_SETTING));
        pfTtsSetting.setOnPreferenceClickListener(pfTtsSettingOnClickListener);

        pfUseGoogleTts = (CheckBoxPreference) findPreference(getString(R.string.PKEY_USE_GOOGLE_TTS));
        pfUseGoogleTts.setOnPreferenceChangeListener(pfUseGoogleTtsonPreferenceChangeListener);
        // Listeners fire only on changes, so the starting enabled state is copied from the saved
        // checkbox here.
        pfTtsSetting.setEnabled(!pfUseGoogleTts.isChecked());

        pfGoogleLang = findPreference(getString(R.string.PKEY_GOOGLE_TTS_LANGUAGE));
        pfGoogleLang.setOnPreferenceChangeListener(pfGoogleLanguageOnChangeListener);

        pfBTonly = (CheckBoxPreference) findPreference(getString(R.string.PKEY_READ_BLUETOOTH_ONLY));
        pfBTonly.setOnPreferenceChangeListener(pfBTonlyOnPreferenceChangeListener);

        pfCBSmsAutoReadingNoti = (CheckBoxPreference) findPreference(getString(R.string.PKEY_SHOW_READER_NOTI));
        pfCBSmsAutoReadingNoti.setOnPreferenceChangeListener(pfCBSmsAutoReadingNotiOnPreferenceChangeListener);

    }

    @Override
    public void onResume() {
        // Falls back to "en" when no language has been stored yet.
        String sVal = sp.getString(getString(R.string.PKEY_GOOGLE_TTS_LANGUAGE), "en");
        // Calling the listener directly reuses its summary logic; nothing is saved, because only
        // the preference framework persists values.
        pfGoogleLanguageOnChangeListener.onPreferenceChange(pfGoogleLang, sVal);
        super.onResume();
    }

    private OnPreferenceChangeListener pfCBSmsAutoReadingNotiOnPreferenceChangeListener = new OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object newVal) {
            // This listener runs before the new value is stored, so the checkbox state comes from
            // newVal while auto-reading is read from the preferences, e.g. ticking the box while
            // auto-reading is off still stops the service.
            boolean bSmsAutoReading = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);
            if ((Boolean) newVal == true && bSmsAutoReading) {
                showNotification(ct, true);
            } else {
                showNotification(ct, false);
            }
            return true;
        }
    };

    private OnPreferenceChangeListener pfBTonlyOnPreferenceChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref, Object newVal) {
            // The warning appears only when the option is switched on; returning true keeps the
            // change either way.
            if ((Boolean) newVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(pref.getContext());
                builder.setMessage(R.string.TEXT_BT_ONLY_WARNING_MSG);
                builder.setPositiveButton(R.string.TEXT_OK, null);
                builder.setTitle(R.string.TEXT_WARNING);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog al = builder.create();
                al.show();
            }
            return true;
        }
    };

    private OnPreferenceChangeListener pfUseGoogleTtsonPreferenceChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref, Object newVal) {
            // The system TTS shortcut stays disabled for as long as Google TTS is chosen.
            pfTtsSetting.setEnabled(!((Boolean) newVal));
            if ((Boolean) newVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(pref.getContext());
                builder.setMessage(R.string.TEXT_GOOGLE_TTS_WARNING_MSG);
                builder.setPositiveButton(R.string.TEXT_OK, null);
                builder.setTitle(R.string.TEXT_WARNING);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog al = builder.create();
                al.show();
            }
            return true;
        }
    };

    private OnPreferenceChangeListener pfGoogleLanguageOnChangeListener = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Entries and values are parallel arrays, so the index of the value picks its label,
            // e.g. the third value gives idx 2 and the third entry as summary.
            int idx = ((ListPreference) preference).findIndexOfValue(newValue.toString());
            // show the entry matching the selected value as summary
            CharSequence[] csEntry = ((ListPreference) preference).getEntries();
            preference.setSummary(csEntry[idx]);

            return true;
        }

    };

    private OnPreferenceClickListener pfTtsSettingOnClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                // Opens the system TTS settings screen by explicit component; if that launch
                // throws, the catch falls back to the general Settings screen.
                ComponentName componentToLaunch = new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings");
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(componentToLaunch);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Returning false leaves the click unhandled, so the preference's own click handling
            // still runs.
            return false;
        }
    };

    /**
     * Shows or cancels the ongoing "SMS reading enabled" notification (id 4), which
     * ReaderNotificationService holds while it runs.
     */
    public static void showNotification(Context context, boolean bShow) {
        Intent intent = new Intent(context, ReaderNotificationService.class);
        if (bShow) {
            // Starting uses the same explicit intent as stopping; startService on a service that
            // is already running only delivers another start command.
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
