/*
 * Opens ItemListActivity on the "rdr" screen with two inbox messages: one today from the contact
 * Alice, one ten days old from a number with no contact. The tests check the message count under
 * the period filter, the previous and next buttons, reading one message, pausing and continuing a
 * read-all, and the auto read checkbox with the overflow button. setUp stores the agreed
 * disclaimer and the passed TTS data check before building the activity. It keeps the fragment's
 * root view in v, which every click and text read goes through.
 */
package com.valdafen.autoresponder.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.main.ItemListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import phonestore.PhoneStore;

/** ItemListActivity's "rdr" screen (SmsReaderFragment): inbox messages of the chosen period, read one aloud; auto reading and settings. */
@RunWith(RobolectricTestRunner.class)
public class SmsReaderFragmentTest {
	private Application app;
	private SharedPreferences sp;
	private ItemListActivity act;
	private View v;

	private void inbox(String from, String body, long date) {
		// Writes straight to the SMS inbox content provider; date is epoch milliseconds.
		ContentValues cv = new ContentValues();
		cv.put("address", from);
		cv.put("body", body);
		cv.put("date", date);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), cv);
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		PhoneStore.addContact(app.getContentResolver(), "Alice", "+15551234567");
		// The L keeps the product in long: 10 days is 864,000,000 ms.
		inbox("+15550000000", "Ten days old", System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
		inbox("+15551234567", "Hello from today", System.currentTimeMillis());
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		// the disclaimer was agreed to on an earlier run; the TTS data check passed
		sp.edit().putBoolean(app.getString(R.string.PKEY_TTS_ENGINE_OK), true)
				.putInt(app.getString(R.string.PKEY_VERSION_CODE), 1).commit();
		act = Robolectric.buildActivity(ItemListActivity.class,
				new Intent(app, ItemListActivity.class).putExtra(ItemListActivity.FRAGMENT_NAME, "rdr")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment's root view; the text helper and all button clicks look up ids inside it.
		v = act.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
	}

	private String text(int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listsInboxMessagesOfThePeriodAndReadsTheChosenOne() {
		// The default period shows only today's message, from Alice; spinner position 3 widens it
		// to both.
		assertEquals("Alice", text(R.id.etFrom));
		assertEquals("Filter (1 messages)", text(R.id.textFilter));
		((Spinner) v.findViewById(R.id.spnFilter)).setSelection(3); // all
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Filter (2 messages)", text(R.id.textFilter));
		// Previous steps from the newest to the older message, which has no contact, so its number
		// is spoken.
		v.findViewById(R.id.btPrev).performClick();
		assertEquals("Ten days old", text(R.id.etMsgReceived));
		v.findViewById(R.id.btRead).performClick();
		// Read starts ReaderService with action "text"; the service is then built from that intent
		// to check the sentence.
		Intent read = shadowOf(app).getNextStartedService();
		assertEquals("text", read.getStringExtra(ReaderService.EXTRA_ACTION));
		Robolectric.buildService(ReaderService.class, read).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Message from +15550000000, Ten days old", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void previousAfterAFailedNextShowsTheMessageBefore() {
		((Spinner) v.findViewById(R.id.spnFilter)).setSelection(3); // all, on the newest
		shadowOf(Looper.getMainLooper()).idle();
		// On the newest message Next finds nothing, yet Previous must still step to the older one;
		// the same holds in reverse at the oldest end.
		v.findViewById(R.id.btNext).performClick();
		v.findViewById(R.id.btPrev).performClick();
		assertEquals("Ten days old", text(R.id.etMsgReceived));
		v.findViewById(R.id.btPrev).performClick();
		v.findViewById(R.id.btNext).performClick();
		assertEquals("Hello from today", text(R.id.etMsgReceived));
	}

	@Test
	public void continueAfterPauseStartsOneReading() {
		((Spinner) v.findViewById(R.id.spnFilter)).setSelection(3); // all
		shadowOf(Looper.getMainLooper()).idle();
		// Read all, then Pause; draining the started-service records lets Continue be checked to
		// start exactly one reading.
		v.findViewById(R.id.btReadAll).performClick();
		v.findViewById(R.id.btPause).performClick(); // Pause
		while (shadowOf(app).getNextStartedService() != null)
			;
		v.findViewById(R.id.btPause).performClick(); // Continue
		assertNotNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void autoReadCheckboxAndOverflowSettings() {
		// With PKEY_SHOW_READER_NOTI on, ticking the checkbox must store auto reading and start
		// the notification service, then the widget update service, in that order.
		sp.edit().putBoolean(app.getString(R.string.PKEY_SHOW_READER_NOTI), true).commit();
		v.findViewById(R.id.cbSmsAutoRead).performClick();
		assertTrue(sp.getBoolean(app.getString(R.string.PKEY_AUTO_READING), false));
		assertEquals(ReaderNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(SmsReaderUpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The overflow button opens SmsReaderSettingPref.
		act.findViewById(R.id.btOverFlow).performClick();
		assertEquals(SmsReaderSettingPref.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
