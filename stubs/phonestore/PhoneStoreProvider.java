/*
 * Stand-in for the phone's own message and contact stores, which the Robolectric host does not have:
 * the SMS store (authority "sms": content://sms, sms/inbox|sent|failed, sms/<id>), the MMS store
 * (authority "mms": content://mms, mms/inbox, mms/<id>, mms/<id>/addr) and the contacts store
 * (ContactsContract.AUTHORITY: raw_contacts, data, data/phones, contacts, contacts/<id>,
 * phone_lookup/<number>, groups), with only the columns the app reads or writes.
 *
 * An in-memory SQLite database that holds only what a run or a test inserts. Each raw contact is its
 * own contact (contact _id = raw contact _id); its name is the data1 of its StructuredName data row.
 * Register one instance per authority (tests and the start do this):
 *   Robolectric.setupContentProvider(PhoneStoreProvider.class, "sms"); likewise "mms" and
 *   ContactsContract.AUTHORITY.
 */
package phonestore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, person INTEGER,"
				+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, body TEXT)");
		db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, read INTEGER DEFAULT 0,"
				+ " msg_box INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT,"
				+ " group_visible INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id,"
				+ " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name AS display_name"
				+ " FROM data d JOIN contacts c ON c._id = d.raw_contact_id");
		return true;
	}

	/** The table a URI reads, the row condition it fixes (column = value) and the sort it has by default. */
	private static final class Target {
		String table, column, value, sort;
		String where;
		List<String> args = new ArrayList<String>();

		Target(String table, String column, String value) {
			this.table = table;
			this.column = column;
			this.value = value;
			if (column != null) {
				where = column + " = ?";
				args.add(value);
			}
		}
	}

	private Target target(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String first = seg.isEmpty() ? "" : seg.get(0);
		String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
		Target t;
		switch (uri.getAuthority()) {
			case "sms":
			case "mms":
				boolean sms = uri.getAuthority().equals("sms");
				String table = sms ? "sms" : "pdu";
				int box = first.equals("inbox") ? 1 : first.equals("sent") ? 2 : first.equals("failed") ? 5 : 0;
				if (sms && last.matches("\\d+"))
					t = new Target(table, "_id", last);
				else if (!sms && seg.size() == 2 && last.equals("addr"))
					t = new Target("addr", "msg_id", first);
				else if (!sms && first.matches("\\d+"))
					t = new Target(table, "_id", first);
				else if (box != 0)
					t = new Target(table, sms ? "type" : "msg_box", Integer.toString(box));
				else
					t = new Target(table, null, null);
				if (!t.table.equals("addr"))
					t.sort = sms ? Telephony.Sms.DEFAULT_SORT_ORDER : Telephony.Mms.DEFAULT_SORT_ORDER;
				return t;
			default:
				if (first.equals("data"))
					return new Target("view_data", last.equals("phones") ? "mimetype" : null, Phone.CONTENT_ITEM_TYPE);
				if (first.equals("phone_lookup")) {
					t = new Target("contacts", null, null);
					t.where = "_id IN (0";
					Cursor c = db.query("view_data", new String[] { "contact_id", "data1" }, "mimetype = ?",
							new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
					while (c.moveToNext()) {
						if (PhoneNumberUtils.compare(last, c.getString(1))) {
							t.where += ", ?";
							t.args.add(c.getString(0));
						}
					}
					c.close();
					t.where += ")";
					return t;
				}
				return new Target(first, seg.size() > 1 ? "_id" : null, last);
		}
	}

	private static String where(Target t, String selection) {
		if (t.where == null)
			return selection;
		return selection == null ? t.where : t.where + " AND (" + selection + ")";
	}

	private static String[] args(Target t, String[] selectionArgs) {
		List<String> all = new ArrayList<String>(t.args);
		if (selectionArgs != null)
			for (String a : selectionArgs)
				all.add(a);
		return all.toArray(new String[all.size()]);
	}

	/** Writes go to the base tables; data rows are read through a view that adds contact_id and display_name. */
	private static String writeTable(Target t) {
		return t.table.equals("view_data") ? "data" : t.table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		return db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null,
				sortOrder == null ? t.sort : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (t.column != null && !t.column.equals("_id"))
			v.put(t.column, t.value);
		if (t.table.equals("sms") && !v.containsKey("date"))
			v.put("date", System.currentTimeMillis());
		long id = db.insert(writeTable(t), "_id", v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		return db.update(writeTable(t), values, where(t, selection), args(t, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		return db.delete(writeTable(t), where(t, selection), args(t, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
