/*
 * Shows who sent an incoming SMS on a screen that wakes the device and appears over the lock
 * screen, and hands the message to ReaderService to be read aloud. onCreate decodes the "pdus"
 * extra, shows a display name for the sender, starts the service with the same extras, and after
 * three seconds begins polling the service's static ReaderService.bReaderServiceRunning flag once
 * a second, finishing once it clears. A touch anywhere stops the service and closes the screen
 * early. The wake lock taken in onCreate is released on touch, on the no-message path or in
 * onDestroy.
 */
package com.valdafen.autoresponder.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AutoReplyService;

public class SmsReadOut extends Activity {
    /**
     * Filled once in onCreate with one decoded SmsMessage per PDU; only element 0 is read
     * afterwards.
     */
    private SmsMessage[] messages = null;
    private TextView tvFrom;
    /**
     * Set back to null after release, so releaseWakeLock releases it at most once however many
     * paths call it.
     */
    private PowerManager.WakeLock wl = null;
    private Handler mHandler = new Handler();

    /**
     * check Reader service. If it was done reading, finish this activity
     */
    private Runnable r = new Runnable() {
        @Override
        public void run() {
            // Reposting itself each second keeps the activity open exactly while the service
            // reports it is reading; onDestroy removes any pending post.
            if (!ReaderService.bReaderServiceRunning) {
                finish();
            } else {
                mHandler.postDelayed(r, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());

        setContentView(R.layout.sms_read_out_layout);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
        // ON_AFTER_RELEASE keeps it lit a little longer after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "SmsReader");
        wl.acquire();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard without unlocking.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        tvFrom = (TextView) findViewById(R.id.tvFrom);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.get("pdus") != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {

                messages = new SmsMessage[pdus.length];

                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
            }
            // The sender is taken from the first decoded part only.
            String from = messages[0].getOriginatingAddress();
            // Element 1 of the returned array is what gets shown as the sender.
            String[] contactInfo = AutoReplyService.getContactId_Name(SmsReadOut.this, from);
            String displayName = contactInfo[1];
            tvFrom.setText(displayName);

            Intent rService = new Intent();
            rService.setClass(this, ReaderService.class);
            // The whole bundle, PDUs included, is forwarded so the service works from the same
            // message, with "action" set to "sms".
            rService.putExtras(bundle);
            rService.putExtra("action", "sms");
            startService(rService);

            // check reader service. if ReadingCompleted. then finish this
            // activity
            mHandler.postDelayed(r, 3000);

        } else {
            // With no extras or no message in them there is nothing to read, so the wake lock
            // taken above is dropped before finishing.
            releaseWakeLock();
            finish();
        }

    }

    @Override
    public void onDestroy() {
        // Dropping the pending poll stops it from calling finish on an activity that is already
        // gone.
        mHandler.removeCallbacks(r);
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every case only breaks and the method returns false, so each key, Back included, still
        // gets its normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    break;
                case KeyEvent.KEYCODE_BACK:
                    break;
                case KeyEvent.KEYCODE_HOME:
                    break;
                case KeyEvent.KEYCODE_MENU:
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stopping the service ends the reading before the screen closes.
        stopReaderService();
        releaseWakeLock();
        finish();
        return true;
    }

    /**
     * release Wake Lock
     */
    private void releaseWakeLock() {
        if (wl != null) {
            wl.release();
            wl = null;
        }
    }

    /**
     * Stop Reader Service
     */
    private void stopReaderService() {
        // An explicit intent for the same class that was started identifies the running service.
        Intent rService = new Intent();
        rService.setClass(this, ReaderService.class);
        stopService(rService);
    }

}
