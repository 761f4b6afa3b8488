/*
 * Checks MyDatabase directly. It covers profile and pref rows read back by column position, the
 * static history table switch, scheduler status queries, and backup and restore through an
 * attached file. Each test gets its own MyDatabase from setUp. The history test sets
 * HISTORY_TABLE_NAME back to history at its end, since the field is static and read by other
 * tests.
 */
package com.valdafen.autoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

	private Context ctx;
	private MyDatabase db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = new MyDatabase(ctx);
	}

	@After
	public void tearDown() {
		db.close();
		db.close(); // callers close twice
	}

	@Test
	public void profileAndPrefReadBackByPosition() {
		long id = db.insertProfile(0, "Meeting", 0, "0", 0, 0, 0, 0);
		ContentValues cv = new ContentValues();
		cv.put("data1", "true");
		cv.put("data3", "Busy now");
		cv.put("data12", "ExcludeContacts");
		cv.put("data30", "spam");
		db.updatePref(id, cv);
		// Status 1 is what the profile query below selects.
		db.updateProfileStatus(id, 1);
		db.updateProfileStartStopTime(id, new long[] { 100, -1 });

		// the migration of AutoSmsInit/MainActivity: data12 ExcludeContacts -> All + data28 Contacts Only
		ContentValues mig = new ContentValues();
		mig.put("data12", "All");
		mig.put("data28", "Contacts Only");
		// Updates by column value rather than by id; this row matches because data12 was
		// ExcludeContacts.
		db.updatePref("data12", "ExcludeContacts", mig);

		Cursor p = db.queryProfile("status = 1 ", null, null, "seq_no ASC");
		p.moveToFirst();
		assertEquals(id, p.getLong(0));
		assertEquals("Meeting", p.getString(1));
		assertEquals(1, p.getInt(2));
		// An end of -1 reads back as stored.
		assertEquals(-1, p.getLong(p.getColumnIndex("end")));
		p.close();

		Cursor c = db.queryPref("_id = " + id, null, null, "_id");
		c.moveToFirst();
		// Thirty-one columns: _id at index 0, then data1 to data30, so data n sits at index n, as
		// data1, data3, data12, data28 and data30 show.
		assertEquals(31, c.getColumnCount());
		assertEquals("true", c.getString(1));
		assertEquals("Busy now", c.getString(3));
		assertEquals("All", c.getString(12));
		assertEquals("Contacts Only", c.getString(28));
		assertEquals("spam", c.getString(30));
		c.close();
	}

	@Test
	public void historyTableFollowsStaticName() {
		MyDatabase.HISTORY_TABLE_NAME = "history";
		db.insertHistory(0L, "Ann", "1234");
		Cursor c = db.queryAllHistory();
		assertEquals(1, c.getCount());
		c.close();

		MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
		c = db.queryAllHistory();
		assertEquals(0, c.getCount());
		c.close();
		MyDatabase.HISTORY_TABLE_NAME = "history";
	}

	@Test
	public void schedulerStatusQueries() {
		String[] statuses = { "Pending", "Birthday", "Sent", "Failed", "Pause" };
		for (int i = 0; i < statuses.length; i++)
			db.insertScheduler(0, 1000 - i, "7", "555", "Ann", "hi", statuses[i], 5, 3, 0);
		// Row 5, the Pause row, becomes Failed with a failed count of 2.
		db.updateScheduleStatus(5, "Failed", 2);

		// AutoSmsInit: what is still to send, by time
		Cursor c = db.queryScheduler("status = ? OR status = ?", new String[] { "Pending", "Birthday" }, null, "time");
		// Pending at 1000 and Birthday at 999; ascending time puts Birthday first, and column 8
		// holds the 3 passed for each row.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Birthday", c.getString(6));
		assertEquals("555", c.getString(3));
		assertEquals("Ann", c.getString(4));
		assertEquals("hi", c.getString(5));
		assertEquals(3, c.getInt(8));
		c.close();

		// ItemListActivity: the log, latest first
		c = db.queryScheduler("status = ? OR status = ?", new String[] { "Failed", "Sent" }, null, "time DESC");
		// Sent at 998, Failed at 997 and the former Pause row at 996; latest first puts row 5
		// last.
		assertEquals(3, c.getCount());
		c.moveToLast();
		assertEquals(5, c.getLong(0));
		assertEquals(2, c.getInt(c.getColumnIndex("failed")));
		c.close();

		assertEquals(3, db.getSchedulerRecurCount(1));
		db.deleteSchedulerByBirthDayId("7");
		c = db.queryScheduler(null, null, null, null);
		// Four of the five rows remain after the delete by birthday id 7.
		assertEquals(4, c.getCount());
		c.close();
	}

	@Test
	public void backupCopiesTablesThroughAttachedFile() {
		long gid = db.insertGroup("Family");
		db.insertGroupDetail(gid, "Ann", "555", 2, 0L, 9);
		String path = new File(ctx.getCacheDir(), "bk_test.db").getAbsolutePath();
		// Deleted first so the backup file starts empty even if an earlier run left one.
		new File(path).delete();

		// backup: the app database is the origin, the file the target
		MyDatabase file = new MyDatabase(ctx, path);
		// The file is attached to the app database, which copyToAttachTable then copies from into
		// the file's table of the same name.
		db.AttachDatabase(file.getDBpath());
		// groupContact is copied before group_detail, whose rows name their group by group_id.
		db.copyToAttachTable("groupContact");
		db.copyToAttachTable("group_detail");
		assertEquals(1, file.getRowCount("group_detail"));

		// restore into the app database: clearing groups clears members, copying twice does not duplicate
		db.deleteAllGroup();
		// Deleting all groups also removes their detail rows, so the member count for gid drops to
		// 0.
		assertEquals(0, db.getGroupDetailCount(gid));
		// For the restore the roles swap: the file is the origin and the app database is attached
		// as the target.
		file.RepairDatabase();
		file.AttachDatabase(db.getDBpath());
		file.copyToAttachTable("groupContact");
		file.copyToAttachTable("group_detail");
		// The second copy of group_detail leaves the member count at 1.
		file.copyToAttachTable("group_detail");
		file.close();
		// The group keeps its id gid across the restore, since its name and member are looked up
		// by it.
		assertEquals(1, db.getGroupDetailCount(gid));
		assertEquals("Family", db.getGroupName(gid));
		Cursor c = db.queryGroupDetail("group_id = ? AND agg_contact_id = ?", new String[] { "" + gid, "9" }, null);
		assertFalse(c.getCount() == 0);
		c.close();
	}
}
