/*
 * Robolectric test of two of the app's lookups against the providers that PhoneStore registers.
 * AutoReplyService.getContactId_Name finds a contact by number, and Util.getAllSmsByDate returns
 * only messages dated after a given time.
 */
package phonestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AutoReplyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own reads of the phone's contacts and SMS store, answered by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStoreTest {

	@Test
	public void appFindsInsertedContactAndInboxMessage() {
		Application app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		long id = PhoneStore.addContact(app.getContentResolver(), "Ann Lee", "5551234");

		String[] found = AutoReplyService.getContactId_Name(app, "5551234");
		assertEquals(String.valueOf(id), found[0]);
		assertEquals("Ann Lee", found[1]);
		// An unknown number gives an empty id.
		assertEquals("", AutoReplyService.getContactId_Name(app, "5559999")[0]);

		long before = System.currentTimeMillis() - 1000;
		ContentValues v = new ContentValues();
		v.put("address", "5551234");
		v.put("body", "Are you there?");
		// Type 1 marks an inbox message.
		v.put("type", 1);
		v.put("date", before + 500);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
		Cursor c = Util.getAllSmsByDate(app, before);
		assertTrue(c.moveToFirst());
		assertEquals("Are you there?", c.getString(c.getColumnIndex("body")));
		c.close();
		c = Util.getAllSmsByDate(app, before + 500);
		// A message stamped exactly at the given time is left out, so the cutoff is strictly
		// later.
		assertFalse(c.moveToFirst());
		c.close();
	}
}
