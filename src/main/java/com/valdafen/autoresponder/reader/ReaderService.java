package com.valdafen.autoresponder.reader;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AutoReplyService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Service to read caller and message contents with text to speech
 * 
 */
public class ReaderService extends Service {

	/**
	 * ReaderService running flag to be used by other class to determine it's activity
	 */
	public static boolean bReaderServiceRunning = false;

	/**
	 * Time when the service last stopped.
	 */
	public static long readerServiceStopTime = 0;

	/**
	 * Set when the service has stopped reading.
	 */
	public static boolean bReadComplete = false;

	/**
	 * Flag requesting ReaderService to stop reading; reset when the service stops.
	 */
	public static boolean bStopReadingFlag = false;
	
	/**
	 * Flag requesting ReaderService to start reading.
	 */
	public static boolean bStartReadingFlag = false;
	
	/**
	 * Flag telling that ReaderService has finished reading.
	 */
	public static boolean bReadingFinishedFlag = false;
	
	/**
	 * Type of the current reading: caller, sms or text.
	 */
	public static String sAction = "";
	
	// constant for Intent extra
	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_ACT_SMS = "sms";
	public static final String EXTRA_ACT_CALLER = "caller";
	public static final String EXTRA_ACT_TEXT = "text";
	////////////////////
	private Context context;
	
	// Object for TTS
	private TextToSpeech mTts = null;

	// Object for SMS reading from intents
	private SmsMessage[] messages = null;
	private Bundle extras;
	private SharedPreferences sp;
	private boolean bReadSender = true;
	private boolean bReadMessage = true;
	
	// Language to be read with Google TTS
	private String slang = "en";

	// variable to determine if Google TTS or default TTS shall be used
	private boolean bGoogleTTS = false;

	// Object for caller id reading from intents
	private String CallerName = "";
	private AudioManager am;
	private boolean bCallerId = false;

	// Temporary placeholder string for text to read
	private String sTextToRead = "";

	// Text before caller name
	private String sBeforeCaller = "";
	// Text after caller name
	private String sAfterCaller = "";
	// Flag to determine if caller name shall be read
	private boolean bReadCallerName = false;
	private String sIncomingNumber = "";

	private boolean bShakeToStop = false;

	// Music volume before the reader volume was set, restored in onDestroy; -1 when unchanged
	private int iOrgMediaVolume = -1;

	// ////////////////////////////////////////////
	private final TextToSpeech.OnUtteranceCompletedListener ttsOnUtterCompListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String uttId) {
			// "caller_id" repeats the announcement every 3 s while the stored call state is still
			// RINGING. "auto_read_end" shuts TTS down, and the service stops 500 ms later. Any
			// other id stops the service at once.
			if (uttId.equals("auto_read_end")) {
				mHandler.post(rShutdownTTS);
			} else if (uttId.equals("caller_id")) {
				String sPrevCallState = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
				if (sPrevCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					mHandler.postDelayed(rCallerId, 3000);
				} else {
					mHandler.post(rShutdownTTS);
				}
			} else {
				stopSelf();
			}
		}
	};

	private final TextToSpeech.OnInitListener ttsInitListener = new TextToSpeech.OnInitListener() {
		@Override
		public void onInit(int status) {
			Util.AutoLog("TTS OnInit " + status);
			
			// With no engine held yet, another instance is created, and speaking waits for that
			// instance's init callback. A failed init stops the service instead.
			if (mTts == null && status == TextToSpeech.SUCCESS) {
				mTts = new TextToSpeech(context, ttsInitListener);
			} else if (status == TextToSpeech.SUCCESS) {
				mTts.setOnUtteranceCompletedListener(ttsOnUtterCompListener);
				
				// The utterance id set here decides what the completion listener does next.
				if (bCallerId) {
					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "caller_id");
					mTts.speak(sTextToRead, TextToSpeech.QUEUE_ADD, myHashAlarm);
					
				} else {
					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "auto_read_end");
					mTts.speak(sTextToRead, TextToSpeech.QUEUE_ADD, myHashAlarm);
				}
			} else {
				stopSelf();
			}
		}
	};

	private Runnable rCallerId = new Runnable() {
		@Override
		public void run() {
			try {
				// Ringing is re-checked before each repeat. Once the state is no longer RINGING,
				// shutdown follows 500 ms later.
				String sPrevCallState = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
				if (sPrevCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					HashMap<String, String> myHashAlarm = new HashMap<String, String>();
					myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "caller_id");

					if (mTts == null) {
						mTts = new TextToSpeech(context, ttsInitListener);
					} else {
						if ((sTextToRead == null) && (sIncomingNumber != null)) {
						}
						mTts.speak(sTextToRead, TextToSpeech.QUEUE_ADD, myHashAlarm);
					}
				} else {
					mHandler.postDelayed(rShutdownTTS, 500);
				}
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	// ////////////////////////// OBJECTS TO SHUTDOWN
	private Handler mHandler = new Handler();

	// Variable for rStopService
	private Runnable rStopService = new Runnable() {
		@Override
		public void run() {
			stopSelf();
		}
	};

	// Get rid of TTS object
	private Runnable rShutdownTTS = new Runnable() {
		@Override
		public void run() {
			try {
				if (mTts != null) {
					mTts.stop();
					mTts.shutdown();
					mTts = null;

					// Every path stops the service 500 ms later, even when TTS was already gone or
					// shutdown threw.
					mHandler.postDelayed(rStopService, 500);

					Util.AutoLog("TTS shutdown");
				} else {
					mHandler.postDelayed(rStopService, 500);
				}
			} catch (Exception e) {
				mHandler.postDelayed(rStopService, 500);
			}
		}
	};

	private Runnable rCheckVolume = new Runnable() {
		@Override
		public void run() {
		}
	};

	/// FOR GOOGLE TTS //////
	// Array for text to read
	private ArrayList<String> msg = null;
	private int curPos = 0;

	// MediaPlayer objects
	private MediaPlayer mp1 = null;
	private MediaPlayer mp2 = null;
	// boolean to determine which mp is played
	private boolean bPlayMp1 = false;

	private Runnable rStartGoogleTTS = new Runnable() {
		@Override
		public void run() {
			try {
				// An empty chunk list makes get(0) throw, and the catch stops the service. After
				// this, curPos points at the second chunk.
				mp1 = getBufferedMediaPlayer(msg.get(curPos), slang);
				if (mp1 != null) {
					mp1.start();
					curPos++;
					bPlayMp1 = true;
					mHandler.postDelayed(rGoogleTTS, 500);
				} else {
					stopSelf();
				}
			} catch (Exception e) {
				mHandler.removeCallbacks(rGoogleTTS);
				stopSelf();
			}
		}
	};

	// Alternates the two media players so the next chunk is buffered
	// while the current one is playing
	private Runnable rGoogleTTS = new Runnable() {
		@Override
		public void run() {
			// This is polled every 500 ms. curPos is the index of the next chunk to prepare. The
			// idle player is prepared while the other plays, and when playback ends the prepared
			// one is started. If none was prepared in time, reading ends through stopGoogleTts.
			if (bPlayMp1) {
				if (!mp1.isPlaying()) {
					if (swapPlayMp2()) {
						bPlayMp1 = false;
					} else {
						stopGoogleTts();
						return;
					}
				} else {
					if ((mp2 == null) && (msg.size() > curPos)) {
						mp2 = getBufferedMediaPlayer(msg.get(curPos), slang);
					}
				}
			} else {
				if (!mp2.isPlaying()) {
					if (swapPlayMp1()) {
						bPlayMp1 = true;
					} else {
						stopGoogleTts();
						return;
					}
				} else {
					if ((mp1 == null) && (msg.size() > curPos)) {
						mp1 = getBufferedMediaPlayer(msg.get(curPos), slang);
					}
				}
			}

			mHandler.postDelayed(rGoogleTTS, 500);
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		Util.AutoLog("Reader Service Stopping");

		///// SHAKE SENSOR /////
		try {
			mSensorManager.unregisterListener(mSensorListener);
		} catch (Exception e) {
		}

		/////////////////////////

		// shutdown tts if it has not finished yet
		// only used for normal TTS
		shutdownTts();

		// stop Google TTS if it has not finished yet
		initGoogleTtsVariables();

		// Cancels every pending runnable so none calls stopSelf or touches TTS after destroy.
		if (mHandler != null) {
			mHandler.removeCallbacks(rCallerId);
			mHandler.removeCallbacks(rStopService);
			mHandler.removeCallbacks(rShutdownTTS);
			mHandler.removeCallbacks(rGoogleTTS);
			mHandler.removeCallbacks(rStartGoogleTTS);
			mHandler.removeCallbacks(rCheckVolume);
		}
		
		// set all flags off since we have stopped
		bReaderServiceRunning = false;
		// Other classes read these statics to see when reading ended.
		readerServiceStopTime = System.currentTimeMillis();
		/// reset all flags
		bStopReadingFlag = false;
		bReadComplete = true;

		// revert audio parameters
		try {
			if (iOrgMediaVolume >= 0)
				am.setStreamVolume(AudioManager.STREAM_MUSIC, iOrgMediaVolume, 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				audioManager.abandonAudioFocus(null);
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public void onCreate() {
		Util.AutoLog("Reader Service OnCreate");

		context = getApplicationContext();
		sp = PreferenceManager.getDefaultSharedPreferences(context);

		try {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			// Starting both readings at gravity keeps the first delta near zero for a phone at
			// rest.
			mAccel = 0.00f;
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
		} catch (Exception e) {
		}

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Request audio focus
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Transient focus is requested on the music stream and abandoned in onDestroy.
				am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			}
		} catch (Exception e) {
		}

		try {
			// first let's read the option
			boolean bUseMediaVol = sp.getBoolean(getString(R.string.PKEY_USE_MEDIA_VOLUME), false);

			// Unless media volume is chosen, the music stream is set to the stored reader volume
			// until the service stops. The default is the current volume, so nothing changes when
			// no value is stored.
			if (!bUseMediaVol) {
				// get current volume
				int mediaVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				int volume = sp.getInt(getString(R.string.PKEY_READER_VOLUME), mediaVolume);

				if (volume != mediaVolume) {
					iOrgMediaVolume = mediaVolume;
					am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.AutoLog("Reader Service OnStart");

		// The class lock serialises start commands. The static flags are read by other classes.
		synchronized (getClass()) {
			
			// initialize preferences
			bGoogleTTS = sp.getBoolean(getString(R.string.PKEY_USE_GOOGLE_TTS), false);
			slang = sp.getString(getString(R.string.PKEY_GOOGLE_TTS_LANGUAGE), "en");
			bReadSender = sp.getBoolean(getString(R.string.PKEY_READ_SENDER), true);
			bReadMessage = sp.getBoolean(getString(R.string.PKEY_READ_MESSAGE), true);
			bShakeToStop = sp.getBoolean(getString(R.string.PKEY_SHAKE_TO_STOP_READING), false);

			if (intent != null) {
				extras = intent.getExtras();
				if (extras == null) {
					stopSelf();
					return START_NOT_STICKY;
				}

				sAction = extras.getString(EXTRA_ACTION);
				// A new reading is no caller announcement unless it says so.
				bCallerId = false;
				mHandler.removeCallbacks(rCallerId);
				if (sAction.equals(EXTRA_ACT_CALLER)) {
					sIncomingNumber = extras.getString(EXTRA_ACT_CALLER);
					bCallerId = true;
					sTextToRead = getCallerIdText();
				} else if (sAction.equals(EXTRA_ACT_SMS)) {
				
					// Each PDU is one part of a possibly multipart SMS, converted in arrival
					// order.
					Object[] pdus = (Object[]) extras.get("pdus");
	
					if (pdus != null) {
						messages = new SmsMessage[pdus.length];
						for (int i = 0; i < pdus.length; i++) {
							messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						}
					}
					
					sTextToRead = getSmsText();
				} else if (sAction.equals(EXTRA_ACT_TEXT)) {
					
					// Skip reading text while the phone is ringing
					String sPrevCallState = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
					if (sPrevCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						stopSelf();
						// no reschedule needed
						return START_NOT_STICKY;
					}
					
					sTextToRead = extras.getString(EXTRA_ACT_TEXT);
				}

				// don't take any action if there's nothing to read
				if (sTextToRead == null) {
					stopSelf();
					return START_NOT_STICKY;
				}
				
				if (bGoogleTTS) {
					startGoogleTts();
				} else {
					// start normal TTS, after releasing the engine of an earlier reading
					shutdownTts();
					mTts = new TextToSpeech(this, ttsInitListener);
				}
			}

			// Set running flag
			bReaderServiceRunning = true;
			
			// Redeliver the intent if the process is killed
			return START_REDELIVER_INTENT;
		}
	}

	private String getSmsText() {

		StringBuilder sb = new StringBuilder();
		String s = "";

		if (messages != null) {

			// build text to read for SMS
			String sIntroBefore = sp.getString(getString(R.string.PKEY_BEFORE_SENDER), "");
			sb.append(sIntroBefore).append(" ");

			// The sender comes from the first part only, and message bodies are joined without
			// separators. Element 1 of the lookup is read as the spoken name.
			String incomingNumber = messages[0].getOriginatingAddress();
			String[] sender = AutoReplyService.getContactId_Name(this, incomingNumber);
			if (bReadSender)
				sb.append(sender[1]);

			String sIntroAfter = sp.getString(getString(R.string.PKEY_AFTER_SENDER), "");
			sb.append(" ").append(sIntroAfter).append(" ");

			if (bReadMessage) {
				for (SmsMessage message : messages) {
					
					sb.append(message.getMessageBody());
				}
			}
			s = sb.toString();
		}

		return s;
	}

	private String getCallerIdText() {
		String[] contactId_Name = AutoReplyService.getContactId_Name(context, sIncomingNumber);
		CallerName = contactId_Name[1];
		// An empty lookup name is spoken as "Unknown number" unless reading the caller name is
		// turned off.
		if (CallerName.equals(""))
			CallerName = "Unknown number";

		// read options
		sBeforeCaller = sp.getString(getString(R.string.PKEY_BEFORE_CALLER), getString(R.string.TEXT_BEFORE_CALLER));
		sAfterCaller = sp.getString(getString(R.string.PKEY_AFTER_CALLER), getString(R.string.TEXT_AFTER_CALLER));
		bReadCallerName = sp.getBoolean(getString(R.string.PKEY_READ_CALLER_NAME), true);

		StringBuilder sb = new StringBuilder();
		sb.append(sBeforeCaller).append(" ");
		if (bReadCallerName)
			sb.append(CallerName);
		sb.append(" ").append(sAfterCaller);

		return sb.toString();
	}

	private void shutdownTts() {
		try {
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
				mTts = null;

				Util.AutoLog("TTS shutdown");
			}
		} catch (Exception e) {
		}
	}

	private void startGoogleTts() {
		msg = divideSentence(sTextToRead);

		if (msg != null) {
			initGoogleTtsVariables();
			mHandler.postDelayed(rStartGoogleTTS, 500);
		} else {
			stopSelf();
		}
	}

	private void initGoogleTtsVariables() {
		// Initialize record counter
		curPos = 0;

		// stop already scheduled tts if exists
		if (mHandler != null) {
			mHandler.removeCallbacks(rGoogleTTS);
			mHandler.removeCallbacks(rStartGoogleTTS);
		}

		// release and stop mediaplayer
		releaseMp1();
		releaseMp2();
	}

	private void stopGoogleTts() {
		// For caller announcements, the whole text restarts from chunk 0 after 2 s while the phone
		// still rings.
		if (bCallerId) {
			String sPrevCallState = sp.getString("prev_call_state", TelephonyManager.EXTRA_STATE_IDLE);
			if (sPrevCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				curPos = 0;
				mHandler.postDelayed(rStartGoogleTTS, 2000); // start after
															 // 2 sec
			} else {
				// stop service. Nothing to do
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}

	// return false if mp2 is not valid
	// release mp1
	private boolean swapPlayMp2() {
		boolean ret = false;

		if (mp2 != null) {
			try {
				curPos++;
				mp2.start();
				releaseMp1();
			} catch (Exception e) {
				releaseMp2();
			}
			ret = true;
		} else {
			releaseMp1();
		}
		return ret;
	}

	/**
	 * Returns false only when mp1 was never prepared.
	 */
	private boolean swapPlayMp1() {
		boolean ret = false;

		if (mp1 != null) {
			try {
				curPos++;
				mp1.start();
				releaseMp2();
			} catch (Exception e) {
				releaseMp1();
			}
			ret = true;
		} else {
			releaseMp2();
		}

		return ret;
	}

	private void releaseMp1() {
		if (mp1 != null) {
			if (mp1.isPlaying()) {
				mp1.stop();
			}
			mp1.release();
			mp1 = null;
		}
	}

	private void releaseMp2() {
		if (mp2 != null) {
			if (mp2.isPlaying()) {
				mp2.stop();
			}
			mp2.release();
			mp2 = null;
		}
	}

	/**
	 * Builds a translate_tts request for one chunk. prepare() is synchronous, so the calling
	 * thread waits while the stream buffers. Returns null if the source cannot be set or prepared.
	 * If encoding fails, the query is sent empty.
	 */
	public static MediaPlayer getBufferedMediaPlayer(String text, String language) {
		String msg = "";
		try {
			msg = URLEncoder.encode(text, "UTF-8");
		} catch (Exception ex) {
		}

		StringBuilder bufURL = new StringBuilder();
		bufURL.append("https://translate.google.com/translate_tts?").append("tl=").append(language);
		bufURL.append("&ie=utf-8&q=").append(msg);

		MediaPlayer retMP;

		try {
			retMP = new MediaPlayer();
			retMP.setDataSource(bufURL.toString());
			retMP.prepare();
		} catch (Exception e) {
			retMP = null;
		}

		return retMP;
	}

	/**
	 * Splits text into chunks for the web TTS request. StringTokenizer treats the delimiter string
	 * as a set of single characters, not a regex, and returns each delimiter as its own token. A
	 * chunk is closed once adding a token would reach 100 characters, so a 60-character run
	 * followed by a 45-character token gives chunks of 60 and 45. Null input returns null, and
	 * empty input returns an empty list.
	 */
	public static ArrayList<String> divideSentence(String org) {
		ArrayList<String> ret = null;
		if (org != null) {
			ret = new ArrayList<String>();
			String delims = "[ .,?!]+";
			StringTokenizer stk = new StringTokenizer(org, delims, true);
			int iLength = 0;

			StringBuilder sb = new StringBuilder();

			while (stk.hasMoreTokens()) {
				String next = stk.nextToken();

				iLength += next.length();
				if (iLength < 100) {
					sb.append(next);
				} else {
					ret.add(sb.toString());

					sb = new StringBuilder();
					sb.append(next);
					iLength = next.length();
				}
			}
			if (sb.length() > 0)
				ret.add(sb.toString());
		}
		return ret;
	}

	/////// Shake to Stop /////

	// variables
	private float mAccel;
	private float mAccelCurrent;
	private float mAccelLast;
	private SensorManager mSensorManager;

	// to determine shaking counter
	private long shakingCnt = 0;
	// to find out shaking time
	private long lastUpdate;

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent se) {
			if (bShakeToStop) {
				float x = se.values[0];
				float y = se.values[1];
				float z = se.values[2];

				mAccelLast = mAccelCurrent;
				mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
				float delta = mAccelCurrent - mAccelLast;
				// mAccel decays by 0.9 per event and adds each change in magnitude. Two
				// consecutive events above 4 stop the service: a jump of 5 gives 5, then a still
				// event gives 4.5. lastUpdate starts at 0, so the first event never counts.
				mAccel = mAccel * 0.9f + delta;

				long nowTime = System.currentTimeMillis();
				long duration = nowTime - lastUpdate;
				lastUpdate = nowTime;

				if (Math.abs(mAccel) > 4 && duration < 3000) {
					shakingCnt++;
					if (shakingCnt > 1) {
						stopSelf();
					}
				} else {
					shakingCnt = 0;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}
	};
}
