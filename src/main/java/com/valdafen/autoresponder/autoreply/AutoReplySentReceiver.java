/*
 * Records whether an autoreply SMS was sent, setting AutoReplyService's static success flag from
 * the broadcast result code, then clearing its wait-for-ack flag.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valdafen.autoresponder.Util;

/*
 * Receives the sent result of an autoreply SMS and reports it to AutoReplyService
 */
public class AutoReplySentReceiver extends BroadcastReceiver {

    public static final String AUTOREPLY_SENT = "com.valdafen.autoresponder.autoreply.AUTOREPLY_SENT";

    public AutoReplySentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(AUTOREPLY_SENT)) {

            // Only Activity.RESULT_OK counts as success; any other result code counts as failure
            // and is logged.
            if (getResultCode() == Activity.RESULT_OK) {

                /*
				 * report the result to AutoReplyService
				 */
                AutoReplyService.bSentSuccess = true;

            } else {
                AutoReplyService.bSentSuccess = false;

                Util.AutoLog("AutoreplySentReceiver: sent fail :" + getResultCode());
            }

			/* unblock */
            AutoReplyService.bWaitSentAckFlag = false;
        }

    }

}
