/*
 * Robolectric tests for the message template and group screens inside ItemListActivity, plus
 * MessageTemplateFragActivity in pick mode, GroupDetailAdd and ContactPicker. Every helper idles
 * the main looper after an action, so list refreshes posted by dialogs and buttons land before the
 * asserts. Rows are read through fresh adapter views, and clicks on their children reach the
 * listeners the adapter set. The contact tests seed PhoneStore's providers, and MyDatabase is used
 * to seed rows and check results.
 */
package com.valdafen.autoresponder.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.ContactPicker;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phonestore.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public class TemplateScreensTest {

	private MyDatabase db;

	@Before
	public void setUp() {
		PhoneStore.register();
		db = new MyDatabase(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity screen(String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class);
		i.putExtra(ItemListActivity.FRAGMENT_NAME, name);
		// setup runs create, start and resume before the list is read.
		Activity a = Robolectric.buildActivity(ItemListActivity.class, i).setup().get();
		idle();
		return a;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Types text into the open name/message dialog and presses OK. */
	private static void answerDialog(String text) {
		// etMyCustPrefText is the input field of the name or message dialog.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etMyCustPrefText)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static View row(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		// Asking the adapter for a view with no convertView builds a new row for position pos.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String rowText(Activity a, int listId, int pos) {
		return ((TextView) row(a, listId, pos).findViewById(R.id.text1)).getText().toString();
	}

	private static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	@Test
	public void templateAddedOnMenuScreenIsPickedFromHost() {
		Activity a = screen(ItemListActivity.FRAGMENT_MESSAGE);
		// button2 opens the dialog that adds a template.
		click(a, R.id.button2);
		answerDialog("On my way");
		assertEquals("On my way", rowText(a, R.id.lvMsgTemplate, 0));

		Intent i = new Intent(RuntimeEnvironment.getApplication(), MessageTemplateFragActivity.class).putExtra("Pick", 1);
		Activity host = Robolectric.buildActivity(MessageTemplateFragActivity.class, i).setup().get();
		idle();
		// In pick mode a tap returns the template's text and closes the screen instead of opening
		// an edit dialog.
		row(host, R.id.lvMsgTemplate, 0).findViewById(R.id.RL_Text).performClick();
		assertTrue(host.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		assertEquals("On my way", shadowOf(host).getResultIntent().getStringExtra("text"));
	}

	@Test
	public void templateEditAndDeleteSelectedThenAll() {
		db.insertMessageTemplate("Call you later");
		db.insertMessageTemplate("In a meeting");
		db.insertMessageTemplate("Driving");
		Activity a = screen(ItemListActivity.FRAGMENT_MESSAGE);
		// A tap on the menu screen edits the template.
		row(a, R.id.lvMsgTemplate, 0).findViewById(R.id.RL_Text).performClick();
		idle();
		answerDialog("Call you tonight");
		assertEquals("Call you tonight", rowText(a, R.id.lvMsgTemplate, 0));

		// button3 enters delete mode; checking one row sets the delete button's label to "Delete
		// 1".
		click(a, R.id.button3);
		row(a, R.id.lvMsgTemplate, 1).findViewById(R.id.checkbox1).performClick();
		assertEquals(a.getString(R.string.TEXT_Delete) + " 1", ((Button) a.findViewById(R.id.btAction2)).getText());
		click(a, R.id.btAction2);
		assertEquals(2, count(a, R.id.lvMsgTemplate));
		// Rows keep insertion order: after "In a meeting" is deleted, "Driving" moves to position
		// 1 and the edited row stays at 0.
		assertEquals("Driving", rowText(a, R.id.lvMsgTemplate, 1));

		click(a, R.id.button3);
		// btAction1 selects all rows, so the delete that follows empties the list.
		click(a, R.id.btAction1);
		click(a, R.id.btAction2);
		assertEquals(0, count(a, R.id.lvMsgTemplate));
	}

	@Test
	public void groupGetsContactPickedInContactPicker() throws Exception {
		PhoneStore.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Ann", "555-0101");
		Activity a = screen(ItemListActivity.FRAGMENT_GROUP);
		click(a, R.id.button2);
		answerDialog("Family");
		// Tapping a group row opens GroupDetailAdd for that group.
		row(a, R.id.lvMsgTemplate, 0).findViewById(R.id.RL_Text).performClick();
		Intent toDetail = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupDetailAdd.class.getName(), toDetail.getComponent().getClassName());

		Activity detail = Robolectric.buildActivity(GroupDetailAdd.class, toDetail).setup().get();
		click(detail, R.id.btAdd);
		// btAdd starts ContactPicker for a result.
		Intent toPicker = shadowOf(detail).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(ContactPicker.class, toPicker).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.listView);
		// The picker's list fills asynchronously, so the loop sleeps real time and idles the
		// looper, for at most about two seconds.
		for (int i = 0; i < 200 && lv.getAdapter().getCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkbox1).performClick();
		click(picker, R.id.btDone);
		for (int i = 0; i < 200 && !picker.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(picker.isFinishing());

		// The group id extra is read through toString, since only its text is needed for the
		// query.
		Cursor c = db.queryGroupDetail("group_id = ?", new String[] { toDetail.getExtras().get(GroupDetailAdd.EXTRA_GROUP_ID).toString() }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Ann", c.getString(c.getColumnIndex("name")));
		// "555-0101" is stored as "5550101".
		assertEquals("5550101", c.getString(c.getColumnIndex("number")));
		c.close();
		// The group row shows its member count in parentheses.
		assertEquals("Family (1)", rowText(a, R.id.lvMsgTemplate, 0));
	}

	@Test
	public void phoneGroupImportCopiesItsMembers() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = PhoneStore.addContact(cr, "Bob", "555-0202");
		PhoneStore.addContact(cr, "Carl", "555-0303");
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Groups.TITLE, "Friends");
		long group = Long.parseLong(cr.insert(ContactsContract.Groups.CONTENT_URI, v).getLastPathSegment());
		v.clear();
		v.put(GroupMembership.RAW_CONTACT_ID, raw);
		v.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
		v.put(GroupMembership.GROUP_ROW_ID, group);
		// Only Bob gets a membership row, so the Friends group has one member and Carl stays out.
		cr.insert(ContactsContract.Data.CONTENT_URI, v);

		Activity a = screen(ItemListActivity.FRAGMENT_GROUP);
		click(a, R.id.button1);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The import dialog lists each phone group as "title : member count".
		assertEquals("Friends : 1", d.getListView().getAdapter().getItem(0).toString());
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Friends (1)", rowText(a, R.id.lvMsgTemplate, 0));
		Cursor c = db.queryGroupDetail(null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("5550202", c.getString(c.getColumnIndex("number")));
		// The stored contact id equals the id addContact returned for Bob.
		assertEquals(raw, c.getLong(c.getColumnIndex("agg_contact_id")));
		c.close();
	}
}
