package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by every screen and service: theme, locale, log, SMS/MMS store, sending,
 * profile settings, dates and texts.
 */
public class Util {

	/** Current theme index (0 green, 1 black, 2 pink); the popup menus pick their panel by it. */
	public static int iPopMenuPanelBgIndex = 0;
	/** Tab background of the current theme. */
	public static int iTabDrawbleResource = R.drawable.tab_bg_green;

	private static final int[] THEMES = { R.style.AppThemeGreen, R.style.AppThemeBlack, R.style.AppThemePink };
	private static final int[] TAB_BG = { R.drawable.tab_bg_green, R.drawable.tab_bg_black, R.drawable.tab_bg_pink };

	/** Widget background names and images, same order; even positions get the black shape over them. */
	public static int[] wdgBgColor = { R.string.wdg_color_green, R.string.wdg_color_green_trans,
			R.string.wdg_color_pink, R.string.wdg_color_pink_trans };
	public static int[] wdgBgRid = { R.drawable.wdg_bg_green, R.drawable.wdg_bg_green_trans,
			R.drawable.wdg_bg_pink, R.drawable.wdg_bg_pink_trans };

	/** Short day names, Sunday first: bit i of a repeat mask is day i. */
	public static int[] dayShort = { R.string.day_short_sun, R.string.day_short_mon, R.string.day_short_tue,
			R.string.day_short_wed, R.string.day_short_thu, R.string.day_short_fri, R.string.day_short_sat };

	/**
	 * Preference key of pref column data1..data30 (index = column) and the value a new profile gets.
	 * The default's type is the type the key is stored with; a long of 0 means "not set".
	 */
	private static final int[] PREF_KEYS = { 0, R.string.PKEY_SMS_RESPOND, R.string.PKEY_CALL_RESPOND,
			R.string.PKEY_REPLY_MSG, R.string.PKEY_CALL_REPLY_MSG, R.string.PKEY_RESPOND_FOR,
			R.string.PKEY_START_TIME, R.string.PKEY_END_TIME, R.string.PKEY_CALENDAR_START,
			R.string.PKEY_CALENDAR_END, R.string.PKEY_REPEAT, R.string.PKEY_SELECT_TIME,
			R.string.PKEY_REPLY_LIST, R.string.PKEY_SENT_NOTI, R.string.PKEY_SAVE_MSG_SENT,
			R.string.PKEY_USE_DIFF_MSG, R.string.PKEY_QUICK_MSG, R.string.PKEY_REPLY_ONCE,
			R.string.PKEY_SILENT_MODE, R.string.PKEY_IGNORE_NUMBER, R.string.PKEY_IGNORE_NUMBER_LIST,
			R.string.PKEY_NO_REPLY_READ_MSG, R.string.PKEY_NO_REPLY_READ_DELAY, R.string.PKEY_INCLUDE_LOCATION,
			R.string.PKEY_SMS_AUTO_READING, R.string.PKEY_EXCLUDE_SILENT_MODE, R.string.PKEY_HANG_UP_CALL,
			R.string.PKEY_EXCLUDE_HANG_UP, R.string.PKEY_NO_REPLY_LIST, R.string.PKEY_MATCH_KEYWORD,
			R.string.PKEY_NO_MATCH_KEYWORD };
	private static final Object[] PREF_DEFAULTS = { null, true, true, "", "", "30", 0L, 0L, 0L, 0L, 0, 0,
			Consts.LIST_ENTRY_ALL, true, false, false, false, false, false, false, "", false, "15000", false,
			false, "", false, "", Consts.LIST_ENTRY_NONE, "", "" };

	public static void AutoLog(String msg) {
		Log.d(Consts.TAG, msg);
	}

	/** Applies the stored theme ("pkey_theme"); must run before setContentView. */
	public static void onActivityCreateSetTheme(Activity act) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
		iPopMenuPanelBgIndex = Integer.parseInt(sp.getString("pkey_theme", "0"));
		iTabDrawbleResource = TAB_BG[iPopMenuPanelBgIndex];
		act.setTheme(THEMES[iPopMenuPanelBgIndex]);
	}

	/** The callers store the theme first; recreating the activity applies it. */
	public static void changeToTheme(Activity act, int theme) {
		act.recreate();
	}

	/** Applies the language stored under PKEY_LOCALE; empty keeps the system's. */
	public static void setLocale(Context ctx) {
		String code = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(R.string.PKEY_LOCALE), "");
		if (code.length() == 0)
			return;
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Sends through SmsManager; false when it refuses at once. A long text goes in parts and only the
	 * last part carries sentPI, so sentPI fires once. retryCnt does not change how it is sent.
	 */
	public static boolean sendSMS(Context ctx, String msg, String to, PendingIntent sentPI, int retryCnt) {
		try {
			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> parts = sms.divideMessage(msg);
			if (parts.size() <= 1) {
				sms.sendTextMessage(to, null, msg, sentPI, null);
			} else {
				ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
				for (int i = 1; i < parts.size(); i++)
					sentIntents.add(null);
				sentIntents.add(sentPI);
				sms.sendMultipartTextMessage(to, null, parts, sentIntents, null);
			}
			return true;
		} catch (Exception e) {
			AutoLog("sendSMS " + e.toString());
			return false;
		}
	}

	/** Highest _id in the store at uri, 0 when it is empty. */
	private static long getLastId(Context ctx, String uri) {
		long id = 0;
		Cursor c = ctx.getContentResolver().query(Uri.parse(uri), new String[] { "_id" }, null, null, "_id DESC");
		if (c != null) {
			if (c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}

	public static long getLastSmsId(Context ctx) {
		return getLastId(ctx, "content://sms");
	}

	public static long getLastMmsId(Context ctx) {
		return getLastId(ctx, "content://mms");
	}

	/** Received SMS dated after sinceMillis, oldest id first; may be null. */
	public static Cursor getAllSmsByDate(Context ctx, long sinceMillis) {
		return ctx.getContentResolver().query(Uri.parse("content://sms/inbox"), null, "date > ?",
				new String[] { Long.toString(sinceMillis) }, "_id");
	}

	/** Received MMS dated after sinceMillis (the MMS date column is in seconds), oldest id first. */
	public static Cursor getMmsByDate(Context ctx, long sinceMillis) {
		return ctx.getContentResolver().query(Uri.parse("content://mms/inbox"), null, "date > ?",
				new String[] { Long.toString(sinceMillis / 1000) }, "_id");
	}

	/** Sender (addr type 137 = from) of MMS msgId, "" when none. */
	public static String getMmsAddressByMsgId(Context ctx, long msgId) {
		String address = "";
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://mms/" + msgId + "/addr"),
				new String[] { "address" }, "type = 137", null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null)
				address = c.getString(0);
			c.close();
		}
		return address;
	}

	public static boolean isSameContact(String number1, String number2) {
		return PhoneNumberUtils.compare(number1, number2);
	}

	/** The running notice (id 1) with the count of replies sent. */
	public static Notification setNotificationLatestEventInfo(Context ctx, CharSequence tickerText, int count) {
		Notification notification = NotificationFactory.create(ctx,
				ctx.getString(R.string.NOTIFY_TEXT_TOTAL_MSG_SENT) + " " + count, count, "RESPONDER");
		notification.tickerText = tickerText;
		return notification;
	}

	/** Date and time in the user's format. All callers pass false; the flag changes nothing. */
	public static String getDateTimeString(Context ctx, long millis, boolean flag) {
		Date date = new Date(millis);
		return DateFormat.getMediumDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
	}

	/**
	 * Sets the time of day stored (ms) under key on cal's date; leaves cal as it is when nothing is
	 * stored (0). All callers pass true.
	 */
	public static Calendar getCalendarfromKey(Context ctx, Calendar cal, String key, boolean flag) {
		long stored = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(key, 0);
		if (stored != 0) {
			Calendar tmp = Calendar.getInstance();
			tmp.setTimeInMillis(stored);
			cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal;
	}

	/** "Everyday", "Never" or the short names of the days set in mask, e.g. 65 -> "Sun, Sat". */
	public static String getRepeatDays(Context ctx, int mask) {
		if (mask == 127)
			return ctx.getString(R.string.TEXT_EVERYDAY);
		if (mask == 0)
			return ctx.getString(R.string.TEXT_NEVER);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((mask & (1 << i)) != 0)
				sb.append(sb.length() > 0 ? ", " : "").append(ctx.getString(dayShort[i]));
		}
		return sb.toString();
	}

	/** The unit after an hour count, with spaces: " hour " or " hours ". */
	public static String convertHourString(Context ctx, int hours) {
		return " " + ctx.getString(hours > 1 ? R.string.TEXT_HOURS : R.string.TEXT_HOUR) + " ";
	}

	public static String convertMinString(Context ctx, int minutes) {
		return " " + ctx.getString(minutes > 1 ? R.string.TEXT_MINS : R.string.TEXT_MIN) + " ";
	}

	/**
	 * Puts profile profileId's settings (its pref row and its name) into the preference keys the
	 * profile screens edit. Columns still empty, as insertProfile leaves them, get the defaults.
	 */
	public static void newProfile(Context ctx, long profileId) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		MyDatabase db = new MyDatabase(ctx);
		Cursor c = db.queryPref("_id = " + profileId, null, null, null);
		boolean bFound = c.moveToFirst();
		ContentValues values = new ContentValues();
		for (int i = 1; i < PREF_KEYS.length; i++) {
			Object def = PREF_DEFAULTS[i];
			String s = bFound && c.getString(i) != null ? c.getString(i) : def.toString();
			values.put("data" + i, s);
			String key = ctx.getString(PREF_KEYS[i]);
			if (def instanceof Boolean)
				ed.putBoolean(key, Boolean.parseBoolean(s));
			else if (def instanceof Integer)
				ed.putInt(key, Integer.parseInt(s));
			else if (def instanceof Long && Long.parseLong(s) != 0)
				ed.putLong(key, Long.parseLong(s));
			else if (def instanceof Long)
				ed.remove(key);
			else
				ed.putString(key, s);
		}
		c.close();
		db.updatePref(profileId, values);
		c = db.queryProfile("_id = " + profileId, null, null, null);
		if (c.moveToFirst())
			ed.putString(ctx.getString(R.string.PKEY_PROFILE_NAME), c.getString(1));
		c.close();
		db.close();
		ed.commit();
	}

	/**
	 * Stores the preference keys the profile screens edit into profile profileId's pref row, and its
	 * name. mode is 0 when the profile is created and 1 from the editor; both store the same.
	 */
	public static void saveProfile(Context ctx, long profileId, int mode) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Map<String, ?> all = sp.getAll();
		ContentValues values = new ContentValues();
		for (int i = 1; i < PREF_KEYS.length; i++) {
			Object v = all.get(ctx.getString(PREF_KEYS[i]));
			values.put("data" + i, String.valueOf(v != null ? v : PREF_DEFAULTS[i]));
		}
		MyDatabase db = new MyDatabase(ctx);
		db.updatePref(profileId, values);
		String name = sp.getString(ctx.getString(R.string.PKEY_PROFILE_NAME), "");
		if (name.length() > 0)
			db.updateProfileName(profileId, name);
		db.close();
	}

	/** Redraws the widget that shows profileId, if one does. */
	public static void WidgetProfileUpdate(Context ctx, long profileId, int callFrom) {
		MyDatabase db = new MyDatabase(ctx);
		Cursor c = db.queryProfile("_id = " + profileId, null, null, null);
		int appWdgId = c.moveToFirst() ? c.getInt(c.getColumnIndex("appWdgId")) : 0;
		c.close();
		db.close();
		if (appWdgId != 0) {
			// WidgetProfileUpdateService.CALL_FROM and APP_WDG_ID
			Intent i = new Intent().setClassName(ctx, "com.valdafen.autoresponder.autoreply.WidgetProfileUpdateService");
			i.putExtra("call_from", callFrom);
			i.putExtra("appWdgId", appWdgId);
			ctx.startService(i);
		}
	}
}
