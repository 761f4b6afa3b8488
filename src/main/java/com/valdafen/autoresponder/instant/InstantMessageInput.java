/*
 * Lets the user write an SMS for one contact, passed in through the intent extras, and then save
 * it to the app database or send it at once. onCreate fills in the name, the photo and a spinner
 * of the contact's numbers, and registers a receiver for the app's own sent notice. onClick
 * handles save, template pick and send. Sending shows a progress dialog that only the receiver
 * dismisses, when the send result broadcast arrives. The receiver then records the message in the
 * phone's sent or failed box unless Private is ticked, and it stays registered until onDestroy.
 */
package com.valdafen.autoresponder.instant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.template.MessageTemplateFragActivity;

import java.util.ArrayList;

public class InstantMessageInput extends Activity implements View.OnClickListener {

	/**
	 * Extra keys a caller must use when starting this activity; NUMBERS holds the list shown in
	 * the number spinner.
	 */
	public static final String NUMBERS = "numbers";
	public static final String CONTACT_NAME = "contactName";
	public static final String CONTACT_ID = "contactId";

	/**
	 * Action of the sent-result broadcast; the PendingIntent, the receiver's filter and the check
	 * in onReceive all use this string, so the three must stay equal.
	 */
	private static final String INSTANT_INPUT_SENT_SMS = "com.valdafen.autoresponder.instant.INSTANT_INPUT_SMS_SENT";

	private static final String RECIPIENT = "recipient";
	private static final String MESSAGE = "msgText";

    /**
     * Request code for the template picker; onActivityResult ignores results that carry any other
     * code.
     */
    private final int MY_REQUEST_CODE = 1;

	private SharedPreferences sp;

	private MyDatabase myDB = null;

	private Button btSave;
	private Button btSend;
	private ImageButton btTemplate;
	private TextView tvContactName;
	private TextView tvMsgSize;
	private EditText etMessage;
	private ImageView imgContactPhoto;
	private Spinner spnNumbers;
	private CheckBox cbPrivate;

	private String contactName = "Unknown";
	private long contactId;
	private ArrayList<String> numbers = null;
	private ArrayList<Bitmap> contactPhoto = null;

	private ProgressDialog pd;
	/**
	 * Text captured when Send is pressed; it is kept in a field so the confirm dialog's listener
	 * can read it after onClick has returned.
	 */
	private String msg;

	/**
	 * Text watcher to listen for changes in the message text, and update the
	 * character count/encoding for the user.
	 */
	private TextWatcher etMessageTextWatcher = new TextWatcher() {
		// For example, "Hello" in the 7-bit alphabet leaves 155 of 160 characters in one part, so
		// the label reads (155/1); an empty box clears the label.
		public void afterTextChanged(Editable s) {
			// count the message with android's SmsMessage class:
			// size[0] is the message count, size[2] the remaining characters
			int[] size = SmsMessage.calculateLength(s.toString(), false);

			if (s.length() > 0)
				tvMsgSize.setText("(" + size[2] + "/" + size[0] + ")");
			else
				tvMsgSize.setText("");

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());

		setContentView(R.layout.instant_msg_add_layout);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		myDB = new MyDatabase(this);

		cbPrivate = (CheckBox) findViewById(R.id.cbPrivate);
		btSave = (Button) findViewById(R.id.btSave);
		btSave.setOnClickListener(this);
		btSend = (Button) findViewById(R.id.btSend);
		btSend.setOnClickListener(this);
		btTemplate = (ImageButton) findViewById(R.id.btTemplate);
		btTemplate.setOnClickListener(this);
		tvContactName = (TextView) findViewById(R.id.tvContactName);

		tvMsgSize = (TextView) findViewById(R.id.tvMsgSize);
		// init msg stats
		tvMsgSize.setText("");

		etMessage = (EditText) this.findViewById(R.id.etMsg);
		etMessage.addTextChangedListener(etMessageTextWatcher);

		// An empty default gives the spinner adapter a list even when no extras arrive; the extras
		// replace it otherwise.
		numbers = new ArrayList<String>();

		Bundle extras = getIntent().getExtras();
		// Without extras the name stays "Unknown", contactId stays 0 and the number spinner is
		// empty.
		if (extras != null) {

			contactId = extras.getLong(CONTACT_ID, 0);
			contactName = extras.getString(CONTACT_NAME);
			numbers = extras.getStringArrayList(NUMBERS);
			contactPhoto = extras.getParcelableArrayList("Bitmap");

			imgContactPhoto = (ImageView) findViewById(R.id.imgContact);

			imgContactPhoto.setImageBitmap(contactPhoto.get(0));
		}

		tvContactName.setText(contactName);

		spnNumbers = (Spinner) findViewById(R.id.spnNumber);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, numbers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spnNumbers.setPrompt(getString(R.string.TEXT_Select_Number));
		spnNumbers.setAdapter(adapter);

		// Built once and reused for every send; it is shown just before sendSMS and dismissed in
		// instantSmsSentReceiver.
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.TEXT_Sending));

		registerSmsSentReceiver();

	}

	public void onClick(View v) {
		if (v == btSave) {
			// The text is trimmed first, so a message of only spaces counts as empty and shows the
			// error toast.
			String msg = etMessage.getText().toString().trim();

			if (myDB == null)
				myDB = new MyDatabase(v.getContext());

			if (msg.length() > 0) {

                // The stored row gets the spinner's selected number and the Private box as 1 or 0;
                // the activity closes only after a non-empty save.
                myDB.insertInstantMessages(contactId,
                        (String) spnNumbers.getSelectedItem(), msg, (cbPrivate.isChecked() ? 1 : 0));

                finish();
			} else {
				Toast t = Toast.makeText(v.getContext(), R.string.ERR_PLEASE_WRITE_A_MESSAGE,
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				t.show();
			}
		} else if (v == btTemplate) {
		    Intent intent = new Intent(this, MessageTemplateFragActivity.class);
		    // The "Pick" extra asks the template screen for a result, which comes back in
		    // onActivityResult.
		    intent.putExtra("Pick", 1);
            startActivityForResult(intent, MY_REQUEST_CODE);
		} else if (v == btSend) {
			msg = etMessage.getText().toString().trim();

			if (msg.length() > 0) {
				// The confirm preference defaults to true, so the dialog appears until the user
				// turns it off; Cancel closes the dialog without sending.
				boolean bSendConfirm = sp.getBoolean(
						getString(R.string.PKEY_INSTANT_SEND_CONFIRM), true);

				if (bSendConfirm) {
					AlertDialog.Builder b = new AlertDialog.Builder(
							v.getContext());
					b
							.setMessage(R.string.TEXT_INSTANT_MESSAGE_SENT_CONFIRM);
					b.setPositiveButton(R.string.TEXT_SEND_NOW,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
									pd.show();
									sendSMS((String) spnNumbers
											.getSelectedItem(), msg);
								}
							});
					b.setNegativeButton(R.string.TEXT_CANCEL, null);

					b.create().show();
				} else {
					pd.show();
					sendSMS((String) spnNumbers.getSelectedItem(), msg);
				}
			} else {
				Toast t = Toast.makeText(v.getContext(), R.string.ERR_PLEASE_WRITE_A_MESSAGE,
						Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				t.show();
			}

		}
	}

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      if (requestCode == MY_REQUEST_CODE) {
          if (resultCode == Activity.RESULT_OK && data != null) {
              // The chosen template is appended after any text already typed, not put in its
              // place; e.g. "Hi " plus "see you" gives "Hi see you".
              String stext = data.getExtras().getString("text");
              etMessage.setText(etMessage.getText().toString() + stext);
          }

      }
  }

	@Override
	public void onDestroy() {
	    // Removing the receiver here pairs with its registration in onCreate, so a result that
	    // arrives after the activity is gone is not delivered to it.
	    unRegisterSmsSentReceiver();
		if (myDB != null)
			myDB.close();
		super.onDestroy();
	}

	/**
	 * Register to monitor sent SMS
	 */
	private void registerSmsSentReceiver() {
		IntentFilter filter = new IntentFilter(INSTANT_INPUT_SENT_SMS);
		// Only this app's own sent notice may reach the receiver; the flags overload is API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(instantSmsSentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(instantSmsSentReceiver, filter);
	}

	/**
	 * Unregister receiver
	 */
	private void unRegisterSmsSentReceiver() {
	    // Exceptions are swallowed so that a call made when the receiver is not registered does
	    // not crash onDestroy.
	    try {
	        unregisterReceiver(instantSmsSentReceiver);
	    } catch (Exception ignore) {
	    }
	}

	/**
	 * Send SMS
	 */
	private void sendSMS(String _to, String msgText) {
		// Recipient and text travel inside the broadcast, kept to this app, so the receiver can
		// write them to the phone's message store.
		Intent intent = new Intent(INSTANT_INPUT_SENT_SMS);
		intent.setPackage(getPackageName());
		intent.putExtra(RECIPIENT, _to);
		intent.putExtra(MESSAGE, msgText);

		// Request code 0 with FLAG_UPDATE_CURRENT means every send reuses one PendingIntent, and
		// its extras are replaced by the latest recipient and text; the send outcome returns as
		// this broadcast's result code.
		PendingIntent piSent = PendingIntent.getBroadcast(this
				.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Util.sendSMS(this, msgText, _to, piSent, 0);
	}

	/**
	 * Receives SMS sent/fail notification
	 */
	BroadcastReceiver instantSmsSentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(INSTANT_INPUT_SENT_SMS)) {
				// The dialog is dismissed on every result, success or failure, before the outcome
				// is handled.
				pd.dismiss();
				Bundle extras = intent.getExtras();
				String recipient = "";
				String msgText = "";
				// Missing extras leave both values as empty strings rather than null.
				if (extras != null) {
					recipient = extras.getString(RECIPIENT);
					msgText = extras.getString(MESSAGE);
				}

				// Any result code other than RESULT_OK is handled as a failed send.
				if (getResultCode() == Activity.RESULT_OK) {
					if (!cbPrivate.isChecked()) {
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							getContentResolver().insert(
									Uri.parse("content://sms/sent"), values);
						} catch (Exception exc) {
						}
					}

					Toast t = Toast.makeText(context,
							R.string.TEXT_INSTANT_MSG_SENT_INFO,
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();

					// The last number and send time are saved only after a successful send, and
					// errors while saving them are ignored.
					try {
						sp.edit().putString(
								getString(R.string.PKEY_LAST_INSTANT_NUM),
								recipient).commit();
						sp.edit().putLong(
								getString(R.string.PKEY_LAST_CONTACTED_TIME),
								System.currentTimeMillis()).commit();
					} catch (Exception ingore) {
					}

				} else {
					// Write the failed message to the phone unless it is private
					if (!cbPrivate.isChecked()) {
						// A failed provider insert is ignored so the failure toast still shows.
						try {
							ContentValues values = new ContentValues();
							values.put("address", recipient);
							values.put("body", msgText);
							getContentResolver().insert(
									Uri.parse("content://sms/failed"), values);
						} catch (Exception ingore) {
						}
					}

					Toast t = Toast.makeText(context,
							R.string.TEXT_INSTANT_MSG_SENT_FAILED_INFO,
							Toast.LENGTH_SHORT);

					t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					t.show();

				}
			}

		}

	};

}
