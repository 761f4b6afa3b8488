/*
 * Runs the auto-reply work for one stored profile as a short-lived Android service that holds a
 * partial wake lock from creation to destruction. onStartCommand finds a profile id in the intent
 * or in preferences and posts rInitialize, which loads that profile's settings from the database.
 * In start mode it then records the profile as running and stops; in any other mode it runs a
 * response pass as a chain of Runnables on one Handler. A response pass takes new SMS or MMS
 * messages from the last ten minutes, or one call number stored in preferences, and filters each
 * by read state, repeat-number window, ignore list, reply-once list, no-reply filter and reply
 * filter. Numbers that pass get a text, with up to three send attempts, each waiting up to 30
 * seconds for an acknowledgement flag. Preferences carry the shared state between runs: the scan
 * baseline of time and last message ids, the pending call info and the sent counter.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.reader.SmsReaderUpdateWidgetService;

import java.util.ArrayList;
import java.util.Calendar;

public class AutoReplyService extends Service {

    /**
     * Preference keys for the scan baseline: the time and the highest SMS and MMS ids already
     * handled. Start mode writes them, each reply advances the id, and the end of every pass
     * refreshes all three.
     */
    public static final String PKEY_AUTOREPLY_LAST_TIME = "AutorepLy_lasttime";
    public static final String PKEY_AUTOREPLY_LAST_SMS_ID = "AutorepLy_lastSmsId";
    public static final String PKEY_AUTOREPLY_LAST_MMS_ID = "AutorepLy_lastMmsId";
    /**
     * Keys under which saveStartServiceParameter stores the running profile and its options;
     * onStartCommand reads RUNNING_PROFILE_ID back when the intent carries no extras.
     */
    public static final String RUNNING_PROFILE_NAME = "RunningProfileName";
    public static final String RUNNING_PROFILE_ID = "RunningProfileId";
    public static final String RUNNING_PROFILE_START = "Autoreply_1";
    public static final String RUNNING_PROFILE_END = "Autoreply_2";
    public static final String SMS_RESPOND = "Autoreply_3";
    public static final String PHONE_RESPOND = "Autoreply_4";
    public static final String NO_REPLY_READ_MSG = "Autoreply_5";
    public static final String NO_REPLY_READ_MSG_DELAY_TIME = "Autoreply_6";
    public static final String AUTOREPLY_SERVICE_RUNNING = "Autoreply_7";
    public static final String SILENT_MODE = "Autoreply_8";
    public static final String SENT_NOTI = "Autoreply_9";
    public static final String NOTI_CONTENT_TEXT = "Autoreply_10";
    public static final String SMS_AUTO_READING_MODE = "Autoreply_11";
    public static final String EXCLUDE_SILENT_MODE = "Autoreply_12";
    public static final String HANG_UP_CALL = "Autoreply_13";
    public static final String EXCLUDE_HANG_UP = "Autoreply_14";
    /**
     * Values of reply_info.type, read from SENT_INFO_TYPE. After a reply, TYPE_SMS and TYPE_MMS
     * loop back to scan for further messages, while any other type ends the service, so a call
     * gets at most one reply per run.
     */
    public static final int TYPE_PHONE = 0;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_MMS = 2;
    /**
     * Intent extra read by onStartCommand; SERVICE_MODE_START selects start mode in rInitialize,
     * and any other value, including the default 0, selects response mode.
     */
    public static final String SERVICE_MODE = "Service_Mode";
    public static final int SERVICE_MODE_START = 1;
    /**
     * Keys for the pending event that rStart reads; SENT_INFO_NUMBER is emptied in start mode and
     * again before every send.
     */
    public static final String SENT_INFO_NUMBER = "sentInfo_1";
    public static final String SENT_INFO_TIME = "sentInfo_2";
    public static final String SENT_INFO_TYPE = "sentInfo_3";
    /**
     * Static, so other classes can read and set them. bIncludeLoc is overwritten from the profile
     * in getSettingFromDB. bWaitSentAckFlag and bSentSuccess form the send handshake that
     * rLoopWaitAck polls.
     */
    public static boolean bIncludeLoc = false;
    public static boolean bWaitSentAckFlag = false;
    public static boolean bSentSuccess = false;
    private final boolean D = false;
    private boolean bSmsRespond = false;
    private boolean bPhoneRespond = false;
    private boolean bSmsAutoReading = false;
    private boolean bNoReplyReadMsg = false;
    /**
     * Loaded from the profile with 15000 as the fallback, and saved to preferences in start mode.
     */
    private long lNoReplyReadMsgDelayTime = 15000;
    /**
     * Set by getIgnoreList when the ignore list is wrapped in parentheses; isReplyOK then treats
     * the list as the only numbers allowed a reply.
     */
    private boolean bNotIgnoreNumber = false;
    /**
     * Replies sent by this service instance; both scan Runnables end the pass once it reaches 10.
     */
    private int iSentCount = 0;
    private Context _contextMain = null;
    private SharedPreferences sp;
    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake through the delayed
     * steps of the chain.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Created once in onStartCommand on the calling thread. Every step below is posted to it, so
     * the steps run one at a time and share fields without locks, and waits are re-posts with
     * delays rather than blocking calls.
     */
    private Handler mHandler = null;
    /**
     * Trimmed prefixes parsed from sIgnoreNumberList; built only when the profile enables the
     * ignore list.
     */
    private ArrayList<String> ignoreNumbers;
    private MyDatabase mDB = null;
    private String sIgnoreNumberList;
    private String strReplyFilter;
    private String strNoReplyFilter;
    private boolean bSentNoti;
    /**
     * Set by respond and reused by writeToSentBox, so the sent-box entry holds the same text that
     * was sent.
     */
    private String autoReplyText;
    private boolean bReplyOnce;
    private boolean bSaveMsgSent;
    private String smsResponseText;
    private boolean bUseDiffMsg, bIgnoreNumber;
    private boolean bSilentMode;
    private String callResponseText;
    private String sExcludeSilentMode;
    private String sExcludeHangUp;
    private boolean bHangUpCall;
    /**
     * Shared by every step of the chain: rStart or a scan Runnable fills it, and later steps read
     * number, time, type and readStatus from it.
     */
    private ReplyInfo reply_info = new ReplyInfo();
    /**
     * Filled by onStartCommand and setRunningProfileInfo; rCheckTime uses stop, and start mode
     * saves all four fields.
     */
    private RunningProfileInfo running_profile_info = new RunningProfileInfo();
    private String strMatchKeyword, strNoMatchKeyword;
    /**
     * Overwritten on every onStartCommand that carries extras, and read when rInitialize runs.
     */
    private int iServiceMode = 0;
    /**
     * First step of the chain. It loads the profile settings and then either records start-mode
     * state or hands off to rStart for a response pass; a missing profile row or any exception
     * ends the service.
     */
    private Runnable rInitialize = new Runnable() {
        public void run() {
            try {
                if (getSettingFromDB(running_profile_info.id)) {
                    switch (iServiceMode) {
                        case SERVICE_MODE_START:

                            // Runs first because it persists the flags that other components read
                            // and builds the notification text from the loaded reply texts.
                            saveStartServiceParameter();

                            checkSilentMode();

                            checkSmsAutoReading();

                            showStartServiceNotification(true);

                            // Save current time and last message ids to shared preference
                            sp.edit().putLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis()).commit();
                            // Storing now and the newest SMS and MMS ids makes the first response
                            // pass consider only messages that arrive after the profile started.
                            sp.edit().putLong(PKEY_AUTOREPLY_LAST_SMS_ID, Util.getLastSmsId(_contextMain)).commit();
                            sp.edit().putLong(PKEY_AUTOREPLY_LAST_MMS_ID, Util.getLastMmsId(_contextMain)).commit();

                            Util.AutoLog("Autoreply --- StartServiceMode");
                            // Start mode only records state; replies happen in a later start of
                            // the service in response mode.
                            stopSelf();

                            break;

                        default:

                            // Response mode: rStart runs one second later and picks the event type
                            // from preferences.
                            mHandler.postDelayed(rStart, 1000);
                            Util.AutoLog("Autoreply --- Response mode");

                            break;
                    }
                } else {
                    // No settings row for this profile id, so there is nothing to reply with.
                    stopSelf();
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * Shows the running notification with sectCnt, the sent count loaded in getSettingFromDB or
     * updated in writeToSentBox, unless the user turned that notification off. With bCancel true
     * the old one is cancelled first, so it is posted again rather than replaced.
     */
    private void showStartServiceNotification(boolean bCancel) {
        boolean showAutoreplyNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_AUTOREPLY_RUNNING_NOTI), true);
        if (showAutoreplyNoti) {

            CharSequence noti_TickerText = getString(R.string.NOTIFY_TEXT_ENABLED_FOR);

            Notification notification = Util.setNotificationLatestEventInfo(_contextMain, noti_TickerText, sectCnt);
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (bCancel) {
                mNM.cancel(Consts.NOTI_AUTO_REPLY_SN);
            }
            mNM.notify(Consts.NOTI_AUTO_REPLY_SN, notification);
        }
    }

    /**
     * Builds the short summary of the reply texts and stores it under NOTI_CONTENT_TEXT. With
     * separate messages, SMS text "Driving now, will call later" and call text "In a meeting" give
     * " (Driving now, wi.../In a meeting...)": each text is cut to 15 characters.
     */
    private void saveNotiContentText() {
        String strText;
        StringBuilder noti_contentText = new StringBuilder();

        // With separate messages each enabled kind adds its own part; when neither is enabled the
        // result is just "...)".
        if (bUseDiffMsg) {
            if (bSmsRespond) {
                strText = smsResponseText;
                if (strText.length() > 0) {
                    noti_contentText.append(" (");
                    if (strText.length() >= 15)
                        noti_contentText.append(strText.substring(0, 15));
                    else
                        noti_contentText.append(strText.substring(0, strText.length()));
                } else {
                    noti_contentText.append(" (");
                }
            }

            // The ".../" separator is added only when the SMS part already wrote something;
            // otherwise this part opens its own bracket.
            if (bPhoneRespond) {
                if (noti_contentText.length() > 0)
                    noti_contentText.append(".../");
                else
                    noti_contentText.append(" (");
                strText = callResponseText;
                if (strText.length() > 0) {
                    if (strText.length() >= 15)
                        noti_contentText.append(strText.substring(0, 15));
                    else
                        noti_contentText.append(strText.substring(0, strText.length()));
                }
                noti_contentText.append("...)");
            } else {
                noti_contentText.append("...)");
            }
        } else {
            // One shared message is cut to 25 characters; e.g. a 30-character text shows its first
            // 25 followed by "...)".
            strText = smsResponseText;
            if (strText.length() > 0) {
                noti_contentText.append(" (");
                if (strText.length() >= 25)
                    noti_contentText.append(strText.substring(0, 25));
                else
                    noti_contentText.append(strText.substring(0, strText.length()));
                noti_contentText.append("...)");
            } else {
                // An empty shared text gives "(...)", without the leading space the other branches
                // use.
                noti_contentText.append("(...)");
            }
        }

        sp.edit().putString(NOTI_CONTENT_TEXT, noti_contentText.toString()).commit();
    }

    private void getApplicationParameters() {
        _contextMain = getApplicationContext();

        mDB = new MyDatabase(_contextMain);

        sp = PreferenceManager.getDefaultSharedPreferences(_contextMain);
    }

    /**
     * Parses the comma-separated ignore list. "(0441, 0332)" sets bNotIgnoreNumber and yields the
     * prefixes "0441" and "0332", so only those numbers get replies; without parentheses the same
     * prefixes are the numbers that get no reply.
     */
    private void getIgnoreList() {
        sIgnoreNumberList = sIgnoreNumberList.trim();
        int iLength = sIgnoreNumberList.length();

        if (iLength > 0) {
            // Both outer characters must be parentheses; replace then turns every parenthesis in
            // the text into a space before trimming.
            if (sIgnoreNumberList.charAt(0) == '(' && sIgnoreNumberList.charAt(iLength - 1) == ')') {
                bNotIgnoreNumber = true;
                sIgnoreNumberList = sIgnoreNumberList.replace('(', ' ');
                sIgnoreNumberList = sIgnoreNumberList.replace(')', ' ');
                sIgnoreNumberList = sIgnoreNumberList.trim();
            }

            // An empty entry between two commas stays in the list as "", and startsWith("")
            // matches every number in isInIgnoreList.
            String[] ignoreNumberList = sIgnoreNumberList.split(",");

            ignoreNumbers = new ArrayList<String>();
            for (int i = 0; i < ignoreNumberList.length; i++) {
                ignoreNumbers.add(ignoreNumberList[i].trim());
            }
        }
    }

    /**
     * Reads the settings row for the profile into fields and returns false when the row is
     * missing. Columns are read by fixed index, so the order of the pref table's columns must not
     * change.
     */
    private boolean getSettingFromDB(long profile_id) {
        boolean bResult = true;
        Cursor c;
        String selection = "_id = " + profile_id;

        c = mDB.queryPref(selection, null, null, "_id");

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            // Flag columns hold text, and Boolean.parseBoolean returns true only for "true" in any
            // letter case, so null or any other text gives false.
            bSmsRespond = Boolean.parseBoolean(c.getString(1));
            bPhoneRespond = Boolean.parseBoolean(c.getString(2));
            smsResponseText = c.getString(3);
            callResponseText = c.getString(4);
            strReplyFilter = c.getString(12);
            Util.AutoLog("ReplyFileter =" + strReplyFilter);
            bSentNoti = Boolean.parseBoolean(c.getString(13));
            bSaveMsgSent = Boolean.parseBoolean(c.getString(14));
            bUseDiffMsg = Boolean.parseBoolean(c.getString(15));
            bReplyOnce = Boolean.parseBoolean(c.getString(17));
            bSilentMode = Boolean.parseBoolean(c.getString(18));
            bIgnoreNumber = Boolean.parseBoolean(c.getString(19));
            sIgnoreNumberList = c.getString(20);
            // The prefix list is parsed only when the ignore option is on; otherwise the list is
            // emptied so isInIgnoreList finds nothing.
            if (bIgnoreNumber) getIgnoreList();
            else sIgnoreNumberList = "";
            bNoReplyReadMsg = Boolean.parseBoolean(c.getString(21));
            try {
                // A null or non-numeric value makes parseLong throw, and the catch restores the
                // 15000 fallback.
                lNoReplyReadMsgDelayTime = Long.parseLong(c.getString(22));
            } catch (Exception e) {
                lNoReplyReadMsgDelayTime = 15000;
            }
            bIncludeLoc = Boolean.parseBoolean(c.getString(23));
            bSmsAutoReading = Boolean.parseBoolean(c.getString(24));
            sExcludeSilentMode = c.getString(25);
            bHangUpCall = Boolean.parseBoolean(c.getString(26));
            sExcludeHangUp = c.getString(27);
            strNoReplyFilter = c.getString(28);
            Util.AutoLog("NoreplyFileter =" + strNoReplyFilter);
            strMatchKeyword = c.getString(29);
            strNoMatchKeyword = c.getString(30);

            // Loaded here so the running notification shows the current sent count.
            sectCnt = sp.getInt(getString(R.string.PKEY_SECT_CNT), 0);

            c.close();
        } else {
            // An empty cursor is still closed before the method reports failure.
            if (c != null)
                c.close();
            bResult = false;
        }

        return bResult;
    }

    /**
     * Persists the running profile and its options in one commit, then saves the notification
     * summary.
     */
    private void saveStartServiceParameter() {
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(RUNNING_PROFILE_NAME, running_profile_info.name);
        ed.putLong(RUNNING_PROFILE_ID, running_profile_info.id);
        ed.putLong(RUNNING_PROFILE_START, running_profile_info.start);
        ed.putLong(RUNNING_PROFILE_END, running_profile_info.stop);
        ed.putBoolean(AUTOREPLY_SERVICE_RUNNING, true);
        ed.putBoolean(SMS_RESPOND, bSmsRespond);
        ed.putBoolean(PHONE_RESPOND, bPhoneRespond);
        ed.putBoolean(NO_REPLY_READ_MSG, bNoReplyReadMsg);
        ed.putLong(NO_REPLY_READ_MSG_DELAY_TIME, lNoReplyReadMsgDelayTime);
        ed.putBoolean(SILENT_MODE, bSilentMode);
        ed.putString(EXCLUDE_SILENT_MODE, sExcludeSilentMode);
        ed.putBoolean(SENT_NOTI, bSentNoti);
        ed.putBoolean(SMS_AUTO_READING_MODE, bSmsAutoReading);
        // Clears any pending call number, so a response pass started without a new one stops in
        // rStart.
        ed.putString(SENT_INFO_NUMBER, "");
        ed.putBoolean(HANG_UP_CALL, bHangUpCall);
        ed.putString(EXCLUDE_HANG_UP, sExcludeHangUp);
        ed.commit();

        // Must follow the settings load, since it reads smsResponseText and callResponseText.
        saveNotiContentText();
    }

    /**
     * Stores the current ringer mode before any change, so the mode in force before the profile
     * stays in preferences. It switches to silent only when the profile asks for it, and marks
     * pkey_ringer_mode_set in either case.
     */
    private void checkSilentMode() {
        AudioManager am = (AudioManager) _contextMain.getSystemService(AUDIO_SERVICE);
        sp.edit().putInt("pkey_cur_ringer_mode", am.getRingerMode()).commit();
        if (bSilentMode) {
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

        sp.edit().putBoolean("pkey_ringer_mode_set", true).commit();
    }

    /**
     * When the profile enables automatic SMS reading, this turns the reader preference on, shows
     * its notification if the user wants it, and starts the widget update service with the
     * FROM_ACTIVITY origin.
     */
    private void checkSmsAutoReading() {
        if (bSmsAutoReading) {
            sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING), true).commit();
            boolean bShowReaderNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_READER_NOTI), false);

            if (bShowReaderNoti)
                SmsReaderSettingPref.showNotification(this, true);

            Intent i = new Intent(this, SmsReaderUpdateWidgetService.class);
            i.putExtra("call_from", SmsReaderUpdateWidgetService.FROM_ACTIVITY);
            startService(i);
        }
    }

    /**
     * Sets the locale, opens the database and preferences, and takes the wake lock before
     * onStartCommand runs.
     */
    @Override
    public void onCreate() {
        Util.setLocale(getBaseContext());

        getApplicationParameters();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AutoReplyService");
        wl.acquire();
    }

    /**
     * Picks the profile id from the "profile_id" extra (0 if absent) when extras exist, else from
     * RUNNING_PROFILE_ID (-1 if never saved). The chain starts only once per instance, because
     * mHandler is created just once; later starts only overwrite iServiceMode and
     * running_profile_info, which the running chain then reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retValue = START_NOT_STICKY;

        try {

            if (intent != null) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    iServiceMode = extras.getInt(SERVICE_MODE, 0);
                    running_profile_info.id = extras.getLong("profile_id");
                } else {
                    running_profile_info.id = sp.getLong(RUNNING_PROFILE_ID, -1);
                }
            } else {
                running_profile_info.id = sp.getLong(RUNNING_PROFILE_ID, -1);
            }

            // Short-circuit order matters: the database is not queried for -1, and a missing
            // profile row ends the service.
            if (running_profile_info.id != -1 && setRunningProfileInfo(running_profile_info.id)) {
                if (mHandler == null) {
                    mHandler = new Handler();
                    mHandler.post(rInitialize);
                    Util.AutoLog("AutoreplyServiceRunning : startInit");
                }
                Util.AutoLog("AutoreplyServiceRunning : " + running_profile_info.id);
                // Asks the system to restart the service with this same intent if its process is
                // killed; failed starts return START_NOT_STICKY so they are not restarted.
                retValue = START_REDELIVER_INTENT;
            } else {
                stopSelf();
            }
        } catch (Exception e) {
            stopSelf();
        }

        return retValue;
    }

    // get the specific ProfileInfo
    private boolean setRunningProfileInfo(long profile_id) {
        // Copies name, start and end from the profile row into running_profile_info and reports
        // whether the row exists; the cursor is closed on both paths.
        boolean bResult = false;
        Cursor cTemp = null;

        String selection = "_id=" + profile_id;
        cTemp = mDB.queryProfile(selection, null, null, null);
        if (cTemp != null) {
            if (cTemp.moveToFirst()) {
                running_profile_info.name = cTemp.getString(cTemp.getColumnIndex("name"));
                running_profile_info.start = cTemp.getLong(cTemp.getColumnIndex("start"));
                running_profile_info.stop = cTemp.getLong(cTemp.getColumnIndex("end"));
                cTemp.close();
                bResult = true;
            } else {
                cTemp.close();
            }
        }
        return bResult;
    }

    /**
     * Returns false only when the saved profile option skips messages already read and the current
     * message has read status 1. The option is read from preferences, as saved in start mode,
     * rather than from the field.
     */
    private boolean IsReadNoReplyOffOrNotRead() {
        boolean bNoReplyReadMsg = sp.getBoolean(NO_REPLY_READ_MSG, false);
        if (bNoReplyReadMsg && reply_info.readStatus == 1) {
            Util.AutoLog("message already read");
            return false;
        } else
            return true;
    }

    /**
     * Reports whether this number already triggered a reply within the invalid period, 300000 ms
     * (five minutes). E.g. the same number 200000 ms after the last one is a repeat; at 300001 ms
     * it is not. A number that passes is stored with the current time, so this call also records
     * it.
     */
    private boolean IsInvalidPreviousNumber(String number) {
        // check duplicate incoming phone number
        String prevIncomingNum = sp.getString(_contextMain.getString(R.string.PKEY_PREV_INCOMING_NO), "");
        long sysTime = System.currentTimeMillis();
        long prevTimeStamp = sp.getLong(_contextMain.getString(R.string.PKEY_PREV_INCOMING_TIME_STAMP), 0);
        long diff = sysTime - prevTimeStamp;
        long lInvalidTime = 300000;
        boolean bInvalidPeriod = sp.getBoolean(_contextMain.getString(R.string.PKEY_INVALID_PERIOD), true);

        //check is period invalid
        if (!bInvalidPeriod) lInvalidTime = 0;

        if (diff <= lInvalidTime && prevIncomingNum.equals(number)) {
            Util.AutoLog("InvalidPeriod true" + lInvalidTime);
            return true;
        } else {
            sp.edit().putString(_contextMain.getString(R.string.PKEY_PREV_INCOMING_NO), number).commit();
            sp.edit().putLong(_contextMain.getString(R.string.PKEY_PREV_INCOMING_TIME_STAMP), sysTime).commit();
            return false;
        }
    }

    /**
     * Starts a response pass from the pending event in preferences. Messages clear
     * reply_info.number and go to the matching scan; a call goes straight to the time check unless
     * its number is empty or a repeat.
     */
    private final Runnable rStart = new Runnable() {

        @Override
        public void run() {
            try {
                reply_info.id = 0;
                reply_info.number = sp.getString(SENT_INFO_NUMBER, "");
                reply_info.time = sp.getLong(SENT_INFO_TIME, 0);
                reply_info.type = sp.getInt(SENT_INFO_TYPE, TYPE_SMS);

                if (reply_info.type == TYPE_MMS) {
                    reply_info.number = "";
                    mHandler.post(rMmsAutoReply);
                } else if (reply_info.type == TYPE_SMS) {
                    reply_info.number = "";
                    mHandler.post(rSmsAutoReply);
                } else {
                    if (reply_info.number.equals("") || IsInvalidPreviousNumber(reply_info.number))
                        stopSelf();
                    else
                        mHandler.post(rCheckTime);
                }

            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * Finds the next unanswered MMS and starts the reply chain for it. It records that message's
     * id as the new baseline and counts it toward the limit of 10; when no message qualifies, it
     * refreshes the baseline and ends the service.
     */
    private final Runnable rMmsAutoReply = new Runnable() {

        @Override
        public void run() {
            long lastDateTime = sp.getLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis());
            Cursor c = null;

            // Searches from the later of the saved baseline time and ten minutes ago (600000 ms);
            // a baseline an hour old is clamped to now minus 600000, the same window rCheckTime
            // accepts.
            long lowerLimitValidTime = System.currentTimeMillis() - 10 * 60 * 1000;

            if (lastDateTime > lowerLimitValidTime) {
                c = Util.getMmsByDate(_contextMain, lastDateTime);
            } else {
                c = Util.getMmsByDate(_contextMain, lowerLimitValidTime);
            }

            // Nothing new, or 10 replies already sent by this instance: the baseline moves to now
            // and the newest id, so these messages are not considered again.
            if (c == null || c.getCount() <= 0 || iSentCount >= 10) {
                sp.edit().putLong(PKEY_AUTOREPLY_LAST_MMS_ID, Util.getLastMmsId(_contextMain)).commit();
                sp.edit().putLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis()).commit();

                stopSelf();
            } else {
                Util.AutoLog("ReceivedMmsMsgCnt" + c.getCount());

                c.moveToFirst();
                boolean bAutoreplyNeeded = false;
                long lastMmsId = sp.getLong(PKEY_AUTOREPLY_LAST_MMS_ID, 0);
                long msgId;

                // A baseline id of 0 means no MMS existed at start. Scanning then goes ahead only
                // if the newest id is 1, the first one stored; with baseline 0 and newest id 7 the
                // loop is skipped and the baseline jumps to 7.
                if (lastMmsId > 0 || Util.getLastMmsId(_contextMain) == 1) {
                    do {
                        msgId = c.getLong(c.getColumnIndex("_id"));

                        if (msgId > lastMmsId) {
                            String replyNumber = Util.getMmsAddressByMsgId(_contextMain, msgId);

                            // The stored MMS date is multiplied by 1000 to get milliseconds, so it
                            // compares with System.currentTimeMillis in rCheckTime.
                            reply_info.time = c.getLong(c.getColumnIndex("date")) * 1000;
                            reply_info.readStatus = c.getInt(c.getColumnIndex("read"));

                            if (IsReadNoReplyOffOrNotRead()) {
                                // reply_info.number holds the last number answered in this pass,
                                // so consecutive messages from one sender get one reply.
                                // IsInvalidPreviousNumber is evaluated last because it records the
                                // number when it passes.
                                if (!replyNumber.equals("") && !replyNumber.equals(reply_info.number) && !IsInvalidPreviousNumber(replyNumber)) {
                                    reply_info.id = msgId;
                                    reply_info.number = replyNumber;

                                    // The id is saved before the reply is sent, so the next scan
                                    // after this reply, sent or failed, starts past this message.
                                    mHandler.post(rCheckTime);
                                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_MMS_ID, msgId).commit();
                                    iSentCount++;
                                    bAutoreplyNeeded = true;
                                    break;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }

                // No message qualified, so the pass ends with a fresh baseline.
                if (!bAutoreplyNeeded) {
                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_MMS_ID, Util.getLastMmsId(_contextMain)).commit();
                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis()).commit();

                    stopSelf();
                }
            }

            if (c != null) c.close();
        }
    };

    /**
     * Same scan as rMmsAutoReply for SMS: the sender comes from the row's "address" column and the
     * date is already in milliseconds. Each reply ends by posting this again through
     * LoopBackFromStartOrStop, which walks the new messages one at a time.
     */
    private final Runnable rSmsAutoReply = new Runnable() {

        @Override
        public void run() {
            long lastDateTime = sp.getLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis());
            Cursor c = null;

            long lowerLimitValidTime = System.currentTimeMillis() - 10 * 60 * 1000;

            if (lastDateTime > lowerLimitValidTime) {
                c = Util.getAllSmsByDate(_contextMain, lastDateTime);
            } else {
                c = Util.getAllSmsByDate(_contextMain, lowerLimitValidTime);
            }

            if (c == null || c.getCount() <= 0 || iSentCount >= 10) {
                sp.edit().putLong(PKEY_AUTOREPLY_LAST_SMS_ID, Util.getLastSmsId(_contextMain)).commit();
                sp.edit().putLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis()).commit();

                stopSelf();
            } else {
                Util.AutoLog("ReceivedMsgCnt" + c.getCount());

                // If cursor has found anything
                c.moveToFirst();
                boolean bAutoreplyNeeded = false;
                long lastSmsId = sp.getLong(PKEY_AUTOREPLY_LAST_SMS_ID, 0);
                long msgId;

                // The same baseline-0 rule as for MMS: scanning goes ahead only when the newest
                // SMS id is 1.
                if (lastSmsId > 0 || Util.getLastSmsId(_contextMain) == 1) {
                    do {
                        msgId = c.getLong(c.getColumnIndex("_id"));

                        if (msgId > lastSmsId) {
                            String replyNumber = c.getString(c.getColumnIndex("address"));

                            reply_info.time = c.getLong(c.getColumnIndex("date"));
                            reply_info.readStatus = c.getInt(c.getColumnIndex("read"));

                            if (IsReadNoReplyOffOrNotRead()) {
                                if (!replyNumber.equals("") && !replyNumber.equals(reply_info.number) && !IsInvalidPreviousNumber(replyNumber)) {
                                    reply_info.id = msgId;
                                    reply_info.number = replyNumber;

                                    mHandler.post(rCheckTime);
                                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_SMS_ID, msgId).commit();
                                    iSentCount++;
                                    bAutoreplyNeeded = true;
                                    break;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }

                if (!bAutoreplyNeeded) {
                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_SMS_ID, Util.getLastSmsId(_contextMain)).commit();
                    sp.edit().putLong(PKEY_AUTOREPLY_LAST_TIME, System.currentTimeMillis()).commit();

                    stopSelf();
                }
            }

            if (c != null) c.close();
        }
    };

    /**
     * Checks that the profile is still active and the event is recent before the filters run.
     */
    private final Runnable rCheckTime = new Runnable() {
        public void run() {
            try {
                long currTime = System.currentTimeMillis();

                // check if it's time to stop
                if (running_profile_info.stop != -1 && running_profile_info.stop < currTime) {
                    // The profile's end time has passed: setStopAlarm gets the profile id and the
                    // current time, and no reply is sent.
                    ProfilePrefFragment.setStopAlarm(_contextMain, running_profile_info.id, System.currentTimeMillis());
                    stopSelf();
                } else {
                    // check whether time valid or not
                    long lowerLimitValidTime = currTime - 10 * 60 * 1000;
                    long upperLimitValidTime = currTime;

                    // Both bounds are exclusive: an event dated 11 minutes ago, or dated now or
                    // later, is skipped, and the pass moves on (for calls it ends).
                    if (reply_info.time > lowerLimitValidTime && reply_info.time < upperLimitValidTime) {
                        mHandler.post(rIsReplyOK);
                    } else {
                        LoopBackFromStartOrStop();
                    }
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * Runs the number and message filters; a refused number moves the pass to the next message.
     */
    private final Runnable rIsReplyOK = new Runnable() {
        public void run() {
            try {
                if (isReplyOK(reply_info.number)) {
                    // Each new reply starts with a fresh budget of three send attempts.
                    retryCnt = 0;
                    mHandler.post(rCheckLocation);
                    Util.AutoLog("AutoreplySeviceOK : rIsReplyOk");
                } else {
                    Util.AutoLog("AutoreplySeviceStop : rIsReplyOk");
                    LoopBackFromStartOrStop();
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * When the reply must include the location, this starts LocationService and waits 3 s before
     * the first check; otherwise the send step runs at once.
     */
    private final Runnable rCheckLocation = new Runnable() {
        public void run() {
            try {
                if (bIncludeLoc) {
                    LocationService.bUpdating = true;
                    Intent i = new Intent(_contextMain, LocationService.class);
                    _contextMain.startService(i);

                    mHandler.postDelayed(rLoopSendOrRetry, 3000);
                } else {
                    mHandler.post(rLoopSendOrRetry);
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * Send attempts for the current reply, reset in rIsReplyOK and raised in rLoopWaitAck after a
     * failed send.
     */
    private int retryCnt = 0;
    private final Runnable rLoopSendOrRetry = new Runnable() {
        public void run() {
            try {
                // LocationService clears bUpdating when it is done; until then this step checks
                // again every 2 s.
                if (bIncludeLoc && LocationService.bUpdating) {
                    mHandler.postDelayed(rLoopSendOrRetry, 2000);
                } else {
                    // Emptying the pending call number here means a later rStart for a call
                    // without a new number stops instead of replying again.
                    sp.edit().putString(SENT_INFO_NUMBER, "").commit();

                    // retryCnt goes 0, 1, 2 across attempts, so at most three sends are tried
                    // before the pass moves on.
                    if (retryCnt < 3) {
                        bWaitSentAckFlag = true;
                        bSentSuccess = false;
                        // Arms the handshake: the flag stays true until something clears it, and
                        // the timeout allows 60 polls of 500 ms, which is 30 seconds.
                        resetTimeOutTimer();

                        // A send that cannot start has no acknowledgement to wait for, so the flag
                        // is dropped and the pass moves on.
                        if (respond(reply_info.number, false)) {
                            mHandler.postDelayed(rLoopWaitAck, 500);
                        } else {
                            bWaitSentAckFlag = false;
                            LoopBackFromStartOrStop();
                        }
                    } else {
                        LoopBackFromStartOrStop();
                    }
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    /**
     * Polls left before the acknowledgement wait gives up, set to 60 by resetTimeOutTimer.
     */
    private int timeOutCnt;
    private final Runnable rLoopWaitAck = new Runnable() {

        @Override
        public void run() {
            try {
                // bWaitSentAckFlag and bSentSuccess are public static, so code outside this class
                // can change them between polls; this step reads them every 500 ms.
                if (bWaitSentAckFlag) {
                    if (timeOutCnt > 0) {
                        timeOutCnt--;
                        mHandler.postDelayed(rLoopWaitAck, 500);
                    } else {
                        bWaitSentAckFlag = false;
                        LoopBackFromStartOrStop();
                    }
                } else {
                    if (bSentSuccess) {
                        writeToSentBox(true);
                        LoopBackFromStartOrStop();
                    } else {
                        // Acknowledged as failed: try again after 500 ms, and rLoopSendOrRetry
                        // stops once retryCnt reaches 3.
                        retryCnt++;
                        mHandler.postDelayed(rLoopSendOrRetry, 500);
                    }
                }
            } catch (Exception e) {
                stopSelf();
            }
        }
    };

    private void resetTimeOutTimer() {
        timeOutCnt = 60;
    }

    // write to content://sms/sent, sectCnt
    private void writeToSentBox(boolean bSuccess) {
        // Runs after a confirmed send. It optionally copies the reply to the SMS sent box, logs
        // history, adds the number to the reply-once table, and updates the sent count or the
        // running notification. Exceptions are swallowed, so rLoopWaitAck still loops back.
        try {
            if (bSaveMsgSent && bSuccess) {
                String prefixBody = getString(R.string.TEXT_AutoSMS_replies);
                ContentValues values = new ContentValues();
                values.put("address", reply_info.number);
                values.put("body", prefixBody + " " + autoReplyText);
                // The sent-box body is the resource prefix, a space, then the text chosen in
                // respond.
                getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            }

            saveHistory();

            // Numbers stored here are refused by the reply-once check in isReplyOK on later
            // events.
            if (bReplyOnce) {
                mDB.insertReplyOnce(reply_info.number);
            }

            // The counter lives in preferences, so it persists across service runs; e.g. 4 becomes
            // 5, is saved, and the notification shows 5.
            if (bSentNoti) {
                sectCnt = sp.getInt(getString(R.string.PKEY_SECT_CNT), 0);
                sectCnt++;

                sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), sectCnt).commit();
                notifyMessageSentCount(AutoReplyService.this, true, sectCnt);
            } else {
                showStartServiceNotification(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * After a reply or a skip, message passes rescan for the next new message; a call pass ends
     * here.
     */
    private void LoopBackFromStartOrStop() {
        if (reply_info.type == TYPE_MMS)
            mHandler.post(rMmsAutoReply);
        else if (reply_info.type == TYPE_SMS)
            mHandler.post(rSmsAutoReply);
        else
            stopSelf();
    }

    /**
     * Stops LocationService, removes the queued steps listed below from mHandler, closes mDB and
     * sets it to null, then releases the wake lock taken in onCreate.
     */
    @Override
    public void onDestroy() {
        Intent i = new Intent(_contextMain, LocationService.class);
        stopService(i);

        if (mHandler != null) {
            mHandler.removeCallbacks(rInitialize);
            mHandler.removeCallbacks(rStart);
            mHandler.removeCallbacks(rCheckLocation);
            mHandler.removeCallbacks(rCheckTime);
            mHandler.removeCallbacks(rIsReplyOK);
            mHandler.removeCallbacks(rLoopSendOrRetry);
            mHandler.removeCallbacks(rLoopWaitAck);
        }
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }

        releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Strips separators from the number and tests it against each stored prefix; e.g.
     * "0441-234-567" becomes "0441234567", which starts with "0441". The list is used only when
     * sIgnoreNumberList is non-empty.
     */
    private boolean isInIgnoreList(String sNo) {
        String s = PhoneNumberUtils.stripSeparators(sNo);
        boolean found = false;
        if (sIgnoreNumberList.length() > 0) {
            for (int i = 0; i < ignoreNumbers.size(); i++) {
                try {
                    // An entry that throws is treated as no match, and the loop goes on to the
                    // next one.
                    if (s.startsWith(ignoreNumbers.get(i), 0)) {
                        found = true;
                        break;
                    }
                } catch (Exception e) {
                    found = false;
                }
            }
        }
        return found;
    }

    private boolean isReplyOK(String incomingNumber) {
        // Checks run in order: ignore list, reply-once table, no-reply filter, then the reply
        // filter, and the first refusal returns false. "All" returns true at once; a group id
        // returns the group result directly; other filters fall through to the final true. Any
        // exception, including from a null filter, returns false.
        Util.AutoLog("IsReplyOk :" + incomingNumber);
        try {

            //4. Check number in ignore list - out if ignore contacts list
            if (bIgnoreNumber) {
                // bNotIgnoreNumber flips the meaning: with a parenthesised list, a number outside
                // it is refused; otherwise a number inside it is refused.
                boolean bInList = isInIgnoreList(incomingNumber);
                if (bNotIgnoreNumber) {
                    if (!bInList)
                        return false;
                } else {
                    if (bInList)
                        return false;
                }
            }

            //5. check in ReplyOnce list
            if (bReplyOnce) {
                String selection = "number = ?";
                String[] args = new String[]{incomingNumber};
                Cursor c = mDB.queryReplyOnce(selection, args, null);

                // Any row for this number means a reply was already sent under the reply-once
                // option.
                if (c != null && c.moveToFirst()) {
                    c.close();
                    Util.AutoLog("InReplyOnceList");
                    return false;
                } else {
                    if (c != null) c.close();
                }
            }
            //6. check in NO REPLY LIST
            if (isInNoReplyList(incomingNumber)) {
                Util.AutoLog("In NO REPLY LIST");
                return false;
            }


            //7. check in reply list
            //Contacts Only
            if (strReplyFilter.equals("All"))
                return true;
            else if (strReplyFilter.equals("Contacts Only")) {
                String[] contactInfo = getContactId_Name(_contextMain, incomingNumber);
                Util.AutoLog("ContactsId " + contactInfo[0]);

                // An empty contact id means no contact matched, so a number outside the contacts
                // is refused.
                if (contactInfo[0].equals("")) {
                    Util.AutoLog("ContactsOnly   false");
                    return false;
                }
            }

            //Exclude Contacts
            else if (strReplyFilter.equals("ExcludeContacts")) {
                // A number that matches a contact is refused.
                if (!getContactId_Name(_contextMain, incomingNumber)[0].equals(""))
                    return false;
            }
            //White List + Others
            else if (strReplyFilter.equals("White List")) {//white list
                //Check if it is in white List
                MyDatabase.MYLIST_TABLE_NAME = "mylist";
                // The table isInWhiteBlackList queries is chosen by setting the static
                // MyDatabase.MYLIST_TABLE_NAME just before the call; "Black List" sets it the same
                // way.
                if (!isInWhiteBlackList(incomingNumber))
                    return false;
            }
            //Black List + Others
            else if (strReplyFilter.equals("Black List")) {//black list
                //Check if it is in black List
                MyDatabase.MYLIST_TABLE_NAME = "blacklist";
                if (isInWhiteBlackList(incomingNumber))
                    return false;
            } else if (strReplyFilter.equals("Keyword")) {
                // Keywords are tested only for SMS; for MMS and calls the Keyword filter lets the
                // reply through.
                if (reply_info.type == TYPE_SMS) {
                    // Matching is case-insensitive substring: with keywords "late,Meeting" and the
                    // message "see you LATER", the upper-cased text contains "LATE", so the reply
                    // goes ahead. Empty keywords are skipped.
                    String msg = sp.getString("pkey_fwd_sender_msg", "").toUpperCase();
                    String[] keywordList = strMatchKeyword.split(",");
                    boolean bMatchKeyword = false;

                    for (int i = 0; i < keywordList.length; i++) {
                        if (!keywordList[i].equals(""))
                            if (msg.contains(keywordList[i].toUpperCase())) {
                                bMatchKeyword = true;
                                break;
                            }
                    }
                    if (!bMatchKeyword)
                        return false;
                }
            } else {
                // Any other filter value is a group id. Rows of that group whose number ends like
                // the caller's are fetched and compared with Util.isSameContact.
                String selection = "group_id = ? AND number LIKE ? ";
                int iLength = incomingNumber.length();
                String searchNumber = incomingNumber;

                // Only the last four characters are matched, e.g. "0123456789" is searched as
                // "%6789"; a number of four or fewer characters is matched whole, with no
                // wildcard.
                if (iLength > 4) {
                    searchNumber = "%" + incomingNumber.substring(iLength - 4, iLength);
                }

                String[] args = new String[]{strReplyFilter, searchNumber};
                Cursor c = mDB.queryGroupDetail(selection, args, null);

                if (c.moveToFirst()) {
                    String num2;
                    do {
                        num2 = c.getString(c.getColumnIndex("number"));
                        if (Util.isSameContact(incomingNumber, num2)) {
                            c.close();
                            return true;
                        }
                    } while (c.moveToNext());
                }

                c.close();
                // No stored number matched, so membership is decided through the phone's contacts
                // by isInGroup.
                return isInGroup(_contextMain, incomingNumber, strReplyFilter);
            }
        } catch (Exception e) {
            return false;
        }

        Util.AutoLog("REPLY OK");
        return true;
    }

    /**
     * Returns true when the number or message falls under the no-reply filter. A null or "None"
     * filter returns false, "Contacts Only" blocks known contacts, "Keyword" blocks SMS text
     * containing any strNoMatchKeyword entry, and other values are group ids checked as in
     * isReplyOK.
     */
    private boolean isInNoReplyList(String incomingNumber) {

        if (strNoReplyFilter == null)
            return false;
        else if (strNoReplyFilter.equals("None"))
            return false;
        //Contacts Only

        else if (strNoReplyFilter.equals("Contacts Only")) {
            if (!getContactId_Name(_contextMain, incomingNumber)[0].equals(""))
                return true;
        } // keyword check
        else if (strNoReplyFilter.equals("Keyword")) {
            // As in the reply filter, keywords apply only to SMS; MMS and calls are not blocked by
            // them.
            if (reply_info.type == TYPE_SMS) {
                String msg = sp.getString("pkey_fwd_sender_msg", "").toUpperCase();
                String[] keywordList = strNoMatchKeyword.split(",");

                for (int i = 0; i < keywordList.length; i++) {
                    if (!keywordList[i].equals(""))
                        if (msg.contains(keywordList[i].toUpperCase())) {
                            return true;
                        }
                }
            }
        } else {
            String selection = "group_id = ? AND number LIKE ? ";
            int iLength = incomingNumber.length();
            String searchNumber = incomingNumber;

            if (iLength > 4) {
                searchNumber = "%" + incomingNumber.substring(iLength - 4, iLength);
            }

            String[] args = new String[]{strNoReplyFilter, searchNumber};
            Cursor c = mDB.queryGroupDetail(selection, args, null);

            if (c.moveToFirst()) {
                String num2;
                do {
                    num2 = c.getString(c.getColumnIndex("number"));
                    if (Util.isSameContact(incomingNumber, num2)) {
                        c.close();
                        return true;
                    }
                } while (c.moveToNext());
            }

            c.close();
            if (isInGroup(_contextMain, incomingNumber, strNoReplyFilter))
                return true;
        }
        return false;
    }

    /**
     * Decides group membership through the contacts provider. PhoneLookup gives the id of each
     * contact with that number, and the group-detail table is then asked for a row with the group
     * id and any of those ids as agg_contact_id. Null or empty input, a failed lookup, no contact
     * or a query error return false. It opens and closes its own MyDatabase, so it works from a
     * static call.
     */
    public static boolean isInGroup(Context context, String incomingNumber, String groupId) {
        if (incomingNumber == null || groupId == null || context == null) {
            return false;
        }

        if (incomingNumber.equals("") || groupId.equals("")) {
            return false;
        }

        ContentResolver cr = context.getContentResolver();

        Uri uri = null;
        try {
            // Uri.encode escapes the number so characters such as '#' or '/' stay inside the
            // lookup path.
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
        } catch (NullPointerException e) {
            return false;
        }

        String[] projection = new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };
        Cursor contactCursor;
        try {
            contactCursor = cr.query(uri, projection, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME);
        } catch (IllegalArgumentException e) {
            return false;
        }

        String selection = null;
        ArrayList<String> arglist = new ArrayList<String>();

        // One "agg_contact_id = ?" clause is added per contact found, joined with OR.
        if (contactCursor.moveToFirst()) {
            do {
                if (selection == null) {
                    selection = "agg_contact_id = ? ";
                } else {
                    selection = selection + " OR agg_contact_id = ? ";
                }
                arglist.add(contactCursor.getString(0));
            } while (contactCursor.moveToNext());
        } else {
            if (contactCursor != null)
                contactCursor.close();

            return false;
        }

        if (contactCursor != null) {
            contactCursor.close();
        }

        // group id is bound as the first selection argument
        arglist.add(0, groupId);
        // The group id goes first to match the first placeholder; two contacts with ids 12 and 40
        // give the arguments [groupId, "12", "40"].
        String[] args = new String[arglist.size()];
        arglist.toArray(args);

        if (selection != null) {
            // The OR clauses are bracketed so the group condition applies to all of them.
            selection = "group_id = ? AND (" + selection + ")";
            MyDatabase myDB = new MyDatabase(context);

            try {
                Cursor groupdetailCursor = myDB.queryGroupDetail(selection, args, null);
                if (groupdetailCursor.moveToFirst()) {
                    if (groupdetailCursor != null)
                        groupdetailCursor.close();
                    if (myDB != null)
                        myDB.close();
                    return true;
                } else {
                    if (groupdetailCursor != null)
                        groupdetailCursor.close();
                    if (myDB != null)
                        myDB.close();
                    return false;
                }
            } catch (Exception e) {
                if (myDB != null)
                    myDB.close();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns {contact id, display name} for the first PhoneLookup match, ordered by display name.
     * Without a match the id stays empty and the name is the number itself; a null number gives
     * the name "Unknown Number".
     */
    public static String[] getContactId_Name(Context ct, String incomingNumber) {
        String[] retStr = new String[2];

        retStr[0] = "";
        retStr[1] = incomingNumber;

        if (incomingNumber == null) {
            retStr[1] = "Unknown Number";
            return retStr;
        }

        ContentResolver cr = ct.getContentResolver();
        Uri uri = null;

        try {
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
        } catch (NullPointerException e) {
            Util.AutoLog(e.toString());
            return retStr;
        }

        String[] projection = new String[]{
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };

        Cursor c;
        try {
            c = cr.query(uri, //The content URI of the phone contacts
                    projection, //The columns to return for each row
                    null, //Selection criteria
                    null, //Selection criteria
                    ContactsContract.PhoneLookup.DISPLAY_NAME); //The sort order for the returned rows
        } catch (IllegalArgumentException e) {
            Util.AutoLog(e.toString());
            return retStr;
        }
        // Only the first row is used when several contacts share the number.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();

            retStr[0] = c.getString(0);
            retStr[1] = c.getString(1);

            Util.AutoLog("retStr " + retStr[0] + "/" + retStr[1]);
        }

        if (c != null)
            c.close();

        return retStr;
    }

    /**
     * Finds the contact id for the number, then asks the list table named by
     * MyDatabase.MYLIST_TABLE_NAME for a selected row (is_selected = 1) with that id. mDB is
     * reopened if it was set to null.
     */
    private boolean isInWhiteBlackList(String incomingNumber) {
        String[] contactInfo = getContactId_Name(_contextMain, incomingNumber);

        if (mDB == null) {
            mDB = new MyDatabase(_contextMain);
        }

        String selection = "_id = ?  AND is_selected = 1";
        String[] args = new String[]{contactInfo[0]};
        Cursor c = mDB.queryAllMyList(selection, args, null, "_id");

        if (c.getCount() > 0) {
            c.moveToFirst();
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }
    }

    /**
     * Chooses the reply text, optionally appends the last known location, and starts the send with
     * a broadcast PendingIntent. The bRetry argument is not used here; the attempt count is passed
     * on as retryCnt.
     */
    private boolean respond(String _to, boolean bRetry) {
        // With separate messages, SMS gets the SMS text while calls and MMS get the call text;
        // otherwise every type gets the SMS text.
        if (bUseDiffMsg) {
            if (reply_info.type == TYPE_SMS)
                autoReplyText = smsResponseText;
            else
                autoReplyText = callResponseText;
        } else {
            autoReplyText = smsResponseText;
        }

        // Location text A and map text B become A, a newline, then B. The block is added after
        // "\nMy Location @" with the fix time as MMM dd, yyyy plus the device's time format; an
        // empty combined string adds nothing.
        if (bIncludeLoc) {
            String sLocAddress = sp.getString("pkey_cur_loc", "");
            if (!sLocAddress.equals(""))
                sLocAddress = sLocAddress + "\n";

            sLocAddress = sLocAddress + sp.getString("pkey_cur_loc_in_map", "");
            long lLocTime = sp.getLong("pkey_cur_loc_time", 0);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lLocTime);

            if (!sLocAddress.equals(""))
                autoReplyText += "\nMy Location @" + DateFormat.format("MMM dd, yyyy ", cal) + DateFormat.getTimeFormat(_contextMain).format(cal.getTime()) + " : " + sLocAddress;
        }

        Util.AutoLog(_to + ": " + autoReplyText);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated sends share one PendingIntent for
        // this action instead of creating new ones.
        Intent intent = new Intent("com.valdafen.autoresponder.autoreply.AUTOREPLY_SENT");
        PendingIntent piSent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The boolean result tells rLoopSendOrRetry whether to wait for an acknowledgement.
        return Util.sendSMS(this, autoReplyText, _to, piSent, retryCnt);
    }

    /**
     * Static, so other components can refresh the running notification with a sent count. The
     * ticker text is shown only when asked for, and the whole notification is suppressed when the
     * user turned it off.
     */
    public static void notifyMessageSentCount(Context ct, boolean bShowTickerText, int Cnt) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        boolean showAutoreplyNoti = sp.getBoolean(ct.getString(R.string.PKEY_SHOW_AUTOREPLY_RUNNING_NOTI), true);
        if (showAutoreplyNoti) {
            CharSequence noti_TickerText = "";
            if (bShowTickerText) {
                noti_TickerText = ct.getString(R.string.NOTIFY_TEXT_TOTAL_MSG_SENT) + " " + Cnt;
            }

            Notification notification = Util.setNotificationLatestEventInfo(ct, noti_TickerText, Cnt);
            NotificationManager mNM = (NotificationManager) ct.getSystemService(NOTIFICATION_SERVICE);

            // Cancelling before notify makes the system post the notification again rather than
            // update it silently.
            mNM.cancel(Consts.NOTI_AUTO_REPLY_SN);
            mNM.notify(Consts.NOTI_AUTO_REPLY_SN, notification);
        }
    }

    /**
     * Logs each sent reply in the history table with the caller's contact name, or the number when
     * no contact matches, and the current time as milliseconds text.
     */
    private void saveHistory() {
        // put history info to DB
        // insert history into DB including name
        Calendar rightNow = Calendar.getInstance();
        String strCallerName = "";
        strCallerName = strCallerName + getContactId_Name(_contextMain, reply_info.number)[1];
        String strDateTime = (Long.toString(rightNow.getTimeInMillis()));

        if (mDB == null) {
            mDB = new MyDatabase(_contextMain);
        }
        // Points the static table name at "history" before the insert, since MyDatabase reads it
        // from that shared field.
        MyDatabase.HISTORY_TABLE_NAME = "history";
        mDB.insertHistory(0L, strCallerName, strDateTime);
    }

    /**
     * Setting wl to null after release makes a second call do nothing.
     */
    private void releaseWakeLock() {
        if (wl != null) {
            wl.release();
            wl = null;
        }
    }

    /**
     * The event being answered: id is the message row id (0 for calls and before a message is
     * chosen), time is in milliseconds, type is one of the TYPE_ values, and readStatus 1 means
     * already read.
     */
    public class ReplyInfo {
        public long id;
        public String number;
        public long time;
        public int type;
        public int readStatus;
    }

    /**
     * The profile in force; stop is compared with the current time in rCheckTime, and -1 means no
     * end time.
     */
    public class RunningProfileInfo {
        public long id;
        public String name;
        public long start;
        public long stop;
    }

    /**
     * Sent-reply count shown in notifications, loaded from PKEY_SECT_CNT in getSettingFromDB and
     * raised in writeToSentBox.
     */
    private int sectCnt;
}
