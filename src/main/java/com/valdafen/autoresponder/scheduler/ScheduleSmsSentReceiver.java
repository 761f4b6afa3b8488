/*
 * Receives the result of a scheduled SMS send and hands it to ScheduleSmsService through its
 * static fields, which rLoopWaitAck polls every half second.
 */
package com.valdafen.autoresponder.scheduler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleSmsSentReceiver extends BroadcastReceiver {
	public static final String SCHEDULE_SENT = "com.valdafen.autoresponder.scheduler.SCHEDULE_SENT";

	public void onReceive(Context context, Intent intent) {

		String strAction = intent.getAction();

		if (strAction.equals(SCHEDULE_SENT)) {
			// The result code is the one supplied with the SCHEDULE_SENT broadcast.
			// bWaitSentAckFlag is cleared only after bSentSuccess and retryCnt are set, so the
			// waiting loop reads a complete result.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				// 發送成功
				ScheduleSmsService.bSentSuccess = true;
				break;
			default:
				// 所有失敗狀況
				ScheduleSmsService.bSentSuccess = false;
				ScheduleSmsService.retryCnt++;
				break;
			}
			ScheduleSmsService.bWaitSentAckFlag = false;
		}

	}
}
