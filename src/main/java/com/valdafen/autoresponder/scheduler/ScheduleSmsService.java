/*
 * Sends scheduled SMS entries from the database and then arms an alarm for the next one. A start
 * command posts rStart, which opens a cursor over Pending and Birthday entries ordered by time.
 * From there rLoopStart takes the current row, rLoopNextRecipient walks its recipients,
 * rLoopSendOrRetry sends, and rLoopWaitAck polls the static flags that ScheduleSmsSentReceiver
 * sets. All steps chain through one Handler, so one message is in flight at a time and the cursor
 * row marks progress. stopSelf leads to onDestroy, where setScheduleAlarm settles missed entries
 * and sets the next wake-up.
 */
package com.valdafen.autoresponder.scheduler;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleSmsService extends Service {

	public static final String SCHEDULE_ACTION = "Action";
	public static final String SCHEDULE_SAVE = "save";
	public static final String SCHEDULE_UPDATE = "update";
	public static final String SCHEDULE_DELETE = "delete";
	/**
	 * This counts the attempts for the current recipient. rLoopNextRecipient resets it per
	 * recipient and ScheduleSmsSentReceiver raises it on each failed report, so with MAX_RETRY at
	 * 3 a recipient gets at most three tries.
	 */
	public static int retryCnt = 0;
	public static final String SCHEDULE_ALARM_UP = "AlarmUp";
	/**
	 * Every step of a run is posted to this handler, which is bound to the thread that creates the
	 * service, so the runnables never run at the same time.
	 */
	private Handler myHandler = new Handler();
	private boolean bAlarmUp = false;
	private String strAction = "";
	private MyDatabase mDB = null;
	/**
	 * Its current row is the entry that every runnable and writeToSentBox read from. It stays open
	 * from rStart until closeDatabase sets it back to null.
	 */
	private Cursor c = null;
	private Context ct = null;
	/**
	 * The partial wake lock is taken in onCreate and released in onDestroy, which keeps the CPU
	 * running through the half-second handler delays.
	 */
	private PowerManager.WakeLock wl = null;
	private SharedPreferences sp;
	private Runnable rStart = new Runnable() {
		// 開始
		public void run() {
			// The database is opened on first use and reused; closeDatabase nulls it, so the next
			// run opens a new one.
			if (mDB == null) {
				mDB = new MyDatabase(ct);
			}
			// 找出可發送的簡訊
			if (c != null)
				c.close();
			// Sent and Failed entries are left out. Ordering by time puts the oldest candidate
			// first, and that is the row rLoopStart examines first.
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = new String[] { "Pending", "Birthday" };
			c = mDB.queryScheduler(selection, selectionArgs, null, "time");
			if (c != null) {
				if (c.moveToFirst()) {
					// 開始發送
					rLoopStart.run();
				} else {
					stopSelf();
				}
			} else {
				stopSelf();
			}
		}
	};
	// 符合條件之簡訊群組
	private Calendar calStartTime;
	/**
	 * This holds the current entry's recurrence code; any value above 0 makes rLoopStart insert
	 * the next occurrence.
	 */
	private int iRecurrence;
	private long schedule_Id;
	private String message = "";
	/**
	 * It is set before each send and cleared by ScheduleSmsSentReceiver when the result arrives.
	 * rLoopWaitAck also clears it itself when it times out.
	 */
	public static boolean bWaitSentAckFlag = false;
	/**
	 * Handles the entry at the cursor: it sends the entry if it is due, otherwise it moves to the
	 * next row or ends the run.
	 */
	private Runnable rLoopStart = new Runnable() {
		// 開始指定某個簡訊群組
		public void run() {

			// 檢查時間，如超過10分鐘就放棄
			calStartTime = Calendar.getInstance();
			long lStart = c.getLong(c.getColumnIndex("time"));
			// A time of 0 or less leaves the start at now, so such an entry counts as due and is
			// sent at once.
			if (lStart > 0) {
				calStartTime.setTimeInMillis(lStart);
			}
			Calendar calCurrent = Calendar.getInstance();
			// An entry is sent only if it is due and less than ten minutes late. For example, with
			// a 12:00 start it is sent at 12:09 but not at 12:11. An entry more than ten minutes late
			// is passed over for the next one, and setScheduleAlarm marks it when the run ends; an
			// entry not yet due stops the run, and later entries are left for setScheduleAlarm.
			if (!calStartTime.after(calCurrent)
					&& (calCurrent.getTimeInMillis() - calStartTime
							.getTimeInMillis()) < 10 * 60000) {
				// 發送簡訊
				// 取得收件人
				String[] send_to = c.getString(
						c.getColumnIndex("send_to")).split(",");

				message = c.getString(c.getColumnIndex("msg"));
				schedule_Id = c.getLong(c.getColumnIndex("_id"));
				iRecurrence = c.getInt(c
						.getColumnIndex("recurrence"));
				// The next occurrence is inserted before any send, so a recurring entry is
				// rescheduled even if every recipient later fails.
				if (iRecurrence > 0) {
					// 更新重複排程
					updateRecurrentSchedue();
				}
				// This expands the comma-separated send_to into recipients. For example, "id:7,
				// abc" gives every number stored in group 7 followed by "abc".
				getGroupList(send_to);

				if (recipients != null) {
					noOfRecipients = recipients.size();
				} else {
					noOfRecipients = 0;
				}

				if (noOfRecipients > 0) {

					// 循環發送
					failedCnt = 0;
					// failedCnt is zeroed for each entry because writeToSentBox uses it to choose
					// between Sent and Failed for the entry as a whole.
					rLoopNextRecipient.run();

				} else if (c.moveToNext()) {
					// 發送下一個群組
					myHandler.post(rLoopStart);
				} else {
					stopSelf();
				}
			} else if (!calStartTime.after(calCurrent) && c.moveToNext()) {
				// 發送下一個群組
				myHandler.post(rLoopStart);
			} else {
				stopSelf();
			}
		}

	};
	/**
	 * noOfRecipients starts as the list size and is decremented before each send, so it then
	 * indexes the recipient in progress. With three recipients, indexes 2, 1 and 0 are sent in
	 * that order.
	 */
	ArrayList<String> recipients = null;
	int noOfRecipients = 0;

	/**
	 * Rebuilds recipients from scratch. A token starting with id: is read as a group id and
	 * replaced by every number in that group, and any other token is kept, trimmed. A group with
	 * no rows, or an id that fails to parse or query, adds one empty string, which is counted and
	 * sent to like any recipient.
	 */
	private void getGroupList(String[] saRecipients) {

		recipients = new ArrayList<String>();

		// 找出所有的收件人
		for (int i = 0; i < saRecipients.length; i++) {
			if (saRecipients[i].trim().startsWith("id:")) {
				Cursor cursor = null;
				try {
					cursor = mDB.queryGroupDetail("group_id"
							+ " = "
							+ Long.parseLong(saRecipients[i].trim().substring(3)
									.trim()), null, null);

					if (cursor.moveToFirst()) {

						do {
							String number = cursor.getString(cursor
									.getColumnIndex("number"));

							recipients.add(number);
						} while (cursor.moveToNext());
					} else
						recipients.add("");
				} catch (Exception e) {
					recipients.add("");
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} else {
				// 多個收件人及手機號碼
				recipients.add(saRecipients[i].trim());
			}
		}
	}

	/**
	 * Records one recipient's result: it updates or deletes the schedule row, may show a
	 * notification, and copies the message into the system sent or failed SMS folder. Any
	 * exception is swallowed, so the send loop always continues.
	 */
	private void writeToSentBox(boolean bSuccess) {
		try {

			// 寫入資料庫
			ContentValues values = new ContentValues();

			// rLoopNextRecipient has already decremented noOfRecipients, so this index is the
			// recipient just attempted.
			values.put("address", recipients.get(noOfRecipients));
			values.put("body", message);

			boolean bShowNoti = sp.getBoolean(
					getString(R.string.PKEY_SHOW_SCHEDULE_SENT_NOTI), false);

			// A Birthday entry is deleted as soon as any result is recorded, whether the send
			// succeeded or failed.
			if (c.getString(c.getColumnIndex("status"))
					.equals("Birthday")) {
				// 刪除生日提示
				mDB.deleteScheduler(Long.toString(schedule_Id));

				if (bShowNoti) {
					String sName = c.getString(c
							.getColumnIndex("send_to_disp"));
					showNotification(this, bSuccess, sName);
				}
			} else {
				if (bSuccess) {
					// A success after earlier failures keeps the entry Failed with the count so
					// far. For example, if one of three recipients failed, the final stored status
					// is Failed with 1 whatever the order.
					if (failedCnt == 0)
						mDB.updateScheduleStatus(schedule_Id,
								"Sent", 0);
					else
						mDB.updateScheduleStatus(schedule_Id,
								"Failed", failedCnt);
				} else {
					failedCnt++;
					// With a single recipient the stored count stays 0, so only entries with
					// several recipients record how many failed.
					if (recipients.size() <= 1)
						failedCnt = 0;
					mDB.updateScheduleStatus(schedule_Id,
							"Failed", failedCnt);
				}
				if (bShowNoti) {
					showNotification(this, bSuccess, null);
				}
			}
			if (bSuccess) {
				getContentResolver().insert(Uri.parse("content://sms/sent"),
						values);
			} else {
				getContentResolver().insert(Uri.parse("content://sms/failed"),
						values);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Inserts the next occurrence of the current entry as a new row and leaves the current row to
	 * writeToSentBox. A stored count of 0 repeats without limit. Otherwise the new row gets one
	 * less, and a count of 1 ends the series; for example, 3 gives a new row with 2.
	 */
	private void updateRecurrentSchedue() {
		// 加入重複的簡訊
		boolean bRecur = true;
		int iRecur_Count = 0;

		iRecur_Count = mDB.getSchedulerRecurCount(schedule_Id);
		if (iRecur_Count > 0) {
			if (--iRecur_Count == 0) {
				bRecur = false;
			}
		}

		Calendar calCur = Calendar.getInstance();

		// The loop always advances at least once and stops at the first time not before now,
		// changing calStartTime in place. Hourly from 12:00 checked at 12:05 gives 13:00.
		do {
			calculateReScheduleTime(iRecurrence, calStartTime);
		} while (calStartTime.before(calCur));

		if (bRecur) {
			String sStatus = c.getString(c
					.getColumnIndex("status"));
			String sTimeDispCol = "";
			// Birthday rows keep their original display text. Other rows get the new time
			// formatted by Date.toLocaleString in the default locale.
			if (sStatus.equals("Birthday")) {
				sTimeDispCol = c.getString(c
						.getColumnIndex("time_disp"));
			} else {
				sTimeDispCol = calStartTime.getTime().toLocaleString();
			}

			mDB.insertScheduler(
					0,
					calStartTime.getTimeInMillis(),
					sTimeDispCol,
					c.getString(c.getColumnIndex("send_to")),
					c.getString(c.getColumnIndex("send_to_disp")),
					message, sStatus, iRecurrence, iRecur_Count, 0);
		}
	}

	private final int MAX_RETRY = 3;
	/**
	 * timeOutCnt counts the 500 ms polls left for the send result. resetTimeOutTimer sets it to
	 * 60, which gives about 30 seconds before rLoopWaitAck gives up.
	 */
	private int timeOutCnt;

	/**
	 * Moves to the next recipient, or to the next entry once the recipients are used up. retryCnt
	 * is cleared here, so each recipient starts with a full set of tries.
	 */
	private Runnable rLoopNextRecipient = new Runnable() {

		// 送下個人
		public void run() {
			if (noOfRecipients > 0) {
				noOfRecipients--;
				retryCnt = 0;
				// 在下一輪送多一次
				myHandler.post(rLoopSendOrRetry);
			} else if (c.moveToNext()) {
				// 發送下一個群組
				myHandler.post(rLoopStart);
			} else {
				stopSelf();
			}
		}

	};
	int failedCnt = 0;
	/**
	 * Starts one send attempt for the current recipient, resetting both flags and the timeout
	 * before the attempt. Once retryCnt reaches MAX_RETRY, the recipient is recorded as failed and
	 * skipped.
	 */
	private Runnable rLoopSendOrRetry = new Runnable() {

		// 若未超過限制則送簡訊，未過則直接走下一個
		public void run() {

			if (retryCnt < MAX_RETRY) {
				bWaitSentAckFlag = true;
				bSentSuccess = false;
				resetTimeOutTimer();
				// A false return from Util.sendSMS counts as an immediate failure and is not
				// retried.
				if (respond(recipients.get(noOfRecipients), message, 0L)) {
					// 等候回應
					myHandler.postDelayed(rLoopWaitAck, 500);
				} else {
					writeToSentBox(false);
					bWaitSentAckFlag = false;
					// 發送失敗
					myHandler.post(rLoopNextRecipient);
				}

			} else {
				// 發送失敗
				writeToSentBox(false);

				myHandler.post(rLoopNextRecipient);
			}

		}

	};
	public static boolean bSentSuccess = false;
	/**
	 * Polls every 500 ms until ScheduleSmsSentReceiver clears bWaitSentAckFlag or timeOutCnt runs
	 * out. A success is recorded and the loop moves on. A reported failure goes back to
	 * rLoopSendOrRetry, where the retryCnt that the receiver raised decides whether to try again.
	 */
	private Runnable rLoopWaitAck = new Runnable() {

		// 等候上一個發送回應
		public void run() {
			if (bWaitSentAckFlag) {

				if (timeOutCnt > 0) {
					timeOutCnt--;
					myHandler.postDelayed(rLoopWaitAck, 500);
				} else {
					// A timeout is a final failure for this recipient, not one more retry.
					writeToSentBox(false);
					bWaitSentAckFlag = false;
					// 逾時放棄
					myHandler.postDelayed(rLoopNextRecipient, 500);
				}
			} else {
				// 寫入資料庫
				if (bSentSuccess) {
					writeToSentBox(true);
					myHandler.post(rLoopNextRecipient);

				} else {
					myHandler.postDelayed(rLoopSendOrRetry, 500);
				}
			}
		}

	};

	@Override
	public void onCreate() {
		ct = getBaseContext();
		Util.setLocale(ct);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SmsScheduleService");
		wl.acquire();

		sp = PreferenceManager.getDefaultSharedPreferences(ct);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			Bundle extra = intent.getExtras();
			// Callers must put extras on the intent. The two values read here only choose the
			// foreground notification text.
			bAlarmUp = extra.getBoolean(SCHEDULE_ALARM_UP, false);
			strAction = extra.getString(SCHEDULE_ACTION);
			if (strAction == null)
				strAction = "";
		}
		// Runs as a foreground service with notification id 2. Processing starts 2 seconds later,
		// unless a run is already under way (its cursor is open); a run still waiting to start
		// waits from this command on.
		startForeground(Consts.NOTI_SCHEDULE_SN, getStartForegroundNotification(this));
		myHandler.removeCallbacks(rStart);
		if (c == null)
			myHandler.postDelayed(rStart, 2000);

		// START_REDELIVER_INTENT makes the system restart the service with the last intent if it
		// is killed before it stops itself.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public ScheduleSmsService() {

	}

	@Override
	public void onDestroy() {
		// Every run ends here. setScheduleAlarm opens its own database handle to settle missed
		// entries and arm the next alarm, and the run's own lock, notification, cursor and
		// callbacks are released afterwards.
		setScheduleAlarm(this);
		releaseWakeLock();
		stopForeground(true);
		closeDatabase();
		try {
			myHandler.removeCallbacks(rStart);
			myHandler.removeCallbacks(rLoopStart);
			myHandler.removeCallbacks(rLoopNextRecipient);
			myHandler.removeCallbacks(rLoopSendOrRetry);
			myHandler.removeCallbacks(rLoopWaitAck);
		} catch (Exception e) {
		}
	}

	private void resetTimeOutTimer() {

		timeOutCnt = 60;

	}

	private void releaseWakeLock() {
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}

	private void closeDatabase() {
		if (c != null) {
			c.close();
			c = null;
		}
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	/**
	 * Advances calStartTime in place by the interval for a recurrence code. 1 is an hour, 2 a day,
	 * 3 a week, 4 a month and 5 a year. 6 to 10 are 2, 4, 6, 8 or 12 hours, 11 and 12 are 2 or 3
	 * weeks, and 13 to 16 are 2, 3, 4 or 6 months. Any other code leaves it unchanged.
	 * Calendar.add clamps the day, so a monthly step from 31 January lands on the last day of
	 * February.
	 */
	public static void calculateReScheduleTime(int iRecurrence,
			Calendar calStartTime) {

		switch (iRecurrence) {
		case 1:
			calStartTime.add(Calendar.HOUR_OF_DAY, 1);
			break;
		case 2:
			calStartTime.add(Calendar.DAY_OF_YEAR, 1);
			break;
		case 3:
			calStartTime.add(Calendar.WEEK_OF_YEAR, 1);
			break;
		case 4:
			calStartTime.add(Calendar.MONTH, 1);
			break;
		case 5:
			calStartTime.add(Calendar.YEAR, 1);
			break;
		case 6:
			calStartTime.add(Calendar.HOUR_OF_DAY, 2);
			break;
		case 7:
			calStartTime.add(Calendar.HOUR_OF_DAY, 4);
			break;
		case 8:
			calStartTime.add(Calendar.HOUR_OF_DAY, 6);
			break;
		case 9:
			calStartTime.add(Calendar.HOUR_OF_DAY, 8);
			break;
		case 10:
			calStartTime.add(Calendar.HOUR_OF_DAY, 12);
			break;
		case 11:
			calStartTime.add(Calendar.WEEK_OF_YEAR, 2);
			break;
		case 12:
			calStartTime.add(Calendar.WEEK_OF_YEAR, 3);
			break;
		case 13:
			calStartTime.add(Calendar.MONTH, 2);
			break;
		case 14:
			calStartTime.add(Calendar.MONTH, 3);
			break;
		case 15:
			calStartTime.add(Calendar.MONTH, 4);
			break;
		case 16:
			calStartTime.add(Calendar.MONTH, 6);
			break;
		default:
			break;

		}
	}

	/**
	 * Settles every entry whose time has passed and arms one RTC_WAKEUP alarm for the earliest
	 * future entry. Each pass looks only at the first row of a fresh query. A future row sets the
	 * alarm and stops the loop. A past row first gets its next occurrence inserted if it recurs,
	 * is then deleted if Birthday or marked Failed otherwise, and the query runs again. The loop
	 * ends when a future row is found or no Pending or Birthday rows remain.
	 */
	public static void setScheduleAlarm(Context context) {

		AlarmManager alarms = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent piIntent = getSchedulerPendingIntent(context);

		// getSchedulerPendingIntent builds an equal PendingIntent every time, so this cancel
		// removes the alarm set by the previous call.
		alarms.cancel(piIntent);

		MyDatabase myDB = new MyDatabase(context);

		// 找出最快執行的簡訊
		String selection = "status = ? OR status = ?";
		String[] selectionArgs = new String[] { "Pending", "Birthday" };
		Cursor myCursor = myDB.queryScheduler(selection, selectionArgs, null,
				"time");

		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				Calendar calCurrent = null;
				Calendar calStartTime = Calendar.getInstance();
				Calendar calCur = Calendar.getInstance();
				do {
					long lStart = myCursor.getLong(myCursor
							.getColumnIndex("time"));
					int iRecur = myCursor.getInt(myCursor
							.getColumnIndex("recurrence"));
					long schedule_Id = myCursor.getLong(myCursor
							.getColumnIndex("_id"));
					String sStatus = myCursor.getString(myCursor
							.getColumnIndex("status"));

					// calCur is fixed when the method starts. A row that becomes due while this
					// loop runs fails the second check against the fresh calCurrent, falls through
					// and is marked like a missed one.
					if (lStart > calCur.getTimeInMillis()) {
						calStartTime.setTimeInMillis(lStart);
						calCurrent = Calendar.getInstance();

						if (calStartTime.after(calCurrent)) {
							// 找出未來最近的時間
							// 改由BroadcastReceiver作巢狀AlarmManager.
							alarms.set(AlarmManager.RTC_WAKEUP,
									calStartTime.getTimeInMillis(), piIntent);
							break;
						}
					} else {
						// 找出重複排程下一次時間
						if (iRecur > 0) {
							calStartTime.setTimeInMillis(lStart);
							// 加入重複的簡訊
							boolean bRecur = true;
							int iRecur_Count = 0;

							iRecur_Count = myDB
									.getSchedulerRecurCount(schedule_Id);
							// Here each skipped occurrence uses up one of the stored count. Hourly
							// with count 3 from 10:00, checked at 11:30, gives 12:00 with count 1,
							// and a count that reaches 0 inserts nothing.
							if (iRecur_Count > 0) {
								do {
									if (--iRecur_Count == 0) {
										bRecur = false;
										break;
									}
									calculateReScheduleTime(iRecur,
											calStartTime);
								} while (calStartTime.before(calCur));
							} else {
								// A count of 0 means no limit, so only the time is advanced.
								do {
									calculateReScheduleTime(iRecur,
											calStartTime);
								} while (calStartTime.before(calCur));
							}

							if (bRecur) {

								String sTimeDispCol = "";
								if (sStatus.equals("Birthday")) {
									sTimeDispCol = myCursor
											.getString(myCursor
													.getColumnIndex("time_disp"));
								} else {
									sTimeDispCol = calStartTime.getTime()
											.toLocaleString();
								}

								myDB.insertScheduler(
										0,
										calStartTime.getTimeInMillis(),
										sTimeDispCol,
										myCursor.getString(myCursor
												.getColumnIndex("send_to")),
										myCursor.getString(myCursor
												.getColumnIndex("send_to_disp")),
										myCursor.getString(myCursor
												.getColumnIndex("msg")),
										sStatus, iRecur, iRecur_Count, 0);
							}
						}
					}
					// This delete or status change removes the row from the Pending and Birthday
					// query, which lets the next query move on to another row.
					if (sStatus.equals("Birthday")) {
						// 刪除生日提示
						myDB.deleteScheduler(Long.toString(schedule_Id));
					} else {

						myDB.updateScheduleStatus(
								myCursor.getLong(myCursor
										.getColumnIndex("_id")),
								"Failed", 0);
					}

					if (myCursor != null) {
						myCursor.close();
					}
					// The cursor is queried again rather than moved, because rows are inserted,
					// deleted and updated inside the loop.
					myCursor = myDB.queryScheduler(selection, selectionArgs,
							null, "time");

				} while (myCursor.moveToFirst());
			}
			myCursor.close();
		}
		myDB.close();
	}

	/**
	 * Request code 0 and the same action each time give an equal PendingIntent, so
	 * FLAG_UPDATE_CURRENT reuses it and the cancel in setScheduleAlarm finds it.
	 */
	public static PendingIntent getSchedulerPendingIntent(Context context) {

		Intent intent = new Intent(
				AlarmReceiverScheduleSms.alarmActionScheduleSmsSevice);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Sends one message through Util.sendSMS, passing retryCnt and a PendingIntent for the
	 * SCHEDULE_SENT broadcast that ScheduleSmsSentReceiver handles. The only caller passes 0L as
	 * the id. Because the PendingIntent is reused with FLAG_UPDATE_CURRENT, each send replaces its
	 * extra.
	 */
	private boolean respond(String _to, String Msg, long schedule_Id) {
		// ---sends an SMS message to another device---
		Intent intent = new Intent(ScheduleSmsSentReceiver.SCHEDULE_SENT);
		intent.putExtra("_id", schedule_Id);
		PendingIntent piSent = PendingIntent.getBroadcast(ct, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return Util.sendSMS(this, Msg, _to, piSent, retryCnt);
	}

	/**
	 * Builds the foreground notification: an alarm-triggered start gets the sending text,
	 * SCHEDULE_SAVE gets the saving text, and any other start gets the updating text. Tapping it
	 * opens ItemListActivity with fragment_name schd. Versions before Honeycomb use the old
	 * constructor and setLatestEventInfo; later versions use Notification.Builder.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi",
			"NewApi", "NewApi", "NewApi" })
	private Notification getStartForegroundNotification(Context context) {
		// 準備 notification
		int notiSmallIcon = R.drawable.ic_stat_schedule;
		CharSequence notiTickerText = "";
		try {
			if (bAlarmUp)
				notiTickerText = getString(R.string.TEXT_SENDING_SCHEDULED_SMS);
			else {
				if (strAction.equals(SCHEDULE_SAVE))
					notiTickerText = getString(R.string.TEXT_SAVING_SCHEDULED_SMS);
				else
					notiTickerText = getString(R.string.TEXT_UPDATING_SCHEDULED_SMS);
			}
		} catch (Exception e) {
		}
		CharSequence notiContentText = notiTickerText;
		Notification _Notification;

		Intent notificationIntent = new Intent(context, ItemListActivity.class);
		notificationIntent.putExtra("fragment_name", "schd");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 21,
				notificationIntent, 0);
		String notiContentTitle = context.getString(R.string.app_name);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			_Notification = new Notification(notiSmallIcon, notiTickerText,
					System.currentTimeMillis());
			// set the latest event information and pending intent to
			// launch the
			// activity

			_Notification.flags = Notification.FLAG_AUTO_CANCEL;

			_Notification.number = 0;
			_Notification.setLatestEventInfo(context, notiContentTitle,
					notiContentText, contentIntent);
		} else {
			_Notification = new Notification.Builder(context)
					.setContentTitle(notiContentTitle)
					.setContentText(notiContentText).setSmallIcon(notiSmallIcon)
					.setContentIntent(contentIntent).setTicker(notiTickerText)
					.setAutoCancel(true).getNotification();
		}

		return _Notification;
	}

	/**
	 * Reports one send result. The title is the generic schedule text, or a birthday line with the
	 * display name when sName is given, and the body is the sent or failed text. Every call uses
	 * the same notification id, so each result replaces the previous one.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi",
			"NewApi", "NewApi" })
	public static void showNotification(Context context, boolean bSuccess,
			String sName) {
		// 準備 notification
		Notification mNotification;
		CharSequence notiTickerText = context
				.getString(R.string.TEXT_SCHEDULE_SMS);
		if (sName != null)
			notiTickerText = "Birthday message to " + sName;

		Intent notificationIntent = new Intent(context, ItemListActivity.class);
		notificationIntent.putExtra("fragment_name", "schd");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 2,
				notificationIntent, 0);
		CharSequence notiContentTitle = notiTickerText, notiContentText;
		if (bSuccess)
			notiContentText = context.getString(R.string.TEXT_SENT_SUCCESS);
		else
			notiContentText = context.getString(R.string.TEXT_SENT_FAILED);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mNotification = new Notification(R.drawable.ic_stat_schedule,
					notiTickerText, System.currentTimeMillis());
			// set the latest event information and pending intent to
			// launch the
			// activity
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.number = 0;
			mNotification.setLatestEventInfo(context, notiContentTitle,
					notiContentText, contentIntent);
		} else {
			mNotification = new Notification.Builder(context)
					.setContentTitle(notiContentTitle)
					.setContentText(notiContentText)
					.setSmallIcon(R.drawable.ic_stat_schedule)
					.setContentIntent(contentIntent).setTicker(notiTickerText)
					.setAutoCancel(true).getNotification();
		}
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Consts.NOTI_SCHEDULE_SENT_SN,
				mNotification);
	}
}
