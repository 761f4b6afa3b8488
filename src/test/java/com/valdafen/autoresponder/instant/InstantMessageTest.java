/*
 * Robolectric tests of instant messaging: the contact list on ItemListActivity's inst fragment,
 * the InstantMessageInput compose screen, the home-screen widget with its config activity, and the
 * dialog for an SMS from the last instant contact. setUp adds one contact, Ann Lee at 5551234,
 * whose id feeds the database rows, picker results and widget. The helpers open the instant screen
 * on a given intent and check that an intent targets the compose screen with the expected name and
 * first number.
 */
package com.valdafen.autoresponder.instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

import phonestore.PhoneStore;

@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest {
	private Application app;
	private long contactId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		contactId = PhoneStore.addContact(app.getContentResolver(), "Ann Lee", "5551234");
	}

	private ItemListActivity openInstantScreen(Intent extras) {
		// A caller's intent, such as the one from a widget tap, keeps its own extras. Only its
		// target class and fragment_name are set here.
		Intent i = extras == null ? new Intent() : extras;
		i.setClass(app, ItemListActivity.class).putExtra("fragment_name", "inst");
		// the disclaimer was agreed to on an earlier run
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class, i).setup().get();
		// Idling lets the fragment finish loading its list before the test touches views.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private void assertComposeFor(Intent compose, String name, String number) {
		assertEquals(InstantMessageInput.class.getName(), compose.getComponent().getClassName());
		assertEquals(name, compose.getStringExtra(InstantMessageInput.CONTACT_NAME));
		// Only the first entry of the numbers list is compared.
		assertEquals(number, compose.getStringArrayListExtra(InstantMessageInput.NUMBERS).get(0));
	}

	@Test
	public void addedContactIsListedAndOpensComposeScreen() {
		ItemListActivity a = openInstantScreen(null);
		a.findViewById(R.id.button2).performClick();
		// button2 starts a contact picker for a result. receiveResult hands back Ann's contact
		// URI, after which the list shows exactly one row.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));

		ListView lv = (ListView) a.findViewById(R.id.lvInstant);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// Tapping the row's RL_Text area opens the compose screen with her name, number and
		// contact id.
		row.findViewById(R.id.RL_Text).performClick();
		Intent compose = shadowOf(a).getNextStartedActivity();
		assertComposeFor(compose, "Ann Lee", "5551234");
		assertEquals(contactId, compose.getLongExtra(InstantMessageInput.CONTACT_ID, 0));
	}

	@Test
	public void deleteModeDeletesTickedContactsAndBackLeavesIt() {
		MyDatabase db = new MyDatabase(app);
		// Both rows share one contact id. After deleting the ticked Bob Roe row the count is 1 and
		// Ann remains, which shows the delete removed just that row.
		db.insertInstantContact(contactId, "Ann Lee");
		db.insertInstantContact(contactId, "Bob Roe");
		db.close();
		ItemListActivity a = openInstantScreen(null);
		ListView lv = (ListView) a.findViewById(R.id.lvInstant);
		// button3 enters delete mode. Ticking row 1 makes the action button read "Delete 1",
		// counting the ticked rows.
		a.findViewById(R.id.button3).performClick();
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkbox1).performClick();
		assertEquals(app.getString(R.string.TEXT_Delete) + " 1", a.btActionButton2.getText().toString());
		a.findViewById(R.id.btAction2).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.text1)).getText().toString());

		a.findViewById(R.id.button3).performClick();
		// Back leaves delete mode, which hides the row checkboxes again.
		a.onBackPressed();
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkbox1).getVisibility());
	}

	@Test
	public void sendSendsTypedTextWithPickedTemplateAndRecordsLastInstantContact() throws Exception {
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add("5551234");
		ArrayList<android.graphics.Bitmap> photo = new ArrayList<android.graphics.Bitmap>();
		// A one-pixel bitmap fills the Bitmap list extra passed alongside the numbers.
		photo.add(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		Intent i = new Intent(app, InstantMessageInput.class).putExtra(InstantMessageInput.CONTACT_NAME, "Ann Lee")
				.putStringArrayListExtra(InstantMessageInput.NUMBERS, numbers).putParcelableArrayListExtra("Bitmap", photo);
		InstantMessageInput a = Robolectric.buildActivity(InstantMessageInput.class, i).setup().get();
		((EditText) a.findViewById(R.id.etMsg)).setText("On my ");
		a.findViewById(R.id.btTemplate).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The template screen is opened with Pick set to 1.
		assertEquals(1, pick.getIntExtra("Pick", 0));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("text", "way"));
		a.findViewById(R.id.btSend).performClick();
		// Send confirmation is left at its default here, so the send waits for the positive button
		// of the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals("On my way", sms.getText());
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals("5551234", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(app.getString(R.string.PKEY_LAST_INSTANT_NUM), ""));
		Cursor sent = app.getContentResolver().query(android.net.Uri.parse("content://sms/sent"), null, null, null, null);
		assertTrue(sent.moveToFirst());
		assertEquals("On my way", sent.getString(sent.getColumnIndex("body")));
		sent.close();
	}

	@Test
	public void sentNoticeIsKeptToThisApp() {
		ArrayList<String> numbers = new ArrayList<String>();
		numbers.add("5551234");
		ArrayList<android.graphics.Bitmap> photo = new ArrayList<android.graphics.Bitmap>();
		photo.add(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		// With confirmation turned off, clicking send sends at once and no dialog is shown.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.PKEY_INSTANT_SEND_CONFIRM), false).commit();
		InstantMessageInput a = Robolectric.buildActivity(InstantMessageInput.class, new Intent(app, InstantMessageInput.class)
				.putStringArrayListExtra(InstantMessageInput.NUMBERS, numbers).putParcelableArrayListExtra("Bitmap", photo)).setup().get();
		((EditText) a.findViewById(R.id.etMsg)).setText("On my way");
		a.findViewById(R.id.btSend).performClick();

		PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
		// The sent PendingIntent names this app's package. The loop finds how the activity's
		// receiver was registered, and flags stays 0, failing the check, if it never was.
		assertEquals(app.getPackageName(), shadowOf(sent).getSavedIntent().getPackage());
		int flags = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.broadcastReceiver == a.instantSmsSentReceiver)
				flags = w.flags;
		assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
	}

	@Test
	public void widgetTapOpensComposeScreenForItsContact() {
		MyDatabase db = new MyDatabase(app);
		db.insertInstantContact(contactId, "Ann Lee");
		db.close();
		AppWidgetManager mgr = AppWidgetManager.getInstance(app);
		// The config activity's first list item binds Ann to the new widget and must finish with
		// RESULT_OK.
		int wdgId = shadowOf(mgr).createWidget(InstantWidget.class, R.layout.instant_widget);
		Intent config = new Intent(app, InstantWidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wdgId);
		InstantWidgetConfig cfg = Robolectric.buildActivity(InstantWidgetConfig.class, config).setup().get();
		cfg.onListItemClick(cfg.getListView(), cfg.getListView(), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cfg).getResultCode());

		View widget = shadowOf(mgr).getViewFor(wdgId);
		assertEquals("Ann Lee", ((TextView) widget.findViewById(R.id.tvWidgetText)).getText().toString());
		// Tapping the widget image starts an activity. Its intent is replayed through
		// openInstantScreen, which then opens the compose screen for Ann.
		widget.findViewById(R.id.imageView1).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		ItemListActivity a = openInstantScreen(tap);
		assertComposeFor(shadowOf(a).getNextStartedActivity(), "Ann Lee", "5551234");
	}

	@Test
	public void smsFromLastInstantContactShowsItAndOpensComposeScreen() {
		// the extras SmsReaderReceiver.checkForInstantSMS puts on its ItemListActivity intent
		Intent i = new Intent().putExtra(ContactsContract.Data.CONTACT_ID, -1)
				.putExtra(ContactsContract.PhoneLookup.NUMBER, "5551234").putExtra("received_msg", "See you at 6");
		ItemListActivity a = openInstantScreen(i);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the received message text, and its positive button leads to the compose
		// screen.
		assertEquals("See you at 6", shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper();
		assertComposeFor(shadowOf(a).getNextStartedActivity(), "Ann Lee", "5551234");
	}
}
