/*
 * Serves as the launcher screen of an SMS auto-responder: it opens the feature screens, sets the
 * app's language and theme, and runs one-time setup after the user accepts a disclaimer. onCreate
 * compares the stored version code with the installed one and, when they differ, shows the
 * disclaimer; accepting it saves the new code and then runs the first-time setup. Each onResume
 * refreshes the history counts on two buttons and starts a background task that turns old white
 * and black contact lists into groups. Shared state lives in default SharedPreferences and in
 * static table-name fields of MyDatabase, which several methods set right before querying.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.autoreply.AutoReplyTab;
import com.valdafen.autoresponder.autoreply.AutoSmsPreference;
import com.valdafen.autoresponder.autoreply.QuickSelectActivity;
import com.valdafen.autoresponder.forwarder.ForwarderPref;
import com.valdafen.autoresponder.forwarder.ForwarderTab;
import com.valdafen.autoresponder.instant.InstantMessage;
import com.valdafen.autoresponder.reader.SmsReader;
import com.valdafen.autoresponder.reader.SmsReaderSettingPref;
import com.valdafen.autoresponder.scheduler.ScheduleSmsService;
import com.valdafen.autoresponder.scheduler.ScheduleTab;
import com.valdafen.autoresponder.template.TemplateTab;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Preference key for the theme index, stored as "0", "1" or "2"; these strings must match the
	 * condensed titles of the theme menu items for the checkmark in onCreateOptionsMenu.
	 */
	public static final String PKEY_THEME = "pkey_theme";
	
	private Button btSetUp, btTemplate, btForward, btScheduler, btSmsReader, btInstantSms;
	private ImageButton btExit, btAbout;
	private Context _context;
	private LinearLayout parent;	

	/**
	 * Passed to Ads at creation.
	 */
	public Handler h = new Handler();
	private Ads mAds;	
	
	private SharedPreferences sp;
	
	private MyDatabase mDB;

    /**
     * Default auto-reply texts; initForFirstTime reads exactly three of them, so the loop bound
     * there must match this length.
     */
    private final int[] Msg_Res = new int[]{
    		R.string.AUTO_REPLY_MSG_DEFAULT,
    		R.string.AUTO_REPLY_MSG_DEFAULT_2,
    		R.string.AUTO_REPLY_MSG_DEFAULT_3
    		};

	/**
	 * Version code last saved on accepting the disclaimer; 0 when nothing is stored yet.
	 */
	int iVersionCode;

    private final String PREF_GROUP_DETAIL_UPDATE_FLAG = "group_detail_update_flag";

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Remove the window title bar
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        // Theme and locale are applied before setContentView, since a theme set after inflation
        // would not reach the views already built.
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        
        setContentView(R.layout.main);
        
        _context = this;
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mDB = new MyDatabase(_context);
        
        parent = (LinearLayout) this.findViewById(R.id.llAdview);
        // The ad view is hosted inside the llAdview layout; the activity's Handler is passed
        // along.
        mAds = new Ads(this, h, parent);
                
        btInstantSms = (Button) findViewById(R.id.btInstantSms);
        btInstantSms.setOnClickListener(this);
        
        btSetUp = (Button)this.findViewById(R.id.btSetup);
        btSetUp.setOnClickListener(this);
        
        btForward = (Button)this.findViewById(R.id.btForward);
        btForward.setOnClickListener(this);
        
        btTemplate = (Button)this.findViewById(R.id.btTemplate);
        btTemplate.setOnClickListener(this);
        
        btScheduler = (Button)this.findViewById(R.id.btScheduler);
        btScheduler.setOnClickListener(this);
        
        btSmsReader = (Button)this.findViewById(R.id.btSmsReader);
        btSmsReader.setOnClickListener(this);
              
        btExit = (ImageButton)this.findViewById(R.id.btExit);
        btExit.setOnClickListener(this);
        btExit.setVisibility(View.VISIBLE);        
        
        btAbout = (ImageButton)this.findViewById(R.id.btAbout);
        btAbout.setOnClickListener(this);        
        btAbout.setVisibility(View.VISIBLE);

		// May show the disclaimer; all further first-run work waits on the user's answer.
		checkForFirstTimeUpdate();
		// Read once here; bit 0x01 records that the options menu has been opened.
		imenu_flag = sp.getInt("pkey_menu_opened", 0);
    }
    
	int imenu_flag;

    /**
     * Must equal the number of items in the language submenu, or the lookup in onCreateOptionsMenu
     * goes out of range.
     */
    final int iTotalLanguageItem = 16; 
    final int iTotalThemeItem = 3;
    
	/**
	 * Decides whether the disclaimer is needed. Example: a first install has no stored code, so 0
	 * is compared with the installed code (say 15) and the dialog appears; after Agree, 15 is
	 * stored and later launches skip it. If the package lookup throws, the current code becomes 0,
	 * and with nothing stored the dialog does not appear.
	 */
	private void checkForFirstTimeUpdate() {
		
		// get the current version code
		try{
			PackageInfo pki = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			AutoSmsPreference.CURRENT_VERSION_CODE = pki.versionCode;
		}catch(Exception e) {
			AutoSmsPreference.CURRENT_VERSION_CODE = 0;
		}
		iVersionCode = sp.getInt(getString(R.string.PKEY_VERSION_CODE), 0);
		if(iVersionCode != AutoSmsPreference.CURRENT_VERSION_CODE){
			
			showTermAndConditionDlg();			
		}
	}
	
	/**
	 * Each step has its own try so a failure in the package check cannot stop the setup, and setup
	 * errors are swallowed rather than ending the activity.
	 */
	private void StartInitForFistTime(){
		
		// check if GOSMS
		try{
			// Warns only when one specific other SMS app is installed.
			if(findInstalledPackage(this, "com.jb.gosms")){
				showWarningMsgForGoSms();
			}
		}catch(Exception e){
		}		
		
		try{
			initForFirstTime();
		}catch(Exception e){		
		}
	}
	
	private void showWarningMsgForGoSms() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.TEXT_AUTO_SMS_WARNING_TITLE);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage(R.string.TEXT_GOSMS_WARNING);
		b.setPositiveButton(R.string.TEXT_OK, null);

		AlertDialog al = b.create();
		al.show();
	}

	// check GOSMS
	private boolean findInstalledPackage(Context context, String pkName) {
		
		// Linear scan over every installed package; returns false when the list is null or holds
		// no matching name.
		boolean bPkFound = false;
		
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		if (packages != null) {
			for (PackageInfo pck : packages) {
				if (pck.packageName.equals(pkName)) {
					bPkFound = true;
					break;
				}
			}
		}
		
		return  bPkFound;
	}	
	
	/**
	 * First-run setup, run after each accepted disclaimer. It starts AfterBootService, resets the
	 * menu flag, writes a default preference row, creates a default profile only if none exists,
	 * arms the scheduler alarm when work is queued, restores notifications for enabled features
	 * and fills empty text preferences with defaults.
	 */
	private void initForFirstTime() {

		Intent iAlarm = new Intent(_context, AfterBootService.class);
		_context.startService(iAlarm);

		sp.edit().putInt("pkey_menu_opened",0).commit();
				
		// create default profile to Autoreply table
		MyDatabase myDB = new MyDatabase(this);	
		ContentValues values = new ContentValues();
        values.put("data12", "All");
        values.put("data28", "Contacts Only");
        // Default preference row: "All" in data12 and "Contacts Only" in data28, applied through
        // updatePref with the "ExcludeContacts" value.
        myDB.updatePref("data12", "ExcludeContacts", values);
        
        // create a default profile to profile table also
        Cursor profileCursor = myDB.queryProfile(null, null, null, null);
        // Creates a profile only when the table is empty, so repeated runs after later updates do
        // not add duplicates.
        if(profileCursor.getCount() < 1){
	        long profile_id = myDB.insertProfile(0, getString(R.string.TEXT_PROFILE_1), 0, "0", 0, 0, 0, 0);
	        Util.newProfile(this, profile_id);
			Util.saveProfile(this, profile_id, 0);
        }
        if(profileCursor != null){
        	profileCursor.close();
        }
        
        Cursor c = null;
        try{
            // Rows in "Pending" or "Birthday" status, ordered by time; the alarm is armed only if
            // at least one such row exists.
            c = myDB.queryScheduler("status = ? OR status = ?", new String[]{"Pending", "Birthday"},
            		 null, "time");

        	if(c.getCount() > 0){
          		// Initiate the scheduler service(alarm)
           		ScheduleSmsService.setScheduleAlarm(this);        		
        	}
        }catch(Exception e){
        }
        if(c != null){
        	c.close();
        }
        if(myDB != null){
        	myDB.close();
        }
        
        // display sms forwarding notifa bar if forwarding SMS is true
        boolean bFwdSms = sp.getBoolean(getString(R.string.PKEY_FORWARD_SMS), false);        
        boolean bShowNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_FWD_NOTI), true);
        // The forwarding notification appears only when forwarding is on and its notification
        // setting is on; the notification setting defaults to true.
        if(bFwdSms){
        	if(bShowNoti)
        		ForwarderPref.showNotification(this, true);
        }
        
        
        // display auto reading notification if AUTO READING is true
        boolean bAutoReading = sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false);
        boolean bShowReaderNoti = sp.getBoolean(getString(R.string.PKEY_SHOW_READER_NOTI), false);
        // Unlike forwarding, the reader notification setting defaults to false, so it must be
        // turned on explicitly.
        if(bAutoReading){
        	if(bShowReaderNoti)
        		SmsReaderSettingPref.showNotification(this, true);
        }        
        
        // set sender name during app initialization        
        try{
            // Sender-phrase defaults are written only when the stored value is empty, so text the
            // user has edited is kept.
            if(sp.getString(getString(R.string.PKEY_BEFORE_SENDER), "").equals("")){
            	sp.edit().putString(getString(R.string.PKEY_BEFORE_SENDER), 
            			getString(R.string.TEXT_YOU_HAVE_A_MESSAGE_FROM)).commit();             	
            }            
            
            if(sp.getString(getString(R.string.PKEY_AFTER_SENDER), "").equals("")){
            	sp.edit().putString(getString(R.string.PKEY_AFTER_SENDER), 
            			getString(R.string.TEXT_AND_THE_MESSAGE_READ)).commit(); 
            }            
        }catch(Exception e){
        }		
		
        // store default auto reply message to preference        
        try{
            String strText = sp.getString(getString(R.string.PKEY_REPLY_MSG), "");
        	// Only when no reply message exists: old-message slots PKEY_OLD_MSG + "0", "1", "2"
        	// get the three defaults, and the current reply becomes the first one.
        	if(strText.equals("")){
        		
        		// set default older replymsg
        		for(int i=0; i<3; i++)
        			sp.edit().putString(getString(R.string.PKEY_OLD_MSG) + i, 
        					getString(Msg_Res[i])).commit();

        		sp.edit().putString(getString(R.string.PKEY_REPLY_MSG), 
        				getString(Msg_Res[0])).commit();
        	}
        }catch(Exception e){
        }      
	}
	
	/**
	 * Counts every row of the given history table and returns it as a suffix, e.g. 5 rows gives "
	 * (5)". Any failure yields " (0)". The static HISTORY_TABLE_NAME stays set to sTableName
	 * afterwards, which is why onClick sets it again before opening a tab.
	 */
	private String getHistoryCountString(String sTableName){
		int iHistoryCnt = 0;
		MyDatabase hDB = null;
		Cursor c = null;
		
		try{
			hDB = new MyDatabase(this);
			MyDatabase.HISTORY_TABLE_NAME = sTableName;
			c = hDB.queryAllHistory();
			
			iHistoryCnt = c.getCount();
		}catch(Exception e){}
		
		if(c != null){
			c.close();
		}
		if(hDB != null){
			hDB.close();
		}
		
		return " (" + iHistoryCnt + ")";
	}	

	@Override
	public void onResume(){
		super.onResume();
		Util.setLocale(getBaseContext());
		// Another screen raises this static flag; when it is set, this screen clears it and closes
		// itself instead of refreshing.
		if(QuickSelectActivity.quickSelectActivityIsRunning){
			QuickSelectActivity.quickSelectActivityIsRunning = false;
			finish();
		}else{
			try{
		        // update history count in button
		        btSetUp.setText(getString(R.string.BT_AUTO_REPLY) + getHistoryCountString("history"));
		        
		        btForward.setText(getString(R.string.BT_FORWARD) + getHistoryCountString("fwd_history"));
			}catch(Exception e){}
			
			try{
				// A new task is made on every resume, because an AsyncTask instance can be
				// executed only once.
				MoveWhiteBlackListTask newTask = new MoveWhiteBlackListTask();
				newTask.execute();
		    } catch(Exception e) {
		    	
		    }
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(mDB != null){
			mDB.close();
		}		
		// Ads gets its own destroy call. The list task opens and closes a database of its own, so
		// closing mDB here cannot cut off a task still running.
		mAds.OnDestroy();
	}	
	
	@Override
	public void onClick(View v) {
		/* auto reply */
		if(v == btSetUp){		
            // Sets the shared static table name so the tab opened next reads the auto-reply
            // history.
            MyDatabase.HISTORY_TABLE_NAME = "history";
			Intent intent = new Intent(this, AutoReplyTab.class);
			startActivity(intent);			
		}
		/* forwarder */
		else if(v == btForward){		
            // Sets the shared static table name to the forwarding history for the tab opened next.
            MyDatabase.HISTORY_TABLE_NAME = "fwd_history";
			Intent intent = new Intent(this, ForwarderTab.class);
			startActivity(intent);
		}
		/* template */
		else if(v == btTemplate){
			Intent intent = new Intent(this, TemplateTab.class);
			startActivity(intent);
		}

		/* exit */
		else if(v == btExit){
			finish();
		}
		
		/* scheduler */
		else if(v == btScheduler){
			Intent intent = new Intent(this, ScheduleTab.class);
			startActivity(intent);
		}
		
		/* SmsReader */
		else if(v == btSmsReader){
			Intent intent = new Intent(this, SmsReader.class);
			startActivity(intent);
		}
		
		/* Instant message */
		else if(v == btInstantSms){
			Intent intent = new Intent(this, InstantMessage.class);
			startActivity(intent);
		}
			
		else if(v == btAbout){
			sp.getString(getString(R.string.PKEY_LOCALE), "en");

			// setup WebView
			View view;
			view  = View.inflate(v.getContext(), R.layout.help_layout_webview, null);												
			WebView wv = ((WebView) view.findViewById(R.id.wvHelp));
			// The About dialog shows the bundled revision page; its title adds versionName, or
			// just the label when the package lookup throws.
			wv.loadUrl("file:///android_asset/revision-en.html");				

			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setView(view);
			builder.setPositiveButton(R.string.TEXT_OK, null);

			try{
				PackageInfo pki = v.getContext().getPackageManager()
						.getPackageInfo(getPackageName(), 0);

				builder.setTitle(getString(R.string.TEXT_VERSION) +
						" " + pki.versionName);
			}catch(Exception e) {
				builder.setTitle(getString(R.string.TEXT_VERSION));
			}			
			builder.setIcon(android.R.drawable.ic_dialog_info);

			AlertDialog al = builder.create();
			al.show();							
		}
	}

	/**
	 * Agree stores the current version code before running setup, so even if setup fails the
	 * dialog will not return until the next version change. Disagree closes the screen.
	 */
	private void showTermAndConditionDlg(){

		// setup WebView
		View view;
		view  = View.inflate(this, R.layout.help_layout_webview, null);												
		WebView wv = ((WebView) view.findViewById(R.id.wvHelp));
		wv.loadUrl("file:///android_asset/disclaimer.html");				

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setPositiveButton(R.string.TEXT_Agree, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sp.edit()
				.putInt(MainActivity.this.getString(
						R.string.PKEY_VERSION_CODE), 
						AutoSmsPreference.CURRENT_VERSION_CODE).commit();
				
				StartInitForFistTime();			
			};
		});
		builder.setNegativeButton(R.string.TEXT_DisAgree, new AlertDialog.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
				finish();
			}});
		builder.setTitle(R.string.TEXT_Disclaimer);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		AlertDialog al = builder.create();
		al.show();							
	}
	
    private void showFeatureNotAvailableToast(Context context){
    	Toast t = Toast.makeText(context, R.string.TEXT_Feature_Not_Available, Toast.LENGTH_LONG);
    	t.setGravity(Gravity.CENTER, 0, 0);
    	t.show();    	
    }
	
    /**
     * Finishes this instance and starts a new one, so onCreate runs again and applies the newly
     * saved locale.
     */
    private void restartActivity(){
    	
    	// finish main activity firstly
    	finish();
    	
        // Creates an Intent that will load a MainActivity.
        Intent intent = new Intent(this, MainActivity.class);                       
        
        // Set the flag so that only one MainActivity will be created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);        

        startActivity(intent);
    }
    
	// This method is called when the options menu is created
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from xml
		getMenuInflater().inflate(R.menu.menu, menu);

		// check current locale
        String sLocale = sp.getString(getString(R.string.PKEY_LOCALE), "");
		// Sets bit 0x01 in the stored menu flag the first time the menu opens: 0 becomes 1, 2
		// becomes 3.
		if((imenu_flag & 0x01) == 0){
			// first open
			sp.edit().putInt("pkey_menu_opened", imenu_flag | 0x01).commit();

		}
		// check current locale as selected
        for(int i=0; i<iTotalLanguageItem; i++){
        	// Assumes the language submenu is menu item 2 and the theme submenu is item 3; each
        	// stored code is compared with an item's condensed title to decide which entry gets
        	// the checkmark.
        	if(menu.getItem(2).getSubMenu().getItem(i).getTitleCondensed().equals(sLocale)){
        		menu.getItem(2).getSubMenu().getItem(i).setChecked(true);
        		break;
        	}
        }
        
        // check theme
        String sTheme = sp.getString(PKEY_THEME, "0"); 
        for(int i=0; i<iTotalThemeItem; i++){
        	if(menu.getItem(3).getSubMenu().getItem(i).getTitleCondensed().equals(sTheme)){
        		menu.getItem(3).getSubMenu().getItem(i).setChecked(true);
        		break;
        	}
        }
		
		return true;
	}    
	
	// This method is called when menu item is click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
			
		// Backup only shows a centered "not available" toast.
		case R.id.itemBackup:
			showFeatureNotAvailableToast(this);
			break;
			
		// Each language item saves its code under PKEY_LOCALE, then restarts the screen; the code
		// must equal that menu item's condensed title so it is checked the next time the menu
		// opens.
		case R.id.itemEnglish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "en").commit();
			restartActivity();
			break;
			
		case R.id.itemJapanese:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "ja").commit();
			restartActivity();
			break;
			
		case R.id.itemGerman:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "de").commit();
			restartActivity();
			break;
			
		case R.id.itemItaly:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "it").commit();
			restartActivity();
			break;
			
		case R.id.itemFrench:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "fr").commit();
			restartActivity();
			break;

		case R.id.itemRussian:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "ru").commit();
			restartActivity();
			break;
			
		case R.id.itemDanish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "da").commit();
			restartActivity();
			break;

		case R.id.itemChinese:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "zh").commit();
			restartActivity();
			break;			
			
		case R.id.itemPortuguese:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "pt").commit();
			restartActivity();
			break;	

		case R.id.itemNorwegian:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "no").commit();
			restartActivity();
			break;

		case R.id.itemCzech:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "cs").commit();
			restartActivity();
			break;

		case R.id.itemSwedish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "sv").commit();
			restartActivity();
			break;
			
		case R.id.itemDutch:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "nl").commit();
			restartActivity();
			break;
			
		case R.id.itemPolish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "pl").commit();
			restartActivity();				
            break;
			
		case R.id.itemSpanish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "es").commit();
			restartActivity();
			break;

		case R.id.itemTurkish:
			item.setChecked(true);
			sp.edit().putString(getString(R.string.PKEY_LOCALE), "tr").commit();
			restartActivity();
			break;	
			
		// Theme items save their index as a string and pass the same index to Util.changeToTheme.
		case R.id.itemGreen:
			sp.edit().putString(PKEY_THEME, "0" ).commit();
			Util.changeToTheme(this, 0);
			break;
		case R.id.itemBlack:
			sp.edit().putString(PKEY_THEME, "1" ).commit();
			Util.changeToTheme(this, 1);
			break;

		case R.id.itemPink:
			sp.edit().putString(PKEY_THEME, "2" ).commit();
			Util.changeToTheme(this, 2);
			break;
			
		case R.id.itemShare:
			// Opens a chooser for sending a plain-text share message.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, 
					getString(R.string.TEXT_SHARE_APP_MESSAGE));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.TEXT_SHARE_THIS_APP_WITH_FIRENDS)));							
			break;	
			
			
		default:
			return super.onOptionsItemSelected(item);
			
		}
		
		return true;
	}	
	
	/**
	 * Background migration run on each resume. It moves any old white or black contact list into a
	 * new group and points the matching preference rows at that group. Once per install it also
	 * rewrites every group-detail number without separators and attaches the matching contact id.
	 * The result lists are kept in fields and refilled for each contact.
	 */
	private class MoveWhiteBlackListTask extends AsyncTask<Void, Void, Void> {
        // The task's own database, closed when it is done; the activity's is closed at onDestroy.
        MyDatabase mDB = new MyDatabase(_context);
        Cursor pCur;
        ArrayList<String> numbers = null;
        ArrayList<Integer> types = null;
        
	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	
	    	// The migration runs every time, but it only acts when an old list still has selected
	    	// entries.
	    	moveWhiteBlackListToGroup();
	    	
	    	// The flag is set only after updateGroupDetailNumbers returns, so the number rewrite
	    	// happens once per install.
	    	if(sp.getBoolean(PREF_GROUP_DETAIL_UPDATE_FLAG, false) == false){	    		
	    		updateGroupDetailNumbers();
	    		sp.edit().putBoolean(PREF_GROUP_DETAIL_UPDATE_FLAG, true).commit();
	    	}
	    	mDB.close();
	    	
	    	return null;
	    }
	    
	    /**
	     * Sets the static list table name, then checks whether it has selected entries; later
	     * calls rely on that name still being set.
	     */
	    private boolean isWhiteBlackListExist(String listname){
	    	MyDatabase.MYLIST_TABLE_NAME = listname;
	    	return mDB.getSelectedCount() > 0;	    	
	    }
	    
		private synchronized void moveWhiteBlackListToGroup(){
			// move white list
	    	if(isWhiteBlackListExist("mylist")){
	    		// White list: the new group id goes into data12 and "None" into data28 through
	    		// updatePref with the "White List" value.
	    		long newGroupId = moveToGroup("mylist");
	    		
	    		if(newGroupId != -1){
		    		// update all pref settings
					ContentValues values = new ContentValues();
					values.put("data12", newGroupId);					
					values.put("data28", "None");
					mDB.updatePref("data12", "White List", values);
	    		}	    		
				// MYLIST_TABLE_NAME still names the list that was just moved. If moveToGroup
				// returned -1, the preferences are left alone but the list is still cleared.
				mDB.deleteAllMyList();
	    	}
	    	
	    	// move black list
	    	if(isWhiteBlackListExist("blacklist")){
	    		long newGroupId = moveToGroup("blacklist");
	    		
	    		if(newGroupId != -1){
		    		// update all pref settings
					ContentValues values = new ContentValues();
					values.put("data12", "All");					
					// Black list mirrors the white list: "All" in data12 and the new group id in
					// data28, through updatePref with the "Black List" value.
					values.put("data28", newGroupId);
					mDB.updatePref("data12", "Black List", values);
	    		}	    		
				mDB.deleteAllMyList();
	    	}			
		}
		
	    /**
	     * Creates one group named with a "??_" prefix and the list's title, then adds one
	     * group-detail row for each distinct number of each selected contact. Returns -1 without
	     * creating a group when the query finds no rows.
	     */
	    private long moveToGroup(String listTableName){
	    	
	    	long groupId = -1;
	    	MyDatabase.MYLIST_TABLE_NAME = listTableName;
	    	
    		Cursor c = mDB.querySelectedContactsFromMyList();
            if(c.getCount() > 0){
            	
            	// save group with a "??_" name prefix
            	c.moveToFirst();
            	if (listTableName.equals("mylist")) {
	            	groupId = mDB.insertGroup("??_" +
	    						getString(R.string.PTIT_WHITE_LIST));
            	}
            	else{
	            	groupId = mDB.insertGroup("??_" +
	    						getString(R.string.PTIT_BLACK_LIST));
            	}

				int nameIdx = c.getColumnIndex("name");
				int contactIDIdx = c.getColumnIndex("_id");
				do{
					long contactId = c.getLong(contactIDIdx);		
					getContactNumbers(contactId);
					// numbers and types are parallel lists filled by getContactNumbers; index i
					// pairs a number with its phone type.
					for(int i=0; i<numbers.size(); i++){
						mDB.insertGroupDetail(
								groupId,
								c.getString(nameIdx),
								numbers.get(i),
								types.get(i),
								0,
								contactId);						
					}

				} while (c.moveToNext());
  		    }
            c.close();
            
            return groupId;
    	}
	    
		/**
		 * Fills the numbers and types fields with the contact's phone numbers, reusing the lists
		 * across calls. Separators are stripped before removing duplicates, so "555-1234" and "555
		 * 1234" both become "5551234" and are kept once, with the type of the first.
		 */
		private void getContactNumbers(long contact_id){
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

			if(numbers == null){
				numbers = new ArrayList<String>();
				types = new ArrayList<Integer>();
			}
			else{
				numbers.clear();
				types.clear();
			}

			pCur = _context.getContentResolver().query(uri, null, 
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
					new String[] { String.valueOf(contact_id) }, null); 

			int nameIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int typeIdx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			while (pCur.moveToNext()) {    			
				String no = pCur.getString(nameIdx);
				int type = pCur.getInt(typeIdx);
				no = PhoneNumberUtils.stripSeparators(no);

				if(!numbers.contains(no)){
					numbers.add( no );
					types.add(type);
				}
			}     
			pCur.close();       			
		}
		
	    /**
	     * Rewrites each group-detail row with its number stripped of separators and the contact id
	     * that AutoReplyService finds for it; only the first element of the returned array, the
	     * id, is stored.
	     */
	    private synchronized void updateGroupDetailNumbers(){
	    	Cursor gpDetailCursor = mDB.queryGroupDetail(null, null, null);
	    	
	    	if(gpDetailCursor != null){
		    	if(gpDetailCursor.moveToFirst()){
		    		
		    		int gpdetailIdColindex = gpDetailCursor.getColumnIndex("_id");
		    		int gpnumberColindex = gpDetailCursor.getColumnIndex("number");
		    		
		    		do {		    			
		    			String groupDetailId = gpDetailCursor.getString(gpdetailIdColindex);
		    			String number = PhoneNumberUtils.stripSeparators(
		    					gpDetailCursor.getString(gpnumberColindex));
		    			String[] contactId = AutoReplyService.getContactId_Name(_context, number);
		    			
		    			ContentValues values = new ContentValues();
		    			values.put("number", number);
		    			values.put("agg_contact_id", contactId[0]);
		    			mDB.updateGroupDetail(groupDetailId, values);
		    		}while (gpDetailCursor.moveToNext());
		    	}
		    	gpDetailCursor.close();
	    	}
	    }	    
	}	
}
