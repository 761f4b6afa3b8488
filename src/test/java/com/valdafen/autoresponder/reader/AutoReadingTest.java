/*
 * Tests reading SMS and calls aloud. An SMS is emulated by building a real deliver PDU and handing
 * it to SmsReaderReceiver, then sending the PendingIntent of the alarm it set. The activity and
 * service that are started are then built from the intents Robolectric recorded. setUp adds the
 * contact Alice and turns auto reading on with the before and after sender phrases, so the full
 * spoken sentence is known. The shadowed TextToSpeech records what is spoken once the test calls
 * onInit. Other tests cover phone state broadcasts, settings that suppress the alarm, a reading
 * with no message, music volume across readings, and a shadow whose engine init fails.
 */
package com.valdafen.autoresponder.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.gsm.SmsMessage;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.SmsReaderReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phonestore.PhoneStore;

/** An incoming SMS read aloud: SmsReaderReceiver -> alarm -> AlarmReceiverSmsReader -> SmsReadOut -> ReaderService. */
@RunWith(RobolectricTestRunner.class)
public class AutoReadingTest {
	/**
	 * Set in setUp, not at declaration, so each test gets the application after PhoneStore is
	 * registered.
	 */
	private Application app;
	private SharedPreferences sp;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.register();
		// Lets the sender number resolve to the name Alice in the spoken text.
		PhoneStore.addContact(app.getContentResolver(), "Alice", "+15551234567");
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		sp.edit().putBoolean(app.getString(R.string.PKEY_AUTO_READING), true)
				.putString(app.getString(R.string.PKEY_BEFORE_SENDER), app.getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM))
				.putString(app.getString(R.string.PKEY_AFTER_SENDER), app.getString(R.string.TEXT_AND_THE_MESSAGE_READ)).commit();
		// Shadow of the alarm service, queried for the alarm each delivered SMS sets.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Delivers an SMS; returns the reading alarm it set, or null. */
	private ShadowAlarmManager.ScheduledAlarm deliver(String from, String body) {
		// getDeliverPdu returns the PDU without the leading service-centre length byte, so it is
		// copied one position in and byte 0 stays 0, meaning no service-centre address.
		SmsMessage.SubmitPdu p = SmsMessage.getDeliverPdu(null, from, body, System.currentTimeMillis());
		byte[] pdu = new byte[p.encodedMessage.length + 1];
		System.arraycopy(p.encodedMessage, 0, pdu, 1, p.encodedMessage.length);
		// The receiver is called directly with the "pdus" extra the platform uses for received
		// SMS, not through a broadcast.
		new SmsReaderReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		// The alarm the shadow holds next, or null when none was set.
		return alarms.getNextScheduledAlarm();
	}

	@Test
	public void incomingSmsIsSpokenWithTheSenderTexts() throws Exception {
		// Sending the alarm's PendingIntent fires it without waiting for its trigger time; idling
		// delivers the broadcast, which starts SmsReadOut.
		deliver("+15551234567", "Lunch at noon?").operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(SmsReadOut.class, shadowOf(app).getNextStartedActivity()).create();
		// ReaderService is built from the intent of the service started during the read-out
		// activity's create.
		Robolectric.buildService(ReaderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The test calls onInit with SUCCESS itself, after which the service has spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		System.out.println("Spoken: " + shadowOf(tts).getLastSpokenText());
		// Before-sender phrase, contact name found from the number, after-sender phrase, then the
		// body.
		assertEquals("You have a message from Alice and the message reads Lunch at noon?", shadowOf(tts).getLastSpokenText());
	}

	private void callState(String state) {
		// Sent through the application, so receivers registered for phone state get it once the
		// looper idles.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15551234567"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringingCallIsAnnouncedOnlyWhenCallersAreAnnounced() {
		// With PKEY_CALLER_ANNOUNCE unset, ringing starts no service.
		callState(TelephonyManager.EXTRA_STATE_RINGING);
		assertNull(shadowOf(app).getNextStartedService());
		// Returning to idle first, so the next ringing is a fresh call with announcing turned on.
		callState(TelephonyManager.EXTRA_STATE_IDLE);
		sp.edit().putBoolean(app.getString(R.string.PKEY_CALLER_ANNOUNCE), true).commit();
		callState(TelephonyManager.EXTRA_STATE_RINGING);
		ServiceController<ReaderService> reader = Robolectric.buildService(ReaderService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Incoming call. Alice is calling.", shadowOf(tts).getLastSpokenText());
		// Drains earlier stop records so the check below sees only the stop caused by going off
		// hook.
		while (shadowOf(app).getNextStoppedService() != null)
			;
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// Answering the call must stop ReaderService.
		assertEquals(ReaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		reader.destroy();
	}

	@Test
	public void nothingIsReadWhenOffSilentOrWithoutBluetoothDevice() {
		// Each of these cases must leave no alarm: reading off, silent ringer with
		// PKEY_READING_OFF_IN_SILENT_MODE on, and Bluetooth-only with no device connected.
		sp.edit().putBoolean(app.getString(R.string.PKEY_AUTO_READING), false).commit();
		assertNull(deliver("+15551234567", "a"));
		sp.edit().putBoolean(app.getString(R.string.PKEY_AUTO_READING), true)
				.putBoolean(app.getString(R.string.PKEY_READING_OFF_IN_SILENT_MODE), true).commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertNull(deliver("+15551234567", "b"));
		sp.edit().putBoolean(app.getString(R.string.PKEY_READING_OFF_IN_SILENT_MODE), false)
				.putBoolean(app.getString(R.string.PKEY_READ_BLUETOOTH_ONLY), true).commit();
		assertNull(deliver("+15551234567", "c"));
		// BluetoothStateChangeReceiver records a device's connection
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// Once a device is connected, delivery sets an alarm carrying the reader's action; after
		// disconnect no alarm is set again.
		assertEquals(AlarmReceiverSmsReader.alarmActionSmsReader, shadowOf(deliver("+15551234567", "d").operation).getSavedIntent().getAction());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(deliver("+15551234567", "e"));
	}

	@Test
	public void readOutWithoutMessageClosesItself() {
		// A format extra but no message, so SmsReadOut must finish during create.
		Intent noMessage = new Intent(app, SmsReadOut.class).putExtra("format", "3gpp");
		assertTrue(Robolectric.buildActivity(SmsReadOut.class, noMessage).create().get().isFinishing());
	}

	private Intent text(String text) {
		// A text command for ReaderService with the text stored under the same key as the action
		// value.
		return new Intent(app, ReaderService.class).putExtra(ReaderService.EXTRA_ACTION, ReaderService.EXTRA_ACT_TEXT)
				.putExtra(ReaderService.EXTRA_ACT_TEXT, text);
	}

	@Test
	public void aNewReadingReleasesTheEngineBeforeAndTheMusicVolumeComesBack() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music volume starts at 3 and PKEY_READER_VOLUME is 7: reading must raise the music
		// stream to 7, a second command must shut the first engine down, and destroy must restore
		// 3.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		sp.edit().putInt(app.getString(R.string.PKEY_READER_VOLUME), 7).commit();
		ServiceController<ReaderService> reader = Robolectric.buildService(ReaderService.class, text("One")).create().startCommand(0, 1);
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Same service, a second start with startId 2.
		reader.withIntent(text("Two")).startCommand(0, 2);
		assertTrue(shadowOf(first).isShutdown());
		reader.destroy();
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** TextToSpeech as it is with no speech engine installed: init fails within the constructor. */
	@Implements(TextToSpeech.class)
	public static class ShadowNoSpeechEngine extends ShadowTextToSpeech {
		/**
		 * The TextToSpeech being shadowed, which Robolectric injects so initTts can call its
		 * private method.
		 */
		@RealObject private TextToSpeech real;

		@Implementation
		protected int initTts() {
			// dispatchOnInit is private, so reflection delivers ERROR to the listener while the
			// constructor is still running; initTts then returns ERROR.
			ReflectionHelpers.callInstanceMethod(real, "dispatchOnInit", ClassParameter.from(int.class, TextToSpeech.ERROR));
			return TextToSpeech.ERROR;
		}
	}

	@Test
	@Config(shadows = ShadowNoSpeechEngine.class)
	public void withNoSpeechEngineTheReaderStops() {
		// With init failing, the service must stop itself after its first command.
		ReaderService reader = Robolectric.buildService(ReaderService.class, text("One")).create().startCommand(0, 1).get();
		assertTrue(shadowOf(reader).isStoppedBySelf());
	}
}
