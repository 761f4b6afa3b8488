/*
 * Wraps one SQLite database through SQLiteOpenHelper and offers query, insert, update and delete
 * helpers per table, each opening the database lazily through db(). The schema comes from the
 * TABLES array: createTable builds it in onCreate for a new file, and RepairDatabase replays it to
 * add tables and columns an older file lacks. copyToAttachTable copies a table into a second file
 * that AttachDatabase has attached under the alias bk. The history and white/black list helpers
 * target whatever table the static names HISTORY_TABLE_NAME and MYLIST_TABLE_NAME hold at call
 * time, so callers set them before calling.
 */
package com.valdafen.autoresponder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store. Columns are listed in the order callers read them by position.
 * new MyDatabase(ctx, true) is an in-memory scratch database holding only the contacts table;
 * new MyDatabase(ctx, path) opens or creates a backup file at an absolute path.
 */
public class MyDatabase extends SQLiteOpenHelper {

	/**
	 * File name inside the app's database directory, used by the one-argument constructor and by
	 * the boolean one when bMemory is false.
	 */
	private static final String DATABASE_NAME = "autosms.db";
	/**
	 * Fixed at 1 and onUpgrade is empty, so in this class schema changes reach an existing file
	 * only through RepairDatabase.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Alias of the attached database; copyToAttachTable writes to bk.<table>.
	 */
	private static final String ATTACH = "bk";

	// Shared by all instances: the table the history and white/black list methods work on
	public static String HISTORY_TABLE_NAME = "history";
	/**
	 * Read on each call, not at construction; mylist and blacklist have the same columns, so
	 * assigning "blacklist" routes every list method to that table.
	 */
	public static String MYLIST_TABLE_NAME = "mylist";

	/**
	 * Each entry is the table name followed by its column definitions; the text before the first
	 * space of a definition is the column name, which RepairDatabase relies on.
	 */
	private static final String[][] TABLES = {
		{ "profile", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT", "status INTEGER", "schedule TEXT",
			"start INTEGER", "end INTEGER", "seq_no INTEGER", "appWdgId INTEGER" },
		{ "pref", "_id INTEGER PRIMARY KEY", "data1 TEXT", "data2 TEXT", "data3 TEXT", "data4 TEXT", "data5 TEXT",
			"data6 TEXT", "data7 TEXT", "data8 TEXT", "data9 TEXT", "data10 TEXT", "data11 TEXT", "data12 TEXT",
			"data13 TEXT", "data14 TEXT", "data15 TEXT", "data16 TEXT", "data17 TEXT", "data18 TEXT", "data19 TEXT",
			"data20 TEXT", "data21 TEXT", "data22 TEXT", "data23 TEXT", "data24 TEXT", "data25 TEXT", "data26 TEXT",
			"data27 TEXT", "data28 TEXT", "data29 TEXT", "data30 TEXT" },
		{ "mylist", "_id INTEGER PRIMARY KEY", "name TEXT", "is_selected INTEGER" },
		{ "blacklist", "_id INTEGER PRIMARY KEY", "name TEXT", "is_selected INTEGER" },
		{ "history", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT", "detail TEXT" },
		{ "fwd_history", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT", "detail TEXT" },
		{ "reply_once", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "number TEXT" },
		{ "scheduler", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "time INTEGER", "time_disp TEXT", "send_to TEXT",
			"send_to_disp TEXT", "msg TEXT", "status TEXT", "recurrence INTEGER", "re_times INTEGER", "failed INTEGER" },
		{ "birthday", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "contactId INTEGER", "name TEXT", "date TEXT",
			"number TEXT", "message TEXT", "active INTEGER" },
		{ "groupContact", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "name TEXT", "checked INTEGER DEFAULT 0" },
		{ "group_detail", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "group_id INTEGER", "name TEXT", "number TEXT",
			"ph_type INTEGER", "raw_contact_id INTEGER", "agg_contact_id INTEGER" },
		{ "instant_msg", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "contact_id INTEGER", "disp_name TEXT",
			"wdg_id INTEGER DEFAULT 0" },
		{ "instant_message", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "contact_id INTEGER", "number TEXT",
			"msg TEXT", "private INTEGER" },
		{ "msg_template", "_id INTEGER PRIMARY KEY AUTOINCREMENT", "msg TEXT" } };

	/**
	 * Same layout as a TABLES entry; _id has no AUTOINCREMENT, so insertContacts supplies it.
	 */
	private static final String[] MEMORY_CONTACTS = { "contacts", "_id INTEGER PRIMARY KEY", "type INTEGER",
		"name TEXT", "number TEXT", "checked INTEGER" };

	/**
	 * Chooses which schema onCreate builds; the database is opened only later, in db(), so this is
	 * set in time.
	 */
	private final boolean bMemory;

	public MyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		bMemory = false;
	}

	/** bMemory true: a private in-memory database with the contacts scratch table only. */
	public MyDatabase(Context context, boolean bMemory) {
		// SQLiteOpenHelper treats a null name as an in-memory database, whose contents are lost
		// when it is closed.
		super(context, bMemory ? null : DATABASE_NAME, null, DATABASE_VERSION);
		this.bMemory = bMemory;
	}

	/** Opens or creates the database file at the absolute path sDBpath (a backup file). */
	public MyDatabase(Context context, String sDBpath) {
		// onCreate runs only if the file has no schema version yet, so an existing backup is
		// opened as it is and may lack tables or columns until RepairDatabase runs.
		super(context, sDBpath, null, DATABASE_VERSION);
		bMemory = false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database is first opened without a version; the other schema's
		// tables are never created here.
		if (bMemory)
			createTable(db, MEMORY_CONTACTS);
		else
			for (String[] t : TABLES)
				createTable(db, t);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static void createTable(SQLiteDatabase db, String[] t) {
		// Example: the mylist entry becomes CREATE TABLE IF NOT EXISTS mylist (_id INTEGER PRIMARY
		// KEY, name TEXT, is_selected INTEGER); IF NOT EXISTS lets RepairDatabase call this on
		// tables that are already there.
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + t[0] + " (");
		for (int i = 1; i < t.length; i++)
			sb.append(i > 1 ? ", " : "").append(t[i]);
		db.execSQL(sb.append(")").toString());
	}

	private SQLiteDatabase db() {
		// SQLiteOpenHelper opens the database on the first call, running onCreate if needed, and
		// returns the same open handle afterwards until close.
		return getWritableDatabase();
	}

	// ---- database file and backup ----

	public String getDBpath() {
		return db().getPath();
	}

	/** Attaches the database file at sPath, the target of copyToAttachTable. */
	public void AttachDatabase(String sPath) {
		// The path is bound as a parameter; the alias is fixed, so a second attach while bk is
		// still attached fails in SQLite.
		db().execSQL("ATTACH DATABASE ? AS " + ATTACH, new Object[] { sPath });
	}

	/** Brings a backup file, possibly from an older build, up to this schema: missing tables and columns. */
	public void RepairDatabase() {
		SQLiteDatabase db = db();
		for (String[] t : TABLES) {
			createTable(db, t);
			// Column 1 of each table_info row is the column name.
			Cursor c = db.rawQuery("PRAGMA table_info(" + t[0] + ")", null);
			// Names are wrapped in commas, as in ",_id,name,detail,", so looking up ",name,"
			// cannot match inside another name such as disp_name.
			StringBuilder cols = new StringBuilder(",");
			while (c.moveToNext())
				cols.append(c.getString(1)).append(',');
			c.close();
			for (int i = 1; i < t.length; i++) {
				String col = t[i].substring(0, t[i].indexOf(' '));
				// SQLite's ADD COLUMN rejects PRIMARY KEY, so those words are stripped: a missing
				// "_id INTEGER PRIMARY KEY AUTOINCREMENT" is added as "_id INTEGER", while DEFAULT
				// clauses such as that of checked stay.
				if (cols.indexOf("," + col + ",") < 0)
					db.execSQL("ALTER TABLE " + t[0] + " ADD COLUMN " + t[i].replace(" PRIMARY KEY", "").replace(" AUTOINCREMENT", ""));
			}
		}
	}

	/** Copies every row of sTable into the same table of the attached database. */
	public void copyToAttachTable(String sTable) {
		// SELECT * maps columns by position, so the bk table needs the same columns in the same
		// order; rows whose _id already exists in bk are replaced and the others are added.
		// AttachDatabase must have run on this instance first.
		db().execSQL("INSERT OR REPLACE INTO " + ATTACH + "." + sTable + " SELECT * FROM main." + sTable);
	}

	public long getRowCount(String sTable) {
		// Counts rows with SELECT COUNT(*); sTable goes into the SQL as plain text.
		return DatabaseUtils.queryNumEntries(db(), sTable);
	}

	// ---- profile ----

	public Cursor queryProfile(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		// Null columns return every column in table order; callers that read by position depend on
		// TABLES matching the file.
		return db().query("profile", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	/** Inserts a profile (id 0 = new id) and its empty pref row with the same _id; returns the id. */
	public long insertProfile(long id, String name, int status, String schedule, long start, long end, int seqNo,
			int appWdgId) {
		SQLiteDatabase db = db();
		ContentValues v = new ContentValues();
		// An id of 0 or less lets AUTOINCREMENT choose the id.
		if (id > 0)
			v.put("_id", id);
		v.put("name", name);
		v.put("status", status);
		v.put("schedule", schedule);
		v.put("start", start);
		v.put("end", end);
		v.put("seq_no", seqNo);
		v.put("appWdgId", appWdgId);
		// The profile and pref rows are written in one transaction, so a failed profile insert
		// leaves no pref row behind.
		db.beginTransaction();
		try {
			// insertOrThrow throws on a conflict such as an existing _id; the exception skips
			// setTransactionSuccessful, and endTransaction then rolls back.
			long newId = db.insertOrThrow("profile", null, v);
			ContentValues p = new ContentValues();
			p.put("_id", newId);
			// REPLACE overwrites any pref row already holding this _id with an empty one whose
			// data columns are all null.
			db.insertWithOnConflict("pref", null, p, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			// finally still runs endTransaction, which commits, before the id is returned; for
			// example, id 0 on a table whose last assigned id was 4 returns 5 and creates pref row
			// 5.
			return newId;
		} finally {
			db.endTransaction();
		}
	}

	public void updateProfileStatus(long profileId, int status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		updateById("profile", profileId, v);
	}

	/** startStop: {start, stop}; stop -1 = no end. */
	public void updateProfileStartStopTime(long profileId, long[] startStop) {
		ContentValues v = new ContentValues();
		v.put("start", startStop[0]);
		v.put("end", startStop[1]);
		updateById("profile", profileId, v);
	}

	public void updateProfileName(long profileId, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		updateById("profile", profileId, v);
	}

	public void updateProfileAppWdgId(long profileId, int appWidgetId) {
		ContentValues v = new ContentValues();
		v.put("appWdgId", appWidgetId);
		updateById("profile", profileId, v);
	}

	public void deleteAllProfile() {
		// The pref rows are left in place; deleteAllPrefProfile clears them.
		db().delete("profile", null, null);
	}

	/** Deletes one profile and its pref row. */
	public void deleteProfile(long profileId) {
		String[] args = { Long.toString(profileId) };
		// pref uses the profile's _id as its own, so one argument array serves both deletes.
		db().delete("profile", "_id = ?", args);
		db().delete("pref", "_id = ?", args);
	}

	// ---- pref (row _id = profile id, column i = data<i>) ----

	public Cursor queryPref(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query("pref", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	/** Updates every pref row whose sColumn equals sValue. */
	public void updatePref(String sColumn, String sValue, ContentValues values) {
		// sColumn is placed into the SQL text and must be a pref column; only sValue is bound.
		db().update("pref", values, sColumn + " = ?", new String[] { sValue });
	}

	public void updatePref(long profileId, ContentValues values) {
		updateById("pref", profileId, values);
	}

	public void deleteAllPrefProfile() {
		db().delete("pref", null, null);
	}

	// ---- white/black list (MYLIST_TABLE_NAME) ----

	public int getSelectedCount() {
		// Counts only rows of the current list table whose is_selected is 1.
		return (int) DatabaseUtils.queryNumEntries(db(), MYLIST_TABLE_NAME, "is_selected = 1");
	}

	public Cursor querySelectedContactsFromMyList() {
		return db().query(MYLIST_TABLE_NAME, null, "is_selected = 1", null, null, null, null);
	}

	public Cursor queryAllMyList(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query(MYLIST_TABLE_NAME, null, selection, selectionArgs, groupBy, null, orderBy);
	}

	public void insertMyList(long id, String name, int isSelected) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("name", name);
		v.put("is_selected", isSelected);
		// insert returns -1 instead of throwing when the id is already there, so the existing row
		// stays unchanged.
		db().insert(MYLIST_TABLE_NAME, null, v);
	}

	public void updateMyList(long id, int isSelected) {
		ContentValues v = new ContentValues();
		v.put("is_selected", isSelected);
		updateById(MYLIST_TABLE_NAME, id, v);
	}

	public void deleteAllMyList() {
		db().delete(MYLIST_TABLE_NAME, null, null);
	}

	// ---- history (HISTORY_TABLE_NAME) ----

	public Cursor queryAllHistory() {
		// There is no ORDER BY, so rows come in SQLite's own order, and the whole table named by
		// HISTORY_TABLE_NAME is returned.
		return db().query(HISTORY_TABLE_NAME, null, null, null, null, null, null);
	}

	/** id 0 = new id; detail holds the time in ms as text. */
	public void insertHistory(long id, String name, String detail) {
		ContentValues v = new ContentValues();
		if (id > 0)
			v.put("_id", id);
		v.put("name", name);
		v.put("detail", detail);
		// Goes to whichever table HISTORY_TABLE_NAME names at this moment.
		db().insert(HISTORY_TABLE_NAME, null, v);
	}

	public void deleteAllHistory() {
		db().delete(HISTORY_TABLE_NAME, null, null);
	}

	/** One log row, for the log screen's delete mode. */
	public void deleteHistory(long id) {
		// An id with no row deletes nothing.
		db().delete(HISTORY_TABLE_NAME, "_id = ?", new String[] { Long.toString(id) });
	}

	// ---- numbers already answered while a profile runs ----

	public void insertReplyOnce(String number) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		// number has no uniqueness rule, so the same number can be stored more than once.
		db().insert("reply_once", null, v);
	}

	public Cursor queryReplyOnce(String selection, String[] selectionArgs, String orderBy) {
		return db().query("reply_once", null, selection, selectionArgs, null, null, orderBy);
	}

	public void deleteAllReplyOnce() {
		db().delete("reply_once", null, null);
	}

	// ---- scheduler ----

	public Cursor queryScheduler(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query("scheduler", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	/** id 0 = new id. Birthday rows (status "Birthday") keep the birthday _id in timeDisp. */
	public void insertScheduler(long id, long time, String timeDisp, String sendTo, String sendToDisp, String msg,
			String status, int recurrence, int reTimes, int failed) {
		ContentValues v = new ContentValues();
		if (id > 0)
			v.put("_id", id);
		v.put("time", time);
		v.put("time_disp", timeDisp);
		v.put("send_to", sendTo);
		v.put("send_to_disp", sendToDisp);
		v.put("msg", msg);
		v.put("status", status);
		v.put("recurrence", recurrence);
		v.put("re_times", reTimes);
		v.put("failed", failed);
		db().insert("scheduler", null, v);
	}

	public void updateScheduleStatus(long id, String status, int failed) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		v.put("failed", failed);
		updateById("scheduler", id, v);
	}

	/** Remaining repeats of the row (0 = non-stop, or no such row). */
	public int getSchedulerRecurCount(long id) {
		Cursor c = db().query("scheduler", new String[] { "re_times" }, "_id = ?",
				new String[] { Long.toString(id) }, null, null, null);
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	public void deleteScheduler(String id) {
		db().delete("scheduler", "_id = ?", new String[] { id });
	}

	public void deleteSchedulerByBirthDayId(String birthdayId) {
		// status is matched literally, and time_disp is compared as text with the birthday id.
		db().delete("scheduler", "status = 'Birthday' AND time_disp = ?", new String[] { birthdayId });
	}

	/** Restarts scheduler ids at 1 (called when the table is empty). */
	public void deleteSchedulerSequence() {
		// sqlite_sequence holds the last id of each AUTOINCREMENT table; without its row, the next
		// id is one more than the largest _id left in the table.
		db().delete("sqlite_sequence", "name = ?", new String[] { "scheduler" });
	}

	public void deleteAllScheduler() {
		db().delete("scheduler", null, null);
	}

	// ---- birthday ----

	public Cursor queryBirthday(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query("birthday", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	public void insertBirthday(long contactId, String name, String date, String number, String message, int active) {
		ContentValues v = new ContentValues();
		// putBirthday skips -1 and null values, so an insert given them leaves those columns NULL.
		putBirthday(v, contactId, name, date, number, message, active);
		db().insert("birthday", null, v);
	}

	/** contactId -1 and null values leave those columns as they are. */
	public void updateBirthday(long rowId, long contactId, String name, String date, String number, String message,
			int active) {
		ContentValues v = new ContentValues();
		putBirthday(v, contactId, name, date, number, message, active);
		updateById("birthday", rowId, v);
	}

	private static void putBirthday(ContentValues v, long contactId, String name, String date, String number,
			String message, int active) {
		// Example: updateBirthday(7, -1, null, d, null, null, 1) changes only date and active of
		// row 7; active is always written.
		if (contactId != -1)
			v.put("contactId", contactId);
		if (name != null)
			v.put("name", name);
		if (date != null)
			v.put("date", date);
		if (number != null)
			v.put("number", number);
		if (message != null)
			v.put("message", message);
		v.put("active", active);
	}

	public void deleteAllBirthday() {
		db().delete("birthday", null, null);
	}

	// ---- contact groups ----

	public Cursor queryGroup(String selection, String[] selectionArgs, String orderBy) {
		return db().query("groupContact", null, selection, selectionArgs, null, null, orderBy);
	}

	public long insertGroup(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("checked", 0);
		// Returns the new _id, or -1 if the insert fails.
		return db().insert("groupContact", null, v);
	}

	public void updateGroupName(long groupId, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		updateById("groupContact", groupId, v);
	}

	public String getGroupName(long groupId) {
		Cursor c = db().query("groupContact", new String[] { "name" }, "_id = ?",
				new String[] { Long.toString(groupId) }, null, null, null);
		// Returns null when no group has this id.
		String name = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return name;
	}

	public int getGroupDetailCount(long groupId) {
		return (int) DatabaseUtils.queryNumEntries(db(), "group_detail", "group_id = ?",
				new String[] { Long.toString(groupId) });
	}

	/** groupId -1 = every group. */
	public void updateGroupChecked(int checked, long groupId) {
		ContentValues v = new ContentValues();
		v.put("checked", checked);
		if (groupId == -1)
			db().update("groupContact", v, null, null);
		else
			updateById("groupContact", groupId, v);
	}

	/** Deletes the group and its members. */
	public void deleteGroup(long groupId) {
		String[] args = { Long.toString(groupId) };
		// Members are removed first by group_id, then the group row; the schema has no foreign
		// keys, so nothing else removes them.
		db().delete("group_detail", "group_id = ?", args);
		db().delete("groupContact", "_id = ?", args);
	}

	public void deleteAllGroup() {
		db().delete("group_detail", null, null);
		db().delete("groupContact", null, null);
	}

	public Cursor queryGroupDetail(String selection, String[] selectionArgs, String orderBy) {
		return db().query("group_detail", null, selection, selectionArgs, null, null, orderBy);
	}

	public void insertGroupDetail(long groupId, String name, String number, int phoneType, long rawContactId,
			long contactId) {
		ContentValues v = new ContentValues();
		v.put("group_id", groupId);
		v.put("name", name);
		v.put("number", number);
		v.put("ph_type", phoneType);
		v.put("raw_contact_id", rawContactId);
		// contactId is stored in agg_contact_id.
		v.put("agg_contact_id", contactId);
		db().insert("group_detail", null, v);
	}

	public void updateGroupDetail(String groupDetailId, ContentValues values) {
		db().update("group_detail", values, "_id = ?", new String[] { groupDetailId });
	}

	/** Removes member row id of group groupId (columns 0 and 1 of a queryGroupDetail row). */
	public void deleteGroupDetail(long id, long groupId) {
		// Both ids must match, so a member id that belongs to another group deletes nothing.
		db().delete("group_detail", "_id = ? AND group_id = ?",
				new String[] { Long.toString(id), Long.toString(groupId) });
	}

	// ---- instant messages ----

	public Cursor queryInstantContact(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query("instant_msg", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	/** wdgId 0 = no widget. */
	public void updateInstantWidgetId(long rowId, int wdgId) {
		ContentValues v = new ContentValues();
		v.put("wdg_id", wdgId);
		updateById("instant_msg", rowId, v);
	}

	public void insertInstantMessages(long contactId, String number, String msg, int isPrivate) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("number", number);
		v.put("msg", msg);
		v.put("private", isPrivate);
		db().insert("instant_message", null, v);
	}

	public void insertInstantContact(long contactId, String name) {
		ContentValues v = new ContentValues();
		v.put("contact_id", contactId);
		v.put("disp_name", name);
		// wdg_id is not set here and takes its default 0, meaning no widget.
		db().insert("instant_msg", null, v);
	}

	public void deleteInstantContact(long rowId) {
		db().delete("instant_msg", "_id = ?", new String[] { Long.toString(rowId) });
	}

	public void deleteAllInstantContact() {
		db().delete("instant_msg", null, null);
	}

	// ---- message templates ----

	public Cursor queryMessageTemplate(String selection, String[] selectionArgs, String orderBy) {
		return db().query("msg_template", null, selection, selectionArgs, null, null, orderBy);
	}

	public long insertMessageTemplate(String msg) {
		ContentValues v = new ContentValues();
		v.put("msg", msg);
		return db().insert("msg_template", null, v);
	}

	public void updateMessageTemplate(long id, String msg) {
		ContentValues v = new ContentValues();
		v.put("msg", msg);
		updateById("msg_template", id, v);
	}

	public void deleteMessageTemplate(long id) {
		db().delete("msg_template", "_id = ?", new String[] { Long.toString(id) });
	}

	public void deleteAllMessageTemplate() {
		db().delete("msg_template", null, null);
	}

	// ---- memory database: contacts matching the typed text ----

	public void insertContacts(long id, int type, String name, String number, int checked) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("type", type);
		v.put("name", name);
		v.put("number", number);
		v.put("checked", checked);
		// The caller's id is kept as _id; a duplicate id is not inserted, since insert returns -1
		// instead of throwing.
		db().insert("contacts", null, v);
	}

	public Cursor queryContacts(String selection, String[] selectionArgs, String groupBy, String orderBy) {
		return db().query("contacts", null, selection, selectionArgs, groupBy, null, orderBy);
	}

	public void deleteAllContacts() {
		db().delete("contacts", null, null);
	}

	private void updateById(String table, long id, ContentValues values) {
		// The id is bound as text against _id; an id with no row changes nothing.
		db().update(table, values, "_id = ?", new String[] { Long.toString(id) });
	}
}
