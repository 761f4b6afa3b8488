/*
 * Turns the scheduler alarm into work: when the broadcast carries the schedule action, it starts
 * ScheduleSmsService marked as alarm-triggered and asking for the update action.
 */
package com.valdafen.autoresponder.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiverScheduleSms extends BroadcastReceiver {
	public static final String alarmActionScheduleSmsSevice = "com.valdafen.autoresponder.scheduler.SCHEDULE_SMS_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();

		// The PendingIntent from ScheduleSmsService.getSchedulerPendingIntent carries this action,
		// and a broadcast with any other action is ignored.
		if (strAction.equals(alarmActionScheduleSmsSevice)) {
			Intent backgrountService = new Intent(context,
					ScheduleSmsService.class);
			backgrountService.putExtra(ScheduleSmsService.SCHEDULE_ALARM_UP, true);
			backgrountService.putExtra(ScheduleSmsService.SCHEDULE_ACTION, ScheduleSmsService.SCHEDULE_UPDATE);
			context.startService(backgrountService);
		}
	}
}
