/*
 * Shows inbox messages from a date range picked in a spinner and has ReaderService read the shown
 * one, or each one in turn. Choosing a filter queries the SMS inbox into cursor c, sorted oldest
 * first, and jumps to the last (newest) row. updateUI copies the current row into the fields. A
 * read sends the text in those fields to ReaderService, disables the read controls, and polls
 * through Runnable r until ReaderService.bReaderServiceRunning clears. For a read-all,
 * checkReadAll then steps the cursor one row older and reads again. State is shared through static
 * ReaderService flags and default SharedPreferences keys.
 */
package com.valdafen.autoresponder.reader.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.main.ItemListActivity;
import com.valdafen.autoresponder.reader.ReaderService;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.reader.SmsReaderUpdateWidgetService;

import java.util.Calendar;

/**
 * Shows inbox SMS for a chosen date range and reads the one on screen aloud through ReaderService.
 * It can also read every message in the range, from newest to oldest. The "rdr" screen of
 * ItemListActivity, whose overflow button opens the settings.
 */
public class SmsReaderFragment extends Fragment implements TextToSpeech.OnInitListener,
		CompoundButton.OnCheckedChangeListener, TextToSpeech.OnUtteranceCompletedListener,
		ItemListActivity.OnOverFlowButtonClickListener {

	/**
	 * Set to the host activity in onCreateView; used for preferences, dialogs and starting or
	 * stopping services.
	 */
	Context _context;
	private TextToSpeech mTts;
	Button btSetting, btRead, btReadAll, btPause, btStop, btPrev, btNext;
	EditText etMsgReceived, etFrom;
	TextView tvTime, tvMessageCount;
	TextView tvFilter;
	SharedPreferences sp;
	CheckBox cbSmsAutoReading, cbSetVolume;
	SeekBar seekbarVolume;
	PowerManager.WakeLock wl;

	Spinner spnFilter, spnLanguage, spnReadingSpeed;

	private static final int MY_DATA_CHECK_CODE = 1;
	private AudioManager am;
	/**
	 * Static, so it is shared by every instance; set in each onCreateView and cleared on the first
	 * onResume after it, so the TTS check runs once per created view.
	 */
	private static boolean bOnCreate = true;
	/**
	 * True while a read-all sequence runs; checkReadAll only advances when it is set, and pause
	 * and stop clear it.
	 */
	private boolean bReadAll = false;
	/**
	 * Progress dialog shown while the TTS data check or TTS init is pending; onInit or a failed
	 * check cancels it.
	 */
	ProgressDialog pDlg = null;
	SmsMessage[] messages = null;
	/**
	 * Inbox cursor with columns _id, person, address, body, date, status, so index 2 is address, 3
	 * is body and 4 is date; closed and replaced on each filter change, closed again in onDestroy.
	 */
	Cursor c = null;
	public Handler h = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(getActivity().getBaseContext());
		View v = inflater.inflate(R.layout.sms_reader_layout, container, false);

		_context = getActivity();

		sp = PreferenceManager.getDefaultSharedPreferences(_context);

		// Setting button: ItemListActivity's overflow button takes its place
		btSetting = (Button) v.findViewById(R.id.btSetting);
		btSetting.setVisibility(View.GONE);

		// Read button
		btRead = (Button) v.findViewById(R.id.btRead);
		btRead.setOnClickListener(btReadOnClick);

		// Read all button
		btReadAll = (Button) v.findViewById(R.id.btReadAll);
		btReadAll.setOnClickListener(btReadAllOnClick);

		// Pause button
		btPause = (Button) v.findViewById(R.id.btPause);
		btPause.setOnClickListener(btPauseOnClick);
		btPause.setVisibility(Button.INVISIBLE);

		// Stop button
		btStop = (Button) v.findViewById(R.id.btStop);
		btStop.setOnClickListener(btStopOnClick);

		// Previous message button
		btPrev = (Button) v.findViewById(R.id.btPrev);
		btPrev.setOnClickListener(btPrevOnClick);

		// Next message button
		btNext = (Button) v.findViewById(R.id.btNext);
		btNext.setOnClickListener(btNextOnClick);

		// Check Button SMS Auto Reading
		cbSmsAutoReading = (CheckBox) v.findViewById(R.id.cbSmsAutoRead);
		// The listener is attached before the saved value is restored, so restoring true fires
		// onCheckedChanged, which rewrites the pref, refreshes the notification and starts the
		// widget service.
		cbSmsAutoReading.setOnCheckedChangeListener(this);
		cbSmsAutoReading.setChecked(sp.getBoolean(
				getString(R.string.PKEY_AUTO_READING), false));

		etMsgReceived = (EditText) v.findViewById(R.id.etMsgReceived);
		etMsgReceived.setEnabled(true);

		etFrom = (EditText) v.findViewById(R.id.etFrom);
		etFrom.setEnabled(true);

		tvTime = (TextView) v.findViewById(R.id.tvTime);
		tvFilter = (TextView) v.findViewById(R.id.textFilter);
		tvMessageCount = (TextView) v.findViewById(R.id.textMessage);

		// Sms filter spinner
		spnFilter = (Spinner) v.findViewById(R.id.spnFilter);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				_context, R.array.msg_filter_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnFilter.setAdapter(adapter);
		spnFilter.setOnItemSelectedListener(spnFilerOnItemSelectedListener);
		// Restoring the saved position brings the spinner's listener into play, which stores the
		// position and runs the inbox query for it.
		int spnPos = sp.getInt(getString(R.string.PKEY_MSG_FILTER), 0);
		spnFilter.setSelection(spnPos);

		// get audio manager
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		// get the current volume
		final int volume = sp.getInt(getString(R.string.PKEY_READER_VOLUME),
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		sp.edit().putInt(getString(R.string.PKEY_READER_VOLUME), volume)
				.commit();

		seekbarVolume = (SeekBar) v.findViewById(R.id.seekbarVolume);
		// The slider's maximum is the stream's maximum, so a progress value is a stream volume
		// index.
		seekbarVolume.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekbarVolume.setProgress(volume);
		seekbarVolume
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Any exception while setting the volume or saving it is ignored and the
						// slider keeps its new position.
						try {
							am.setStreamVolume(AudioManager.STREAM_MUSIC,
									progress, 0);
							sp.edit()
									.putInt(
											getString(R.string.PKEY_READER_VOLUME),
											progress).commit();
						} catch (Exception e) {
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		// Check use media volume
		cbSetVolume = (CheckBox) v.findViewById(R.id.cbUseMediaVol);
		cbSetVolume.setOnCheckedChangeListener(this);
		boolean bUseMediaVol = sp.getBoolean(
				getString(R.string.PKEY_USE_MEDIA_VOLUME), false);
		// The checkbox is inverted: checked means PKEY_USE_MEDIA_VOLUME is false and the reader
		// volume slider is in use.
		cbSetVolume.setChecked(!bUseMediaVol);
		seekbarVolume.setEnabled(bUseMediaVol ? false : true);
		bOnCreate = true;
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * If the preference already records a working engine, TTS is created at once. Otherwise the
	 * platform data-check activity is launched, its answer arrives in onActivityResult, and a
	 * progress dialog stays up until onInit or a failed check closes it.
	 */
	private void checkTTSEngine() {
		boolean bTTSEngineOK = sp.getBoolean(
				getString(R.string.PKEY_TTS_ENGINE_OK), false);
		if (!bTTSEngineOK) {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

			pDlg = new ProgressDialog(_context);
			pDlg.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));
			pDlg.show();
		} else {
			mTts = new TextToSpeech(_context, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bOnCreate) {
			bOnCreate = false;
			checkTTSEngine();
		}
		// r looks at bPause to decide whether to check the call state before continuing.
		bPause = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		bPause = true;
	}

	@Override
	public void onDestroy() {
		// The reader service is stopped before TTS is shut down and the cursor is closed.
		stopReaderService();
		// Don't forget to shutdown tts!
		if (mTts != null) {
			if (mTts.isSpeaking())
				mTts.stop();
			mTts.shutdown();
		}
		if (c != null)
			c.close();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			// A pass is remembered in preferences so later views skip the check; the progress
			// dialog stays open until onInit cancels it.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// success, create the TTS instance
				sp.edit()
						.putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK),
								true).commit();
				mTts = new TextToSpeech(_context, this);
			} else {
				if (pDlg != null)
					pDlg.cancel();

				// Stored as false so the next checkTTSEngine runs the data check again.
				sp
						.edit()
						.putBoolean(getString(R.string.PKEY_TTS_ENGINE_OK),
								false).commit();

				// missing data, ask to install it
				AlertDialog.Builder alb = new AlertDialog.Builder(_context);
				alb.setTitle(getString(R.string.TEXT_INSTALL_TTS_ENGINE));
				alb
						.setMessage(getString(R.string.TEXT_TTS_ENGINE_NOT_INSTALL_ASK_TO_INSTALL));
				alb.setPositiveButton(getString(R.string.TEXT_Yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent installIntent = new Intent();
								installIntent
										.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
								startActivity(installIntent);
							}
						});
				alb.setNegativeButton(getString(R.string.TEXT_No), null);
				alb.show();
			}
		}
	}

	/**
	 * On success, registers the utterance listener so a finished "sms_read_end" utterance posts r.
	 * On failure, reruns the data check with a new progress dialog.
	 */
	public void onInit(int status) {
		if (pDlg != null)
			pDlg.cancel();

		if (status == TextToSpeech.SUCCESS) {

			mTts.setOnUtteranceCompletedListener(this);

		} else {
			Intent checkIntent = new Intent();
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

			pDlg = new ProgressDialog(_context);
			pDlg.setMessage(getString(R.string.TEXT_CHECKING_TEXT_TO_SPEECH_SUPPORT));
			pDlg.show();
		}
	}

	/**
	 * One handler serves both checkboxes, told apart by comparing object identity.
	 */
	public void onCheckedChanged(CompoundButton cpButton, boolean bChecked) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(_context);

		boolean bShowNoti = sp.getBoolean(
				getString(R.string.PKEY_SHOW_READER_NOTI), false);
		if ((CheckBox) cpButton == cbSmsAutoReading) {
			if (bChecked) {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING),
						true).commit();
				// A notification is shown only when auto reading is on and the show-notification
				// preference is also on.
				if (bShowNoti) {
					SmsReaderSettingPref.showNotification(_context, true);
				} else {
					SmsReaderSettingPref.showNotification(_context, false);
				}
			} else {
				sp.edit().putBoolean(getString(R.string.PKEY_AUTO_READING),
						false).commit();
				SmsReaderSettingPref.showNotification(_context, false);
			}

			// Whatever the new state, the widget service is started with FROM_ACTIVITY so it can
			// refresh.
			Intent i = new Intent(_context, SmsReaderUpdateWidgetService.class);
			i.putExtra("call_from",
					SmsReaderUpdateWidgetService.FROM_ACTIVITY);
			_context.startService(i);
		} else if (cpButton == cbSetVolume) {
			// Checked stores PKEY_USE_MEDIA_VOLUME as false and enables the slider; unchecked
			// stores true and disables it.
			if (bChecked) {
				sp.edit().putBoolean(
						getString(R.string.PKEY_USE_MEDIA_VOLUME), false)
						.commit();
				seekbarVolume.setEnabled(true);
			} else {
				sp.edit().putBoolean(
						getString(R.string.PKEY_USE_MEDIA_VOLUME), true)
						.commit();
				seekbarVolume.setEnabled(false);
			}
		}
	}

	public void onOverFlowButtonClick(View v) {
		Intent intent = new Intent(v.getContext(), SmsReaderSettingPref.class);
		startActivity(intent);
	}

	private View.OnClickListener btReadOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cleared before starting, so checkReadAll cannot act on a completion left from an
			// earlier read.
			ReaderService.bReadComplete = false;

			startReaderService();
			enableReadButtons(false);
			// The first check runs after 2 seconds; r then repeats every second while the service
			// is still running.
			mHandler.postDelayed(r, 2000);

		}
	};

	private View.OnClickListener btReadAllOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (c.getCount() > 0) {
				bReadAll = true;

				// Read-all starts at the newest row, the last one in ascending date order, and
				// checkReadAll moves toward older rows.
				c.moveToLast();
				updateUI();

				btReadOnClick.onClick(null);
				btPause.setVisibility(Button.VISIBLE);
			}

		}
	};

	private View.OnClickListener btPauseOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's label holds the state: TEXT_PAUSE means reading is active,
			// TEXT_CONTINUE means it is paused.
			if (btPause.getText().equals(getString(R.string.TEXT_PAUSE))) {

				// Removing the pending poll keeps r from calling checkReadAll and starting a new
				// read after the pause.
				mHandler.removeCallbacks(r);

				stopReaderService();

				bReadAll = false;

				btPause.setText(R.string.TEXT_CONTINUE);
			} else {

				bReadAll = true;
				btPause.setText(getString(R.string.TEXT_PAUSE));

				// Resuming rereads the current message from its start, because btReadOnClick
				// clears bReadComplete.
				btReadOnClick.onClick(null);

			}
		}
	};

	private View.OnClickListener btStopOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Ends single reads and read-all alike, and restores the controls that reading
			// disabled.
			stopReaderService();

			bReadAll = false;
			enableReadButtons(true);
			btPause.setVisibility(Button.INVISIBLE);

		}

	};

	private View.OnClickListener btPrevOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The rows run oldest to newest, so Prev moves to an older message. At row 0,
			// moveToPrevious returns false and leaves the cursor before the first row, so
			// moveToFirst brings it back.
			if (c != null && c.moveToPrevious()) {
				updateUI();
				btNext.setEnabled(true);
			} else {
				if (c != null) c.moveToFirst();
				btPrev.setEnabled(false);
			}
		}
	};

	private View.OnClickListener btNextOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// From the last row, moveToNext leaves the cursor past the end, so moveToLast restores
			// it and Next is disabled.
			if (c != null && c.moveToNext()) {
				updateUI();
				btPrev.setEnabled(true);
			} else {
				if (c != null) c.moveToLast();
				btNext.setEnabled(false);
			}
		}
	};

	AdapterView.OnItemSelectedListener spnFilerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			sp.edit().putInt(getString(R.string.PKEY_MSG_FILTER), pos)
					.commit();

			// Positions 0 to 2 set a lower date bound. Any other position leaves selection null,
			// so the query returns the whole inbox.
			String selection = null;
			long startDate;
			// The calendar is moved to local midnight today. Case 1 then steps back 7 days, for
			// example a Friday gives midnight of the Friday before, and case 2 steps back one
			// calendar month.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			switch (pos) {
			case 0:
				startDate = cal.getTimeInMillis();
				selection = "date > " + Long.toString(startDate);
				break;
			case 1:
				cal.add(Calendar.DAY_OF_YEAR, -7);
				startDate = cal.getTimeInMillis();
				selection = "date > " + Long.toString(startDate);
				break;
			case 2:
				cal.add(Calendar.MONTH, -1);
				startDate = cal.getTimeInMillis();
				selection = "date > " + Long.toString(startDate);
			}
			String folder = "content://sms/inbox";
			Uri mSmsQueryUri = Uri.parse(folder);
			String[] columns = new String[] { "_id", "person", "address",
					"body", "date", "status" };

			// With ascending order, the last row holds the newest message.
			String sortOrder = "date ASC";
			if (c != null)
				c.close();
			c = parent.getContext().getContentResolver().query(mSmsQueryUri,
					columns, selection, null, /* selectionArgs */sortOrder);
			// When the query returns null or no rows, the cursor is not repositioned and updateUI
			// shows the placeholder texts.
			if (c != null && c.getCount() > 0) {
				c.moveToLast();

				btPrev.setEnabled(true);
				btNext.setEnabled(false);
			}
			updateUI();
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Only the utterance id "sms_read_end" matters; posting to mHandler runs r on the handler's
	 * looper rather than on the thread that sends this callback.
	 */
	public void onUtteranceCompleted(String uttId) {    
		if (uttId.equals("sms_read_end")) {
			mHandler.post(r);
		}
	}

	Handler mHandler = new Handler();
	boolean bPause;

	private Runnable r = new Runnable() {
		@Override
		public void run() {
			// Only while the fragment is paused: if the stored call state is not idle, a read-all
			// is paused and a single read is stopped, and polling ends.
			if (bPause) {
				// if has active call then do not read sms
				String sPrevCallState = sp.getString("prev_call_state",
						TelephonyManager.EXTRA_STATE_IDLE);
				if (!sPrevCallState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					if (bReadAll)
						btPauseOnClick.onClick(null);
					else
						btStopOnClick.onClick(null);

					return;
				}
			}

			// Once the service has finished, the controls come back and checkReadAll decides
			// whether to continue.
			if (!ReaderService.bReaderServiceRunning) {
				enableReadButtons(true);

				checkReadAll();
			} else {
				mHandler.postDelayed(r, 1000);
			}
		}
	};

	/**
	 * Built from the on-screen fields, so edits to the sender or body change what is read.
	 */
	private String getMessageToRead() {

		return getString(R.string.TEXT_FROM) + etFrom.getText().toString()
				+ ", " + etMsgReceived.getText().toString();
	}

	private void startReaderService() {
		Intent i = new Intent(_context, ReaderService.class);
		// The "text" action matches the check in stopReaderService.
		i.putExtra("action", "text");
		i.putExtra("text", getMessageToRead());
		_context.startService(i);
	}

	private void stopReaderService() {
		// The service is stopped only while its current action is "text"; other actions keep
		// running.
		if (ReaderService.sAction.equals("text")) {
			Intent i = new Intent(_context, ReaderService.class);
			_context.stopService(i);
		}
	}

	private void updateUI() {
		if (c != null && c.getCount() > 0) {
			tvTime.setText(Util.getDateTimeString(_context, c.getLong(4), false));
			// The address column is looked up as a contact, and the second entry of the result is
			// shown as the sender.
			String[] contactInfo = AutoReplyService.getContactId_Name(_context, c.getString(2));

			etFrom.setText(contactInfo[1]);
			etMsgReceived.setText(c.getString(3));
			tvFilter.setText(getString(R.string.TEXT_MESSAGE_FILTER) + " ("
					+ c.getCount() + " " + getString(R.string.TEXT_MESSAGES)
					+ ")");
			// The position is zero-based, so the last of 12 rows is shown as 12/12.
			int curPos = c.getPosition() + 1;
			tvMessageCount.setText(getString(R.string.TEXT_Message) + " ("
					+ curPos + "/" + c.getCount() + ")");
		} else {
			tvTime.setText(getString(R.string.TEXT_UNKNOWN));
			etFrom.setText(getString(R.string.TEXT_UNKNOWN));
			etMsgReceived.setText(getString(R.string.TEXT_NO_MESSAGE));
			tvFilter.setText(getString(R.string.TEXT_MESSAGE_FILTER)
					+ " (0 message)");
			tvMessageCount
					.setText(getString(R.string.TEXT_Message) + "(0/0)");
		}
	}

	private void enableReadButtons(boolean bEnabled) {
		btRead.setEnabled(bEnabled);
		btReadAll.setEnabled(bEnabled);
		spnFilter.setEnabled(bEnabled);
	}

	/**
	 * After a completed read, steps to the next older row and reads it, and stops at the oldest
	 * row. If the read did not complete, the same message is read again.
	 */
	private void checkReadAll() {
		if (bReadAll && c != null && !c.isClosed()) {
			if (ReaderService.bReadComplete) {
				if (c.moveToPrevious()) {
					updateUI();
					btReadOnClick.onClick(null);
				} else {
					btStopOnClick.onClick(null);
				}
			} else
				btReadOnClick.onClick(null);
		}
	}
}
