package com.valdafen.autoresponder.forwarder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.animation.LayoutAnimationController;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.MainActivity;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.template.GroupTemplate;

/**
 * Settings for SMS forwarding: on/off, an ongoing notification, which list to forward from and the
 * destination number. Changing either checkbox shows or cancels the notification.
 */
public class ForwarderPref extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    private CheckBoxPreference cbForwardSms;
    private CheckBoxPreference cbShowFwdNoti;
    private android.content.Context ct;
    private ListPreference lstForwardList;
    private android.content.SharedPreferences sp;
    private EditTextPreference edtDestinationNum;
    private android.view.animation.LayoutAnimationController listLayoutAniController;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        addPreferencesFromResource(R.xml.forward_pref);
        setContentView(R.layout.autosmspref_layout);
        ct = this;

        sp = android.preference.PreferenceManager
                .getDefaultSharedPreferences(this);
        cbForwardSms = (CheckBoxPreference) findPreference(getString(R.string.PKEY_FORWARD_SMS));
        cbForwardSms.setOnPreferenceChangeListener(this);
        cbShowFwdNoti = (CheckBoxPreference) findPreference(getString(R.string.PKEY_SHOW_FWD_NOTI));
        cbShowFwdNoti.setOnPreferenceChangeListener(this);
        lstForwardList = (ListPreference) findPreference(getString(R.string.PKEY_FORWARD_LIST));
        lstForwardList.setOnPreferenceChangeListener(this);
        setEntriesForForwardList();
        edtDestinationNum = (EditTextPreference) findPreference(getString(R.string.PKEY_FORWARD_NUM));
        edtDestinationNum.setOnPreferenceChangeListener(this);

        listLayoutAniController = Ani.getListLayoutAniController();
    }

    /**
     * Builds the forward list from the fixed resource entries, then one entry per group, then a
     * final "Add Group..." entry. With 2 fixed entries and 3 groups, iSize is 6: groups fill slots
     * 2 to 4 and Add Group takes slot 5.
     */
    private void setEntriesForForwardList() {

        MyDatabase mDB = new MyDatabase(this);
        Cursor c = mDB.queryGroup(null, null, null);
        // The values array must hold at least as many items as the labels array, since both are
        // read up to iFixed.
        String[] tmpentries = getResources().getStringArray(
                R.array.listForForward);
        String[] tmpentriesVal = getResources().getStringArray(
                R.array.listForForwardValues);
        int iFixed = tmpentries.length;
        int iSize = c.getCount() + iFixed + 1;
        String[] entries = new String[iSize];
        String[] entriesVal = new String[iSize];
        int i;
        for (i = 0; i < iFixed; i++) {
            entries[i] = tmpentries[i];
            entriesVal[i] = tmpentriesVal[i];
        }
        try {
            if (c.moveToFirst()) {
                i = iFixed;
                do {
                    // Column 1 is the shown label and column 0 the stored value.
                    entries[i] = c.getString(1);
                    entriesVal[i] = c.getString(0);
                    i++;
                } while (c.moveToNext() && (i < iSize - 1));
            }
        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }

            if (mDB != null) {
                mDB.close();
            }
        }

        // Add Group
        String addGroup = getString(R.string.TEXT_Add_Group) + "...";
        entries[iSize - 1] = addGroup;
        entriesVal[iSize - 1] = "LIST_ENTRY_ADD_GROUP";

        lstForwardList.setEntries(entries);
        lstForwardList.setEntryValues(entriesVal);

    }

    @Override
    public void onResume() {

        // "All" is the default when nothing is stored yet.
        String lstVal = sp.getString(getString(R.string.PKEY_FORWARD_LIST),"All");
        lstForwardList.setSummary(getSummaryForForwardList(lstVal));

        // Forward Destination Number
        String sDestNum = sp.getString(getString(R.string.PKEY_FORWARD_NUM), "");
        // An empty number shows the prompt summary instead of a blank.
        if (sDestNum.equals("")) {
            edtDestinationNum.setSummary(getString(R.string.PSUM_FORWARD_NUM));
        } else {
            edtDestinationNum.setSummary(sDestNum);
        }
        getListView().setLayoutAnimation(listLayoutAniController);
        super.onResume();
    }


    public boolean onPreferenceChange(Preference pref, Object val) {
        if (pref == cbForwardSms) {
            boolean bChecked = ((Boolean) val).booleanValue();
            // The notification stays on only while forwarding and show-notification are both on.
            // PKEY_SHOW_FWD_NOTI defaults to true and PKEY_FORWARD_SMS to false. Turning either
            // one off cancels it.
            boolean bShowNoti = sp.getBoolean(
                    ct.getString(R.string.PKEY_SHOW_FWD_NOTI), true);
            if (bChecked) {
                if (bShowNoti)
                    showNotification(ct, true);
            } else {
                showNotification(ct, false);
            }
        } else if (pref == cbShowFwdNoti) {
            boolean bChecked = ((Boolean) val).booleanValue();
            if (bChecked) {
                boolean bFwdSms = sp.getBoolean(
                        ct.getString(R.string.PKEY_FORWARD_SMS), false);
                if (bFwdSms) {
                    showNotification(ct, true);
                }
            } else {
                showNotification(ct, false);
            }
        } else if (pref == lstForwardList) {
            // Add Group handler
            if (val.toString().equals("LIST_ENTRY_ADD_GROUP")) {
                Intent intent = new Intent(ct, GroupTemplate.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ct.startActivity(intent);
                finish();
                return false;
            } else {
                lstForwardList
                        .setSummary(getSummaryForForwardList(val.toString()));
            }
        } else if (pref == edtDestinationNum) {
            String newVal = val.toString();
            if (newVal.equals("")) {
                edtDestinationNum.setSummary(getString(R.string.PSUM_FORWARD_NUM));                
            }
            else
                edtDestinationNum.setSummary(newVal);
            
        }
        return true;
    }

    /**
     * Shows or cancels the ongoing forward notification. Both paths use ID 3, so showing it again
     * replaces the current one.
     */
    public static void showNotification(Context context, boolean bShow) {
        android.app.NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences spref = android.preference.PreferenceManager
                .getDefaultSharedPreferences(context);

        final int NOTIFY_MONITOR_ID = 3;
        if (bShow) {
            // Set the icon, scrolling text and timestamp
            final CharSequence csTickerText = context.getString(R.string.TEXT_Forward_SMS_Enabled);
            android.app.Notification notification = new android.app.Notification(
                    R.drawable.ic_stat_forward, csTickerText,
                    System.currentTimeMillis());

            // Persistent notification; the number field is not used.
            notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
            // Ongoing and no-clear stop the user from dismissing it. Only a call with bShow false
            // removes it.
            notification.flags |= android.app.Notification.FLAG_NO_CLEAR;
            notification.number = 0;

            // The PendingIntent to launch our activity if the user selects this
            // notification
            Intent notificationIntent = new Intent(context, MainActivity.class);

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            // Set the info for the views that show in the notification panel.
            final CharSequence noti_Title = csTickerText;

            // The text uses the destination number stored at the time of the call.
            String sDestNum = spref.getString(
                    context.getString(R.string.PKEY_FORWARD_NUM), "");

            final CharSequence noti_content_text = context.getString(R.string.TEXT_Forward_to) + " " + sDestNum;

            notification.setLatestEventInfo(context, noti_Title,
                    noti_content_text, contentIntent);

            mNM.notify(NOTIFY_MONITOR_ID, notification);

        } else {
            // Cancel the persistent notification.
            mNM.cancel(NOTIFY_MONITOR_ID);
        }

    }

    private String getSummaryForForwardList(String val) {
        // Get Current Entry
        CharSequence[] csEntry = lstForwardList.getEntries();
        // findIndexOfValue returns -1 for an unknown value. The resulting index error is caught
        // and the raw value is shown instead.
        int idx = lstForwardList.findIndexOfValue(val);
        String retString;
        try {
            retString = csEntry[idx].toString();
        } catch (Exception e) {
            retString = val;
        }
        return retString;
    }
}
