package com.valdafen.autoresponder.forwarder.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.forwarder.ForwarderNotificationService;
import com.valdafen.autoresponder.main.ItemListActivity;

/**
 * Settings for SMS forwarding: on/off, an ongoing notification, which list to forward from and the
 * destination number. Changing either checkbox shows or cancels the notification.
 */
public class ForwarderPrefFragment extends Fragment {

    private ForwarderPref fwdPref;

    public ForwarderPrefFragment() {
    }

    /**
     * Support Fragments have no preference screen, so R.xml.forward_pref sits in a framework
     * PreferenceFragment (ForwarderPref below) placed in this fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fl = new FrameLayout(getActivity());
        fl.setId(R.id.fwd_pref_container);
        return fl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // replace also drops a ForwarderPref the framework restored with the activity.
        fwdPref = new ForwarderPref();
        getActivity().getFragmentManager().beginTransaction().replace(R.id.fwd_pref_container, fwdPref).commit();
    }

    @Override
    public void onDestroyView() {
        // Leaves with this screen; after the state is saved the framework keeps nothing of it.
        getActivity().getFragmentManager().beginTransaction().remove(fwdPref).commitAllowingStateLoss();
        super.onDestroyView();
    }

    public static class ForwarderPref extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        private CheckBoxPreference cbForwardSms;
        private CheckBoxPreference cbShowFwdNoti;
        private Context ct;
        private ListPreference lstForwardList;
        private SharedPreferences sp;
        private EditTextPreference edtDestinationNum;
        private LayoutAnimationController listLayoutAniController;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Util.onActivityCreateSetTheme(getActivity());
            Util.setLocale(getActivity().getBaseContext());
            addPreferencesFromResource(R.xml.forward_pref);
            ct = getActivity();

            sp = PreferenceManager
                    .getDefaultSharedPreferences(ct);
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

            MyDatabase mDB = new MyDatabase(ct);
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
            ((ListView) getView().findViewById(android.R.id.list)).setLayoutAnimation(listLayoutAniController);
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
                    // Only messages that arrive from now on are forwarded, as after boot.
                    sp.edit().putLong("pkey_fwd_last_datetime", System.currentTimeMillis())
                            .putLong("pkey_fwd_lastSmsId", Util.getLastSmsId(ct))
                            .putLong("pkey_fwd_lastMmsId", Util.getLastMmsId(ct)).commit();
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
                    Intent intent = new Intent(ct, ItemListActivity.class)
                            .putExtra(ItemListActivity.FRAGMENT_NAME, ItemListActivity.FRAGMENT_GROUP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ct.startActivity(intent);
                    getActivity().finish();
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

    /**
     * Shows or cancels the ongoing forward notification (id 3) through ForwarderNotificationService,
     * which opens this screen.
     */
    public static void showNotification(Context context, boolean bShow) {
        Intent intent = new Intent(context, ForwarderNotificationService.class);
        if (bShow) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }
}
