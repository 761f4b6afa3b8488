/*
 * Activity screen for creating or editing a scheduled SMS: a recipient field with contact
 * autocomplete, a message box with a live length counter, date and time pickers, and a recurrence
 * spinner with a stop-after count. onCreate only wires the views and reads the "_id" and "Mode"
 * extras; the first onStart after it loads any existing row from myDatabase into scheduleDateTime
 * and the fields. The contact and group pickers append "name <number>" or "name <id:groupId>"
 * entries to the recipient text, and saving parses that text back into parallel number and
 * display-name lists, inserts a row and starts ScheduleSmsService. The three static MyDatabase
 * fields are opened in onCreate and closed in onDestroy, and the nested adapter uses myMemoryDB as
 * a table it refills on every autocomplete query.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.valdafen.autoresponder.MultiContactsPicker;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.template.MessageTemplateFragActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every registered view shares one onClick, which picks the action by comparing the clicked view
 * with the fields by identity.
 */
public class SchedulerAdd extends FragmentActivity implements View.OnClickListener {
	/**
	 * Request codes that let onActivityResult tell a returned template text from a returned
	 * contact list.
	 */
	private final int MY_REQUEST_CODE = 1;
	private final int MY_CONTACT_PICKER_REQUEST_CODE = 2;	
	
	private ImageView imgLogo;
	private MultiAutoCompleteTextView autoTextTo;
	private ImageButton btSelectContact;	
	private Button btSave;
	private Button btDelete;
	private Button btCancel;
	private ViewGroup rlDate;
	private TextView tvDate;
	private ViewGroup rlTime;
	private TextView tvTime;
	private EditText etMsg;	
	private TextView tvMsgSize;
	private EditText etStopAfter;
	private ImageButton btMsgTemplate;
	private Spinner spinnerRecurrence;

    /**
     * Static so the static nested ContactListAdapter can reach myMemoryDB; each onCreate reassigns
     * all three and onDestroy closes them and sets them to null, which is why save and delete
     * reopen myDatabase when it is null.
     */
    public static MyDatabase myDatabase = null;    
    public static MyDatabase myMemoryDB = null;
    public static MyDatabase myMemoryDB2 = null;

    private Context context;
    private Cursor myCursor = null;
    /**
     * Cursor behind the recipient autocomplete adapter, kept open until onDestroy.
     */
    private Cursor cs = null;
    private Cursor cContacts = null;

    /**
     * Send time being edited: created in the first onStart, changed by the picker listeners and
     * compared with the current time on save. onCreateDialog reads it, so the pickers can only be
     * opened after onStart has run.
     */
    private Calendar scheduleDateTime;
    /**
     * Spinner position, stored as the recurrence column; position 0 means the schedule does not
     * repeat.
     */
    int iRecurrenceType = 0;

    private String schedulerId = null; 
    private String sMode = null;
    /**
     * Set in onStart when the "Mode" extra is "Edit"; on save it makes the old row be deleted
     * before the new one is inserted.
     */
    boolean bEditSchedule = false;
    /**
     * Makes onStart load stored values only once per onCreate, so coming back from the template or
     * contact picker, which runs onStart again, does not overwrite what the user has typed.
     */
    private boolean bOnCreate = true;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    
    /**
     * calculateLength returns the number of SMS parts at index 0 and the code units left in the
     * current part at index 2. Example: 10 plain GSM characters fit one 160-character part, so the
     * label reads "(150/1)".
     */
    private TextWatcher etMsgTextWatcher = new TextWatcher() {
    	@Override
    	public void afterTextChanged(Editable text) {
    		// Shows "(remaining characters/number of message parts)"
    		int[] size = SmsMessage.calculateLength(text.toString(), false);
    		// An empty message clears the label instead of showing a count.
    		if (text.length() > 0) {
    			tvMsgSize.setText("(" + size[2] + "/" + size[0] + ")");
    		}
    		else {
    			tvMsgSize.setText("");
    		}
    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	}
    };
    
    /**
     * Keeps iRecurrenceType in step with the spinner; save reads this field rather than the
     * spinner itself.
     */
    AdapterView.OnItemSelectedListener spinnerRecurrenceOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    		iRecurrenceType = pos;
    		// Position 0 means no recurrence, so there is nothing to stop after
    		if (pos == 0) {
    			etStopAfter.setText("");
    			etStopAfter.setEnabled(false);
    		}
    		else {
    			etStopAfter.setEnabled(true);
    		}
    	}

    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before setContentView, so whatever they change is in place
        // when the layout is inflated.
        super.onCreate(savedInstanceState);  
        Util.onActivityCreateSetTheme(this);    
        Util.setLocale(getBaseContext());

        context = this;
        setContentView(R.layout.scheduler_add_layout);
        
        // Opened here for this activity's lifetime and closed in onDestroy.
        myDatabase = new MyDatabase(this);
        myMemoryDB = new MyDatabase(this, true);
        myMemoryDB2 = new MyDatabase(this, true);

        // Read now but only used at the end of onCreate, after every view has been looked up.
        Bundle extras = getIntent().getExtras();

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgLogo.setOnClickListener(this);
        
        etStopAfter = (EditText)findViewById(R.id.etStopAfter);       
        
        tvMsgSize = (TextView)findViewById(R.id.tvMsgSize);
        tvMsgSize.setText("");
        etMsg = (EditText)findViewById(R.id.etMsg);
        etMsg.addTextChangedListener(etMsgTextWatcher);
        
        btSave = (Button)findViewById(R.id.btSave);
        btSave.setOnClickListener(this);        
        
        btSelectContact = (ImageButton)findViewById(R.id.btSelectContact);
        btSelectContact.setOnClickListener(this);
        
        btMsgTemplate = (ImageButton)findViewById(R.id.btMsgTemplate);
        btMsgTemplate.setOnClickListener(this);

        spinnerRecurrence = (Spinner)findViewById(R.id.spinnerRecurrence);        
        spinnerRecurrence.setOnItemSelectedListener(spinnerRecurrenceOnItemSelectedListener);
        
        // Initial adapter cursor of mobile-number rows; typing in the field makes the adapter run
        // runQueryOnBackgroundThread for a new cursor.
        cs = getPhoneContacts(getContentResolver(), null, null, null);
        ContactListAdapter contactadapter = new ContactListAdapter(this,cs);
        
        autoTextTo = (MultiAutoCompleteTextView) findViewById(R.id.multiAutoCompleteTextView1);
        autoTextTo.setAdapter(contactadapter);
        // Comma tokenizing lets several recipients share one field; getPhoneNumbersFromString
        // later splits the text on the same commas.
        autoTextTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        
        rlDate = (ViewGroup)findViewById(R.id.rlDate);
        rlDate.setOnClickListener(this);
        tvDate = (TextView)findViewById(R.id.tvDate);
        rlTime = (ViewGroup)findViewById(R.id.rlTime);
        rlTime.setOnClickListener(this);
        tvTime = (TextView)findViewById(R.id.tvTime);
        
        // Without extras schedulerId stays null, so onStart treats the screen as a new schedule
        // starting at the current time.
        if (extras != null) {
        	schedulerId = extras.getString("_id");
        	sMode = extras.getString("Mode");
        }
        
        bOnCreate = true; 
        
	}

    /**
     * Rebuilds the editable recipient text from the stored comma lists by pairing the i-th name
     * with the i-th number; a number is added in angle brackets only when it differs from its
     * name, since bare entries store the number as the name. Example: names "Ann, 555" and numbers
     * "5551234, 555" give "Ann <formatted 5551234>, 555, ". The trailing ", " lets later picks be
     * appended directly, and a null number list yields "".
     */
    private String getSendToAddresses(String sName, String sNumbers) {
    	
    	String retString = "";

        if (sNumbers != null) { 
        	String[] phoneNos = sNumbers.split(",");   
        	String[] names = sName.split(",");    	       	
        	StringBuilder sb = new StringBuilder();
   		
        	for(int i=0;i< phoneNos.length;i++) { 
        		sb.append(names[i]);
				  
        		if (phoneNos[i] != null) {
        			if (!phoneNos[i].equals(names[i])) {
        				sb.append(" <");
        				sb.append(PhoneNumberUtils.formatNumber(phoneNos[i]));				  				            
        				sb.append(">");
        			}
        		} 

        		sb.append(", ");

        	}
        	retString = sb.toString();	
        }        

        return retString;    	
    }

    /**
     * Queries the contacts Data table for _ID, DISPLAY_NAME and NUMBER in that order, which the
     * adapter relies on when it reads columns 0, 1 and 2. With no selection only mobile phone rows
     * are returned; a caller's selection replaces this filter entirely, so it must supply its own
     * MIME type condition. Rows are sorted by display name unless another order is given.
     */
    public static Cursor getPhoneContacts(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder) {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		if(selection == null)
			selection = ContactsContract.Data.MIMETYPE +" = '"+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
				+"' AND "+ ContactsContract.CommonDataKinds.Phone.TYPE +" = "+ ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;

		String[] COLUMNS = {
				ContactsContract.Data._ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
			};
		if(sortOrder == null)
			sortOrder = ContactsContract.Data.DISPLAY_NAME;

		return cr.query(uri, COLUMNS, selection, selectionArgs, sortOrder);
	}
    
     
    @Override
    public void onStart() {
    	super.onStart();    	
        
        // Runs only on the first onStart after onCreate; bOnCreate is cleared at once so later
        // restarts skip this block.
        if (bOnCreate) {
        	bOnCreate = false;
        	
        	if ((sMode != null) && (sMode.equals("Edit"))){
        		bEditSchedule = true;
        	}            
        	
        	// A new schedule starts at the current moment; after seconds are zeroed below it lies
        	// in the past, so saving without picking a later time shows the expired-time error.
        	// Example: opened at 10:15:42, the time becomes 10:15:00.
        	scheduleDateTime = Calendar.getInstance();

        	if (schedulerId != null) {
	            String[] searchID = {schedulerId};
	            // If no row matches the id, the fields stay empty and the time stays at now.
	            Cursor c = myDatabase.queryScheduler("_id = ?", searchID, null, null);
	            if(c != null && c.getCount() > 0){
	            	c.moveToFirst();
	            	
	            	// The "time" column holds epoch milliseconds, the same value save writes from
	            	// getTimeInMillis.
	            	scheduleDateTime.setTimeInMillis(c.getLong(c.getColumnIndex("time")));
	            	
	            	String numberString = c.getString(c.getColumnIndex("send_to"));
	            	String nameString = c.getString(c.getColumnIndex("send_to_disp"));
	            	// "send_to" holds the numbers and "send_to_disp" the names, in the same order,
	            	// as written by save.
	            	autoTextTo.setText(getSendToAddresses(nameString,numberString));
	                    
	            	etMsg.setText(c.getString(c.getColumnIndex("msg")));
	                    
	            	// Changing the selection triggers spinnerRecurrenceOnItemSelectedListener,
	            	// which sets iRecurrenceType and enables or clears etStopAfter.
	            	spinnerRecurrence.setSelection(c.getInt(c.getColumnIndex("recurrence")));

	            	// Column 8 holds the number of recurrences
	            	int iRecur_times = c.getInt(8);
	            	// A stored count of 0 leaves the field empty, the same as no stop limit on
	            	// save.
	            	if (iRecur_times != 0) {
	            		try {            				
	            			etStopAfter.setText(Integer.toString(iRecur_times));
	            		}
	            		catch (Exception e) {
	            		}
	            	}
	            }
	                
	            if (c != null) {
	            	c.close();
	            }
	        }

        	// The pickers only set hour and minute, so seconds are zeroed here to make the
        	// schedule land on a whole minute.
        	scheduleDateTime.set(Calendar.SECOND, 0);
            // Same format updateDateDisplay uses, so the label looks the same before and after the
            // picker is used.
            tvDate.setText(DateFormat.format("E, MMMM dd, yyyy",scheduleDateTime)); 
            tvTime.setText(DateFormat.getTimeFormat(SchedulerAdd.this).format(scheduleDateTime.getTime()));
        }        	

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
       super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Each cursor and database is closed in its own try block, so an exception from one close does
     * not stop the others or skip super.onDestroy.
     */
    @Override
	public void onDestroy(){
    	try {
    		if ((cContacts != null)) {
    			cContacts.close();
    			cContacts = null;
    		}
    	}
    	catch (Exception e) {
			
		}    	    	    	    	    	

    	try {
    		if ((myCursor != null)) {
    			myCursor.close();
    			myCursor = null;
    		}
    	}
    	catch (Exception e) {
			
		}

    	try {
    		if ((cs != null)) {
    			cs.close();
    			cs = null;
    		}
    	}
    	catch (Exception e) {
			
		}

    	try {
    		if ((gpCursor != null)) {
    			gpCursor.close();
    			gpCursor = null;
    		}
    	}
    	catch (Exception e) {
		}

    	try {
    		// Nulling the static references is what makes later null checks in save, delete and
    		// the adapter open a fresh database.
    		if ((myDatabase != null)) {
    			myDatabase.close();
    			myDatabase = null;
    		}
    	}
    	catch (Exception e) {
			
		}

    	try {
    		if ((myMemoryDB != null)) {
    			myMemoryDB.close();
    			myMemoryDB = null;
    		}
    	}
    	catch (Exception e) {
			
		} 

    	try {
    		if ((myMemoryDB2 != null)) {
    			myMemoryDB2.close();
    			myMemoryDB2 = null;
    		}
    	}
    	catch (Exception e) {
			
		}
		super.onDestroy();
	}
    
    public void onClick(View v) {
		if(v == btSave){
			btsaveOnClick();
		} else if(v == rlDate){
			btDateOnClick(v);
		} else if(v == rlTime) {
			btTimeOnClick(v);
		} else if(v == btDelete){
			btDeleteOnClick(v);
		} else if(v == btCancel){
			btCancelOnClick();
		} else if(v == btSelectContact){
			btSelectOnClick();
		} else if(v == btMsgTemplate){        	
			Intent intent = new Intent(this, MessageTemplateFragActivity.class);
			// The "Pick" extra is passed as 1; the chosen text comes back as the "text" extra
			// under MY_REQUEST_CODE.
			intent.putExtra("Pick", 1);
           	startActivityForResult(intent, MY_REQUEST_CODE);
		} else if(v == imgLogo){
			this.finish();
		}
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	
        // Cancelled results are ignored, leaving the message and recipients unchanged.
        if(resultCode == RESULT_OK) {
	        switch (requestCode) {             
                case MY_REQUEST_CODE:
                	if(data != null){
                		String stext = data.getExtras().getString("text");						                		
                		// Appends the template to the existing message rather than replacing it.
                		etMsg.setText(etMsg.getText().toString() + stext);
                	}
                	break;
                
                case MY_CONTACT_PICKER_REQUEST_CODE:
                	if (data != null){

            				// The picker returns its choices as the "Names" list and each is
            				// appended as one entry.
            				ArrayList<String> names = data.getStringArrayListExtra("Names");            				
            				StringBuilder buf = new StringBuilder();                				
            				String temp = autoTextTo.getText().toString().trim();
            				buf.append(temp);
            				
            				// Adds a separator only after existing text: "Ann <1>" becomes "Ann
            				// <1>, ", while "Ann <1>," (a trimmed ", ") only gets a space.
            				if (temp.length() > 0) {
            					if (temp.charAt(temp.length() - 1) != ',')
            						buf.append(", ");
            					else
            						buf.append(" ");            					
            				}
            				
            				for(int i=0; i < names.size(); i++){
                				String name = names.get(i);
                				// Entries read "name <number>", so this substring test skips one
                				// only when the field already holds that text, and so that number.
                				if(!temp.contains(name)){
                					buf.append(name);
                					buf.append(", ");
                				}
                			}
            				
            				autoTextTo.setText(buf.toString());                					
 
                	}            	                	
                	break;
            }      		
        }
    }
	
	/**
	 * Lets the user choose between the contact picker activity and the group dialog; the chooser
	 * closes as soon as a row is tapped.
	 */
	private void btSelectOnClick(){
            CharSequence[] csMenuItem = {"Contacts", "Groups"};
            
            AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerAdd.this);
            builder.setTitle(getString(R.string.TEXT_SELECT_CONTACTS));
            builder.setSingleChoiceItems(csMenuItem, -1,  new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int pos) {
    				if (pos == 0)                   
    					btSelectContactOnClickNew();
                    else
                        btSelectGroup();
                    dialog.dismiss();
    				
    			}
    		});
            
            
            builder.create().show();
    }

	/**
	 * Built on the first opening of the group dialog and reused afterwards; it is closed in
	 * onDestroy.
	 */
	Cursor gpCursor = null;
	private void btSelectGroup(){
        if(gpCursor == null){
            // Runs only when gpCursor is first built, so ticks set in an earlier opening of the
            // dialog are still shown in later ones.
            myDatabase.updateGroupChecked(0,-1L);
            gpCursor = myDatabase.queryGroup(null, null, null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerAdd.this);
        // The dialog takes each row's tick from the "checked" column and its label from the "name"
        // column of gpCursor.
        builder.setMultiChoiceItems(gpCursor, "checked", "name", new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
            	int col_idx_ID = gpCursor.getColumnIndex("_id");

                // move is relative, so starting from the first row and moving pos steps lands on
                // row pos; for pos 2 that is the third row.
                gpCursor.moveToFirst();
                gpCursor.move(pos);
                if(isChecked)
                	myDatabase.updateGroupChecked(1, gpCursor.getLong(col_idx_ID));
                else
                	myDatabase.updateGroupChecked(0, gpCursor.getLong(col_idx_ID));

                // Requery reloads the changed "checked" flag so the dialog reflects the database.
                gpCursor.requery();
            }
         });

        builder.setPositiveButton(getString(R.string.TEXT_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // Reads the checked groups back from the database rather than from the dialog's
                // state, ordered by name.
                Cursor tmpCursor = myDatabase.queryGroup("checked = 1", null, "name");
                int col_idx_Name = tmpCursor.getColumnIndex("name");
                int col_idx_ID = tmpCursor.getColumnIndex("_id");
                if((tmpCursor != null) && (tmpCursor.getCount() > 0)){
                    tmpCursor.moveToFirst();
                    StringBuilder buf = new StringBuilder();

                    String temp = autoTextTo.getText().toString().trim();
                    buf.append(temp);

                    if (temp.length() > 0) {
						if (temp.charAt(temp.length() - 1) != ',')
							buf.append(", ");
						else
							buf.append(" ");            					
					}
                    
                    // Each group is written as "name <id:groupId>", the form
                    // getPhoneNumbersFromString recognises by its "id:" prefix; a group whose text
                    // is already in the field is not added again.
                    for(int i=0; i < tmpCursor.getCount(); i++){
                        String number = tmpCursor.getString(col_idx_Name);
                        // Groups are referenced as "name <id:groupId>"
                        number = number + " <id:" + tmpCursor.getLong(col_idx_ID) + ">";
                        if(!temp.contains(number)){
                            buf.append(number);
                            buf.append(", ");
                        }
                        // Stops when no further row exists, so the loop also ends correctly if the
                        // count and cursor disagree.
                        if(!tmpCursor.moveToNext())
                            break;
                    }

                    autoTextTo.setText(buf.toString());
                }                               
                if (tmpCursor != null) {
                	tmpCursor.close();
                }
            }
        });

        builder.setNegativeButton("", null);

        // The title tells the user when there are no groups, since the list would then be empty.
        if(gpCursor.getCount() > 0)
        	builder.setTitle(getString(R.string.TEXT_SELECT_CONTACTS));
        else
            builder.setTitle(getString(R.string.NO_GROUP_FOUND_MSG));

        builder.create().show();

    }

	private void btSelectContactOnClickNew(){
		Intent intent = new Intent(context, MultiContactsPicker.class);                                  
		((Activity)context).startActivityForResult(intent, MY_CONTACT_PICKER_REQUEST_CODE); 		
	}

	private void btCancelOnClick(){		
		SchedulerAdd.this.finish();
	}
	
	/**
	 * Removes the schedule with schedulerId, tells ScheduleSmsService with the "delete" action and
	 * closes the screen.
	 */
	private void btDeleteOnClick(View v){
    	
    	if (myDatabase == null)
    		myDatabase = new MyDatabase(SchedulerAdd.this);

    	myDatabase.deleteScheduler(schedulerId);   

    	setScheduleAlarm(SchedulerAdd.this, "delete");

    	SchedulerAdd.this.finish();
    }
	
	private void btTimeOnClick(View v) {
		showDialog(TIME_DIALOG_ID);
	}				
	
	private void btDateOnClick(View v) {
		showDialog(DATE_DIALOG_ID);	
	}
	
	/**
	 * Save order: the time must be in the future, the recipient text must parse into at least one
	 * number, and the message must be non-blank; only then is the old row deleted when editing,
	 * the new row inserted, the service told with the "save" action and the screen closed. Each
	 * failed check shows an error dialog and keeps the screen open.
	 */
	private void btsaveOnClick(){
				Calendar cal = Calendar.getInstance();
		
				String _to_disp = autoTextTo.getText().toString();
				
				String _to = autoTextTo.getText().toString();

				// Strictly after now; a time equal to the current instant counts as expired.
				if (scheduleDateTime.after(cal)) {
					
					String[] sName_Number = getPhoneNumbersFromString(_to_disp);
					// A null result means some entry could not be parsed; it is reported the same
					// way as an empty recipient list.
					if(sName_Number != null) {
						_to = sName_Number[0];
						_to_disp = sName_Number[1];
					}
					else {
						_to = null;
						_to_disp = null;
					}
		            
		            if(_to == null || _to.trim().length() < 1){
		                AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerAdd.this);
		                builder.setTitle(getString(R.string.TEXT_ERROR));
		                builder.setMessage(getString(R.string.ERR_PLEASE_ENTER_PHONE_NUMBER));
		                builder.setPositiveButton(getString(R.string.TEXT_OK), null);
		                builder.create().show();
		            }else{
		                String msg = etMsg.getText().toString().trim();
		
		                if(msg.length() < 1){
		                    AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerAdd.this);
		                    builder.setTitle(getString(R.string.TEXT_ERROR));
		                    builder.setMessage(getString(R.string.ERR_PLEASE_WRITE_A_MESSAGE));
		                    builder.setPositiveButton(getString(R.string.TEXT_OK), null);
		                    builder.create().show();
		                }else{
		                	// A readable date and time in the device's formats, stored next to the
		                	// millisecond value.
		                	String strDateTime = (DateFormat.getMediumDateFormat(getApplicationContext()).format(scheduleDateTime.getTime()));
		                	strDateTime = strDateTime + " " + (DateFormat.getTimeFormat(getApplicationContext()).format(scheduleDateTime.getTime()));

		                    if (myDatabase == null)
		                		myDatabase = new MyDatabase(SchedulerAdd.this);
		                    
		                    // Editing replaces the old schedule with a new one
		                    if (bEditSchedule == true ) {                 	
		                    	myDatabase.deleteScheduler(schedulerId);		                                               
		                    }
		                    
		                    // The stop count stays 0 for a non-repeating schedule or when the
		                    // field is not a number; for example "3" gives 3 and "" or "abc" gives
		                    // 0.
		                    int iRecur_times = 0;
		                    
		                    if (iRecurrenceType != 0) {
		                    	try {            				
		                    		iRecur_times = Integer.parseInt(etStopAfter.getText().toString());
		                    	}
		                    	catch (Exception e) {
		                    	}
		                    }
		                    
		                	myDatabase.insertScheduler(0, scheduleDateTime.getTimeInMillis(), strDateTime, _to, _to_disp,
		                								msg,"Pending", iRecurrenceType, iRecur_times, 0);
		
		                    Toast t = Toast.makeText(this, getString(R.string.TEXT_SCHEDULE_HAS_BEEN_SAVED), Toast.LENGTH_SHORT);
		                    t.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
		                    t.show();
		
		                    setScheduleAlarm(SchedulerAdd.this, "save");
		                    SchedulerAdd.this.finish(); 
		                }
		            }
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(SchedulerAdd.this);
	                builder.setTitle(getString(R.string.TEXT_ERROR));
	                builder.setMessage(getString(R.string.ERR_SCHEDULE_TIME_IS_EXPIRED));
	                builder.setPositiveButton(getString(R.string.TEXT_OK), null);
	                builder.create().show();
				}
		  			
	}

	/**
	 * Starts ScheduleSmsService with "AlarmUp" set to false and "Action" naming the change ("save"
	 * or "delete"); it is static so other code can call it with any Context.
	 */
	public static void setScheduleAlarm(Context context
            , String action) {
        Intent i = new Intent(context, ScheduleSmsService.class);
        i.putExtra("AlarmUp", false);
        i.putExtra("Action", action);
        context.startService(i);
    }
	
    // Returns {numbers, display names} as comma separated lists, or null if an entry is invalid
    private String[] getPhoneNumbersFromString(String input) {
    	
    	// For empty input both elements stay null, which btsaveOnClick reports as a missing phone
    	// number.
    	String[] retString = new String[2];
    	
    	if (input.length() > 0){
    		String[] numbers = input.split(",");
    		StringBuilder bufNo = new StringBuilder();
    		StringBuilder bufName = new StringBuilder();

    		if (numbers.length > 0){
    			for(int i=0;i<numbers.length;i++){
    				// Blank items, such as the one after the trailing ", " that pickers and
    				// autocomplete leave, are skipped. Example: "Ann <555-1234>, 555, " gives
    				// numbers "5551234, 555" and names "Ann, 555".
    				if (numbers[i].trim().length() > 0) {
    					if (i > 0) {
    						bufNo.append(", ");
        					bufName.append(", ");
        				}
        				
    					// The number is the text between the first '<' and the next '>'; without a
    					// closing '>' substring throws, phNo becomes null and the whole parse
    					// returns null.
    					if (numbers[i].contains("<")) {
    						int start = numbers[i].indexOf('<');
    						int end = numbers[i].indexOf('>',start);

    						String phNo;
    						
    						try {    			
    							phNo = numbers[i].substring(start + 1, end).trim();    			
    			   				
    							// Group entries keep the "id:N" text as their number, so "Team
    							// <id:4>" yields number "id:4" and name "Team"; a non-numeric id
    							// throws and also fails the parse.
    							if (phNo.startsWith("id:")) {
    								// Group reference: keep it only if the group exists
    								Cursor tmpCursor = myDatabase.queryGroup("_id = " + Long.parseLong(phNo.substring(3).trim()), null, null);
    								if (tmpCursor.getCount() <= 0) {
    			    					phNo = null;
    			    				}
    								tmpCursor.close();    								
    								
    							}
    							else {
    								// stripSeparators removes formatting such as spaces and
    								// dashes, so the "name <formatted number>" text from
    								// autocomplete is stored as plain digits.
    								phNo = PhoneNumberUtils.stripSeparators(phNo);    			
    							}    			
    			   				
    			   			}
    			   			catch(Exception ex){
    			   				phNo = null;
    			   			}			
    			
    						if (phNo != null && (!phNo.equals(""))){
    							bufNo.append(phNo); 
    							bufName.append(numbers[i].substring(0, start).trim());
    						}
    						else {    						
    							// One bad entry rejects the whole recipient list rather than
    							// dropping just that entry.
    							return null;
    						}
    					}
    					else {
    						// An entry without angle brackets is taken as a bare number and is
    						// used as both number and display name.
    						String phNo = PhoneNumberUtils.stripSeparators(numbers[i].trim());    			
    			   			if (phNo != null && (!phNo.equals(""))){
    							bufNo.append(phNo); 
    							bufName.append(phNo);
    						}
    						else {
    							return null;
    						}
    					}
    					    				    				
    				}     			
    			}
    		}

    		retString[0] = bufNo.toString();
    		retString[1] = bufName.toString();
    	}
    	
    	return retString;
    	  
    }   
	
    /**
     * showDialog builds each dialog only once for the activity, so the initial picker values come
     * from scheduleDateTime at the first opening; later openings reuse the dialog.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
        case DATE_DIALOG_ID:
        	dialog = new DatePickerDialog(this,
        			mDateSetListener,
                    scheduleDateTime.get(Calendar.YEAR), 
                    scheduleDateTime.get(Calendar.MONTH),
                    scheduleDateTime.get(Calendar.DAY_OF_MONTH));
            break;
        case TIME_DIALOG_ID:
        	dialog = new TimePickerDialog(this,
        			mTimeSetListener,
        			scheduleDateTime.get(Calendar.HOUR_OF_DAY),
        			scheduleDateTime.get(Calendar.MINUTE),
				    DateFormat.is24HourFormat(getApplicationContext()));
            break;
        }

		return dialog;		
	}
    
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
 
		    @Override
		    public void onDateSet(DatePicker view, int year,
		    		int monthOfYear, int dayOfMonth) {
		    	// Only the date fields change, so the chosen time of day is kept.
		    	scheduleDateTime.set(Calendar.YEAR, year);
		    	scheduleDateTime.set(Calendar.MONTH, monthOfYear);
		    	scheduleDateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);        
		        updateDateDisplay();
		     }
		};
    
	private void updateDateDisplay() {
        tvDate.setText(DateFormat.format("E, MMMM dd, yyyy",scheduleDateTime));              
    }
	
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	    new TimePickerDialog.OnTimeSetListener() {
		   
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
		    		int minute) {		            
		    	// Only hour and minute change, so the date and the zeroed seconds are kept.
		    	scheduleDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    	scheduleDateTime.set(Calendar.MINUTE, minute);        
		        updateTimeDisplay();
		     }
	};

	private void updateTimeDisplay() {
        tvTime.setText(DateFormat.getTimeFormat(SchedulerAdd.this).format(scheduleDateTime.getTime()));
    }
	
    /**
     * Autocomplete adapter for the recipient field: each filter pass queries the contacts
     * provider, copies the matches into myMemoryDB, and returns a cursor over that table's "name"
     * and "number" columns. convertToString turns the chosen row into "name <formatted number>",
     * the form getPhoneNumbersFromString parses on save.
     */
    public static class ContactListAdapter extends CursorAdapter implements Filterable{

        private ContentResolver cr;
        private Context ct;
        final String nameCol = "name";
        final String numberCol = "number";
        
        public ContactListAdapter(Context context, Cursor c) {
            super(context, c);
            ct = context;
            cr = context.getContentResolver();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	try {
        		TextView t1 = (TextView)view.findViewById(R.id.tv1);
        		t1.setText(cursor.getString(cursor.getColumnIndex(nameCol)));
        	}
        	catch (Exception e) {
        	}
        	try {       		
        		TextView t2 = (TextView)view.findViewById(R.id.tv2);       	        
        		t2.setText("( " +PhoneNumberUtils.formatNumber(cursor.getString(cursor.getColumnIndex(numberCol))) + " )");
        	}
        	catch (Exception e) {
        	}
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so newView both creates the row and fills it from the
            // current cursor row.
            final View view = inflater.inflate(R.layout.dropdownlist_layout, null, false);
            try {
        		TextView t1 = (TextView)view.findViewById(R.id.tv1);
        		t1.setText(cursor.getString(cursor.getColumnIndex(nameCol)));
        	}
        	catch (Exception e) {
        	}
        	try {       		
        		TextView t2 = (TextView)view.findViewById(R.id.tv2);       	        
        		t2.setText("( " +PhoneNumberUtils.formatNumber(cursor.getString(cursor.getColumnIndex(numberCol))) + " )");
        	}
        	catch (Exception e) {
        	}
            return view;
        }

        @Override
        public String convertToString(Cursor cursor) {
            // If reading the row fails, an empty string is inserted into the field.
            String s = "";
            try {
            	s = cursor.getString(cursor.getColumnIndex(nameCol)) + " <" + PhoneNumberUtils.formatNumber(cursor.getString(cursor.getColumnIndex(numberCol))) + ">";        
            }
            catch (Exception e) {
            }
            return s;            
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor cursor;

            // A FilterQueryProvider, when set, replaces the built-in query entirely.
            if (getFilterQueryProvider() != null) {
                cursor = getFilterQueryProvider().runQuery(constraint);
            } else {
                StringBuilder buffer = null;
                String[] args = null;
                // A null constraint leaves the selection null, so getPhoneContacts applies its
                // default mobile-only filter.
                if (constraint != null) {
                	
                    // Match the constraint against either the display name or the phone number
                    buffer = new StringBuilder();
                    buffer.append("UPPER(");
                    buffer.append(ContactsContract.Data.DISPLAY_NAME);
                    buffer.append(") GLOB ?");
                    buffer.append(" AND " +ContactsContract.Data.MIMETYPE+" = '"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'");
                    buffer.append(" OR ");
                    buffer.append("UPPER(");
                    buffer.append(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    buffer.append(") GLOB ?");
                    buffer.append(" AND "+ContactsContract.Data.MIMETYPE+" = '"+ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+"'");
                    // GLOB is case-sensitive, so both the column and the pattern are uppercased
                    // and "*" makes it a prefix match: typing "an" gives "AN*", which matches
                    // "Anna".
                    args = new String[] { constraint.toString().toUpperCase() +"*",constraint.toString().toUpperCase()+"*"};
                    
                }

                // This local cursor is closed below and is separate from the cContacts field of
                // the activity.
                Cursor cContacts = getPhoneContacts(cr, buffer == null ? null : buffer.toString(), args, null);

                // Cleared for every query, so a filter that matches nothing lists nothing.
                if (myMemoryDB == null)                        
                	myMemoryDB = new MyDatabase(ct, true);
                myMemoryDB.deleteAllContacts();

                if (cContacts.getCount() > 0){
                    // Copy the matches into the memory database, skipping consecutive duplicate numbers
                    String prevNumber = "";
                    if(cContacts.moveToFirst()){
                        do{
                        	try {
                        		String phoneNumber = cContacts.getString(2);
	                            String curNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
	                            // In a do-while, continue jumps to the moveToNext condition, so a
	                            // skipped row still advances the cursor. Only adjacent rows are
	                            // compared, so for example "555-1234" and "5551234" listed next to
	                            // each other become one entry.
	                            if(prevNumber.equals(curNumber)) continue;
	                            // Columns 0, 1 and 2 are _ID, DISPLAY_NAME and NUMBER, in the
	                            // order getPhoneContacts requests them.
	                            myMemoryDB.insertContacts(cContacts.getLong(0), 0, cContacts.getString(1), curNumber, 0);
	                            prevNumber = curNumber;
                        	}
                        	catch (Exception e) {
                        	}
                        }while(cContacts.moveToNext());
                    }
                }

                if (cContacts != null) {
                	cContacts.close();
                }

                // The filter result is read from myMemoryDB sorted by name, not from the provider
                // cursor, which has just been closed.
                cursor = myMemoryDB.queryContacts(null, null, null, "name");
             }

             return cursor;
          }
    }

}
