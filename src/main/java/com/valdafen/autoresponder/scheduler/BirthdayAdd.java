/*
 * Edits one stored birthday and schedules its greeting SMS. onCreate loads the row named by the
 * ROW_ID extra and fills the name, message, date, send time and photo, and builds the number
 * spinner from the contact's phone numbers plus the stored number. The date and time pickers, the
 * template screen and the contact picker change these fields in memory only. btSaveOnClick then
 * deletes the row's scheduler entries, writes the fields back and, if
 * BirthdayFragment.checkBirthdayOK passes, sets the row's last field to 1 and inserts a scheduler
 * entry for the next occurrence. The static helpers open their own MyDatabase, so they work with
 * any Context.
 */
package com.valdafen.autoresponder.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.instant.fragment.InstantMessageFragment;
import com.valdafen.autoresponder.scheduler.fragment.BirthdayFragment;
import com.valdafen.autoresponder.template.MessageTemplateFragActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayAdd extends Activity implements View.OnClickListener {
    /**
     * Intent extra with the birthday row's _id; when it is absent or -1 nothing is loaded.
     */
    public static final String ROW_ID = "rowId";
    private TextView tvName;
    private ImageView imgPhoto;
    private Button btBirthDate;
    private Button btSendTime;
    private Spinner spnNumbers;
    private Button btSave;
    private ImageButton btMsgTemplate;
    private EditText etMsg;
    private EditText etMessage;
    private ImageButton btAddNumber;
    private TextView tvMsgSize;

    /**
     * Tells a template pick apart from a contact pick in onActivityResult.
     */
    private final int MY_REQUEST_CODE = 1;
    private final int MY_CONTACT_PICKER_REQUEST_CODE = 2;

    /**
     * Supplies month, day and year; calBirthDateTime supplies the hour and minute, and
     * getBirtdayString and getComingBirthday combine the two.
     */
    private Calendar calBirthDate;
    private Calendar calBirthDateTime;
    private String name;
    private String sNumber;
    /**
     * 0 when no contact is linked, which is the only case where the add-number button is shown.
     */
    private long lContactId;
    private ArrayList<String> numbers;
    private Context ct;
    /**
     * Stays 0 without extras and is -1 when a non-empty bundle lacks ROW_ID; both values load
     * nothing.
     */
    private long lRowId;

    private MyDatabase mDB = null;

    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(this);
        setContentView(R.layout.birthday_add_layout);

        ct = this;

        mDB = new MyDatabase(this);

        tvName = (TextView) findViewById(R.id.tvName);
        imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
        spnNumbers = (Spinner) findViewById(R.id.spnNumber);
        btBirthDate = (Button) findViewById(R.id.btBirthDate);
        btBirthDate.setOnClickListener(this);
        btSendTime = (Button) findViewById(R.id.btSendTime);
        btSendTime.setOnClickListener(this);
        btAddNumber = (ImageButton) findViewById(R.id.btAddNum);
        btAddNumber.setOnClickListener(this);

        tvMsgSize = (TextView) findViewById(R.id.tvMsgSize);
        tvMsgSize.setText("");
        etMsg = (EditText) findViewById(R.id.etMsg);
        etMsg.addTextChangedListener(etMsgTextWatcher);

        btSave = (Button) findViewById(R.id.btSave);
        btSave.setOnClickListener(this);
        btMsgTemplate = (ImageButton) findViewById(R.id.btMsgTemplate);
        btMsgTemplate.setOnClickListener(this);

        calBirthDate = Calendar.getInstance();
        calBirthDateTime = Calendar.getInstance();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            lRowId = extras.getLong(ROW_ID, -1);
            if (lRowId != -1) {
                String whereClause = "_id"
                        + " = " + lRowId;
                // The id is a long, so it is joined straight into the where clause.
                final Cursor c = mDB.queryBirthday(whereClause, null, null,
                        null);
                if (c.moveToFirst()) {

                    int iNameColIdx = c
                            .getColumnIndex("name");
                    name = c.getString(iNameColIdx);
                    tvName.setText(name);

                    int iMsgColIdx = c
                            .getColumnIndex("message");
                    etMsg.setText(c.getString(iMsgColIdx));

                    int iBirthDateColIdx = c
                            .getColumnIndex("date");
                    String sbday = c.getString(iBirthDateColIdx);
                    if (sbday != null) {
                        // The false call gives the calendar shown as the date, the true call the
                        // one used for the send time.
                        calBirthDate = BirthdayFragment.getBirthdayCalendar(
                                sbday, false);
                        btBirthDate.setText(DateFormat.format(
                                "E, MMMM dd, yyyy", calBirthDate));
                        calBirthDateTime = BirthdayFragment.getBirthdayCalendar(
                                sbday, true);
                    } else
                        btBirthDate.setText("Unknown");

                    btSendTime.setText(DateFormat.getTimeFormat(
                            getApplicationContext()).format(
                            calBirthDateTime.getTime()));

                    int iNumberColIdx = c
                            .getColumnIndex("number");
                    sNumber = c.getString(iNumberColIdx);

                    int iContactIdColIdx = c
                            .getColumnIndex("contactId");
                    lContactId = c.getLong(iContactIdColIdx);

                    // Rebuilds numbers from the contact; the stored number is then added only if
                    // it is missing from that list and not empty, so a number no longer on the
                    // contact still appears.
                    getContactNumbers(lContactId);
                    if (!numbers.contains(sNumber)) {
                        if (!sNumber.equals(""))
                            numbers.add(sNumber);
                    }

                    refreshSpinnerNumber();

                    try {
                        // Any failure while loading the photo leaves the default image; the stream
                        // is closed once decoded.
                        InputStream is = InstantMessageFragment.openPhoto(this, lContactId);
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        if (is != null)
                            is.close();
                        if (bm != null) {
                            imgPhoto.setImageBitmap(bm);
                        }
                    } catch (Exception e) {
                    }

                }
                c.close();
            }
        }// end if(extras!=null)

        // Shown only when no contact is linked; the button opens the contact picker.
        if (lContactId == 0)
            btAddNumber.setVisibility(View.VISIBLE);
        else
            btAddNumber.setVisibility(View.GONE);

    }// end onCreate

    /**
     * Builds a fresh adapter over the current numbers list and selects sNumber when it is in the
     * list; otherwise no selection is set here.
     */
    private void refreshSpinnerNumber() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, numbers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNumbers.setPrompt(getString(R.string.TEXT_Select_Number));
        spnNumbers.setAdapter(adapter);

        int position = numbers.indexOf(sNumber);
        if (position != -1) {
            spnNumbers.setSelection(position);
        }

    }

    /**
     * Replaces numbers with the contact's phone numbers, separators stripped, so "12-34 56" and
     * "123456" count as one entry. Returns true if at least one number was added, false when the
     * contact has none.
     */
    private boolean getContactNumbers(long contact_id) {
        boolean bResult = false;

        Uri uri = Phone.CONTENT_URI;
        numbers = new ArrayList<String>();

        Cursor pCur;
        String no;
        pCur = getContentResolver().query(uri, null,
                Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contact_id)}, null);
        while (pCur.moveToNext()) {
            no = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
            no = PhoneNumberUtils.stripSeparators(no);
            Util.AutoLog("Phone : " + no);
            if (!numbers.contains(no)) {
                numbers.add(no);
                bResult = true;
            }
        }
        pCur.close();

        return bResult;
    }

    private TextWatcher etMsgTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // calculateLength gives messages needed, code units used, code units remaining and
            // encoding; the label shows remaining/messages, so 10 plain characters give "(150/1)".
            int[] size = SmsMessage.calculateLength(s.toString(), false);
            if (s.length() > 0)
                tvMsgSize.setText("(" + size[2] + "/" + size[0] + ")");
            else
                tvMsgSize.setText("");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDB != null) {
            mDB.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btBirthDate) {
            // showDialog builds each dialog once through onCreateDialog and reuses it on later
            // opens.
            showDialog(DATE_DIALOG_ID);

        } else if (v == btSave) {
            btSaveOnClick();
        } else if (v == btSendTime) {
            showDialog(TIME_DIALOG_ID);
        } else if (v == btAddNumber) {
            // The picked contact comes back under MY_CONTACT_PICKER_REQUEST_CODE and is handled by
            // onAcitvityResult2.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setData(ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, MY_CONTACT_PICKER_REQUEST_CODE);
        } else if (v == btMsgTemplate) {
            Intent intent = new Intent(this, MessageTemplateFragActivity.class);
            intent.putExtra("Pick", 1);
            // The result comes back under MY_REQUEST_CODE, and onActivityResult appends its "text"
            // extra to the message.
            startActivityForResult(intent, MY_REQUEST_CODE);
        }

    }// end onClick

    private void btSaveOnClick() {
        // Only a label equal to the TEXT_UNKNOWN string counts as an unset date; any other text
        // lets the save go on.
        if (btBirthDate.getText().toString()
                .equals(getString(R.string.TEXT_UNKNOWN))) {
            Toast t = Toast.makeText(this, R.string.TEXT_Invalid_Birthdate,
                    Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
        } else {

            // deActivate existing row (if activated)
            deactivateBirthday(this, lRowId, false);
            // Writes the edited fields with 0 as the last argument; the date string has the
            // month/day/year/hour/minute/second layout of getBirtdayString.
            mDB.updateBirthday(lRowId, lContactId, name, getBirtdayString(
                    calBirthDate, calBirthDateTime), (String) spnNumbers
                    .getSelectedItem(), etMsg.getText().toString(), 0);

            // If the check fails the row keeps 0, it has no scheduler entry after the delete
            // above, and the screen stays open.
            if (BirthdayFragment.checkBirthdayOK(getApplicationContext(),
                    lRowId)) {
                // activate birthday
                mDB.updateBirthday(lRowId, -1, null, null, null, null, 1);

                // Inserts the scheduler entry for the next occurrence only after the row is saved
                // and set to 1.
                activateBirthday(this, lRowId, calBirthDate, calBirthDateTime);
                finish();
            }
        }

    }

    /**
     * Joins month, day, year, hour, minute and second with slashes, unpadded; Calendar.MONTH
     * counts from 0, hence the +1. The 5th of March of year 1990 at 7:30:00 gives
     * "3/5/1990/7/30/0".
     */
    public static String getBirtdayString(Calendar calDate, Calendar calTime) {
        int iMonth = calDate.get(Calendar.MONTH) + 1;
        return iMonth + "/" + calDate.get(Calendar.DAY_OF_MONTH) + "/"
                + calDate.get(Calendar.YEAR) + "/"
                + calTime.get(Calendar.HOUR_OF_DAY) + "/"
                + calTime.get(Calendar.MINUTE) + "/"
                + calTime.get(Calendar.SECOND);
    }

    /**
     * Puts the birthday's month and day with the send hour and minute into the current year,
     * seconds 0. If that moment is already past, it moves a year ahead, so a birthday earlier this
     * year lands next year while one later today stays today. With the default lenient Calendar,
     * 29 February in a non-leap year rolls over to 1 March.
     */
    public static Calendar getComingBirthday(Calendar calBirthDay,
                                             Calendar calBirthDayTime) {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), calBirthDay.get(Calendar.MONTH),
                calBirthDay.get(Calendar.DAY_OF_MONTH),
                calBirthDayTime.get(Calendar.HOUR_OF_DAY),
                calBirthDayTime.get(Calendar.MINUTE), 0);
        if (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.YEAR, 1);
            Log.v("Add 1 more year", "to Calendar");
        }

        return cal;
    }

    /**
     * Reads the birthday row by rowId and inserts one scheduler entry timed by getComingBirthday,
     * keyed by the row id as a string, the key deactivateBirthday deletes by, with the row's
     * number, name and message. If the row is not found nothing is inserted, but the alarm is
     * still reset.
     */
    public static void activateBirthday(Context context, long rowId,
                                        Calendar calBDay, Calendar calBDayTime) {
        MyDatabase mydatabase = new MyDatabase(context);
        String whereClause = "_id" + " = "
                + rowId;
        Cursor cursor = mydatabase
                .queryBirthday(whereClause, null, null, null);
        if (cursor.moveToFirst()) {
            mydatabase.insertScheduler(0, getComingBirthday(calBDay,
                    calBDayTime).getTimeInMillis(), Long.toString(rowId),
                    cursor.getString(cursor
                            .getColumnIndex("number")),
                    cursor.getString(cursor
                            .getColumnIndex("name")),
                    cursor.getString(cursor
                            .getColumnIndex("message")),
                    "Birthday", 5, 0, 0);

            Log.v("Activate Schedule", Long.toString(rowId));
        }
        cursor.close();
        mydatabase.close();

        // Runs after the database is closed, whether or not an entry was inserted.
        ScheduleSmsService.setScheduleAlarm(context);
    }

    /**
     * Deletes the scheduler entries keyed by rowId, then resets the schedule alarm and shows a
     * toast when asked; rowId 0, meaning no row was loaded, skips the delete.
     */
    public static void deactivateBirthday(Context context, long rowId,
                                          boolean showToast) {
        MyDatabase mydatabase = new MyDatabase(context);
        if (rowId != 0)
            mydatabase.deleteSchedulerByBirthDayId(Long.toString(rowId));
        mydatabase.close();

        ScheduleSmsService.setScheduleAlarm(context);

        if (showToast) {
            Toast t = Toast.makeText(context,
                    R.string.TEXT_Birthday_DeActivated, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            t.show();
        }
    }

    /**
     * Displays text input dialog to user
     */
    private void showInputMsgDlg(Context context) {
        View view = View.inflate(context, R.layout.msg_template_dialog_layout,
                null);
        etMessage = (EditText) view.findViewById(R.id.etMyCustPrefText);
        etMessage.setText("");
        // Phone input type, since the text is added to the number list.
        etMessage.setInputType(InputType.TYPE_CLASS_PHONE);
        AlertDialog.Builder alb = new AlertDialog.Builder(context);
        alb.setTitle(R.string.TEXT_Enter_Number);
        alb.setView(view);
        alb.setPositiveButton(R.string.TEXT_OK,
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds the typed text as it is, without the separator stripping or
                        // duplicate check that getContactNumbers applies.
                        numbers.add(etMessage.getText().toString());
                        refreshSpinnerNumber();

                    }

                });
        alb.setNegativeButton(R.string.TEXT_CANCEL, null);

        alb.create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener,
                        calBirthDate.get(Calendar.YEAR),
                        calBirthDate.get(Calendar.MONTH),
                        calBirthDate.get(Calendar.DATE));
                break;
            case TIME_DIALOG_ID:
                dialog = new TimePickerDialog(
                        this,
                        mTimeSetListener,
                        calBirthDateTime.get(Calendar.HOUR_OF_DAY),
                        calBirthDateTime.get(Calendar.MINUTE), DateFormat
                        .is24HourFormat(getApplicationContext()));
                break;
        }
        return dialog;

    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // Only the date fields change; the send hour and minute stay in calBirthDateTime.
            calBirthDate.set(Calendar.YEAR, year);
            calBirthDate.set(Calendar.MONTH, monthOfYear);
            calBirthDate.set(Calendar.DATE, dayOfMonth);
            updateDateDisplay();

        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds are left unchanged; getComingBirthday sets them to 0 when scheduling.
            calBirthDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calBirthDateTime.set(Calendar.MINUTE, minute);
            updateTimeDisplay();

        }
    };

    private void updateDateDisplay() {
        btBirthDate.setText(DateFormat.format("E, MMMM dd, yyyy", calBirthDate));
        Log.v("Birthdate", Long.toString(calBirthDate.getTimeInMillis()));
    }

    private void updateTimeDisplay() {
        btSendTime.setText(DateFormat.getTimeFormat(ct).format(
                calBirthDateTime.getTime()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are used; a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MY_REQUEST_CODE:
                    if (data != null) {
                        String stext = data.getExtras().getString(
                                "text");
                        // The template text is appended after what was already typed, not put in
                        // its place.
                        etMsg.setText(etMsg.getText().toString() + stext);
                    }
                    break;
                case MY_CONTACT_PICKER_REQUEST_CODE:
                    onAcitvityResult2(data);
                    break;
            }
        }
    }// end onActivityResult

    /**
     * Reads the display name and _id of the picked contact, replaces name and lContactId and
     * reloads numbers; sNumber is kept, so it stays selected if the new contact has that number.
     */
    private void onAcitvityResult2(Intent data) {
        if (data != null) {
            ContentResolver cr = getContentResolver();
            String[] projection = {ContactsContract.Data.DISPLAY_NAME,
                    BaseColumns._ID};
            Cursor c = cr.query(data.getData(), projection, null, null, null);
            if (c.moveToFirst()) {
                name = c.getString(0);
                lContactId = c.getLong(1);
                Util.AutoLog(name + lContactId);
                tvName.setText(name);
                getContactNumbers(lContactId);
                refreshSpinnerNumber();
            }
            c.close();
        }

    }// end onActivityResult2
}
