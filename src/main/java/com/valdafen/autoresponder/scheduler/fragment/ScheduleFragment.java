package com.valdafen.autoresponder.scheduler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * A single activity serves both tabs. tabName decides which statuses are listed, which button is
 * hidden, whether Pause is offered and whether the options menu appears.
 */
public class Scheduler extends Activity
{
	public static final String TAB_NAME = "TabName";
	public static final String TAB_NAME_SCHEDULE = "schedule";
	public static final String TAB_NAME_HISTORY = "history";
	public static final String TAB_NAME_BIRTHDAY = "birthday";
	
	private final static int ID_SEND_NOW = 1;
	private final static int ID_EDIT = 2;
	private final static int ID_COPY = 3;
	private final static int ID_DELETE = 4;
	private final static int ID_PAUSE = 5;
	
	private MyDatabase myDB = null;
	private Cursor csListView = null;
	private ListView lvSchedule;
	private LayoutAnimationController listLayoutAniController;
	private TextView tvInfo;
	
	private QuickAction mQuickAction;
	private Context ct;
	
	private String tabName = "";
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.onActivityCreateSetTheme(this);
		
		Util.setLocale(this.getBaseContext());
		
		setContentView(R.layout.scheduler_list_layout);
		
		ct = this;
		
		Bundle extras = getIntent().getExtras();
		// Without extras the activity opens as the history view.
		if( extras != null ) tabName = extras.getString(Scheduler.TAB_NAME);
		else tabName = Scheduler.TAB_NAME_HISTORY;
		
		
		myDB = new MyDatabase(this);
		
        Button btAdd = (Button)findViewById(R.id.btAdd);
        btAdd.setOnClickListener(btAddOnClickListener);
        Button btDelete = (Button)findViewById(R.id.btDelete);
        btDelete.setOnClickListener(btDeleteOnClickListener);
        tvInfo = (TextView)findViewById(R.id.tvInfo);
        tvInfo.setText(R.string.TEXT_SCHEDULE_ADD_NEW_INFO);
        tvInfo.setVisibility(View.INVISIBLE);
        
        if( myDB == null ) myDB = new MyDatabase(this); 
    	if( csListView != null ) csListView.close();
    	
    		// The schedule tab hides the delete-all button and the history tab hides the add
    		// button.
    		if( Scheduler.TAB_NAME_SCHEDULE.equals(tabName) ){
    			btDelete.setVisibility(View.GONE);
    		}else if( Scheduler.TAB_NAME_HISTORY.equals(tabName) ){
            	btAdd.setVisibility(View.GONE);
    		}        	
    		
    	lvSchedule = (ListView)findViewById(R.id.lvScheduler);
    	lvSchedule.setOnItemClickListener(lvScheduleOnItemClickListener);
    	listLayoutAniController = Ani.getListLayoutAniController();
 
        
        ActionItem sendNowItem 	= new ActionItem(ID_SEND_NOW,	getString(R.string.MTIT_SEND_NOW), 	getResources().getDrawable(R.drawable.ic_menu_send));
        ActionItem editItem 	= new ActionItem(ID_EDIT, 		getString(R.string.MTIT_EDIT), 		getResources().getDrawable(R.drawable.ic_menu_edit));
        ActionItem copyItem 	= new ActionItem(ID_COPY, 		getString(R.string.MTIT_COPY), 		getResources().getDrawable(R.drawable.ic_menu_copy));
        ActionItem deleteItem 	= new ActionItem(ID_DELETE, 	getString(R.string.MTIT_DELETE), 	getResources().getDrawable(R.drawable.ic_menu_delete));
        ActionItem pauseItem 	= new ActionItem(ID_PAUSE, 		getString(R.string.MTIT_PAUSE), 	getResources().getDrawable(R.drawable.ic_media_pause));
        
        mQuickAction 	= new QuickAction(this);
        
        mQuickAction.addActionItem(sendNowItem);
        mQuickAction.addActionItem(editItem);
        mQuickAction.addActionItem(copyItem);
        // Pause is offered only in the schedule tab. Popup items appear in the order they are
        // added.
        if( Scheduler.TAB_NAME_SCHEDULE.equals(tabName) ) mQuickAction.addActionItem(pauseItem);
        mQuickAction.addActionItem(deleteItem);

        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(mQuickActionOnActionItemClickListener);
        
		/**
		 * Clear notification if any
		 */
		NotificationManager nm;
		nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(5);       
	} // OnCreated
	
	
	/**
	 * Delete Confirmation.
	 */
	private void deleteConfirmation( Context context ){
		AlertDialog.Builder alb = new AlertDialog.Builder(context);
		alb.setTitle(R.string.TEXT_SCHEDULE_SMS);
		alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
		alb.setIcon(android.R.drawable.ic_dialog_alert);
		alb.setNegativeButton("No", null);
		alb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
        		if( myDB == null ) myDB = new MyDatabase(getApplicationContext());
        		Cursor c;
        		// Uses the same status split as refreshListView: history holds Failed and Sent,
        		// the other tab holds Pending and Pause.
        		if( tabName.equals( Scheduler.TAB_NAME_HISTORY ) ){
        			String selection = "status = ? OR status = ?";
        			String[] selectionArgs = { "Failed", "Sent" };
        			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
        		} else {
        			String selection = "status = ? OR status = ?";
        			String[] selectionArgs = { "Pending", "Pause" };
        			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
        		}
        		
        		if( c.getCount() > 0 ){
        			c.moveToFirst();
        			do{
        				myDB.deleteScheduler(c.getString(c.getColumnIndex("_id")));
        			}while( c.moveToNext());
        		}
        		if( c!=null ) c.close();
				// Reset id sequence.
				c = myDB.queryScheduler(null, null, null, null);
				// The id sequence is reset only when no rows remain in either tab, so ids never
				// restart while any row still exists.
				if( c.getCount() <= 0 ) myDB.deleteSchedulerSequence();
				if( c!=null ) c.close();
				// End.

        		refreshListView();

        		// Only the schedule tab removes Pending rows, so only it recomputes the alarm.
        		if( tabName.equals( Scheduler.TAB_NAME_SCHEDULE ) ){
        			ScheduleSmsService.setScheduleAlarm(getApplicationContext());			
        		}
			}
		});
		
		AlertDialog d = alb.create();
		d.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	
	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	 
	}
	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The cursor and database are closed on every pause and reopened by refreshListView in
	 * onResume. Handlers that run in between must recreate myDB before use.
	 */
	public void onPause(){
		try{
			if( csListView != null ){
				csListView.close();
				csListView = null;			
			}
		}catch( Exception ex ) {}

		try{
			if( myDB != null ){
				myDB.close();
				myDB = null;
			}
		}catch( Exception ex ) {}
		
		super.onPause();
	}
	
	public void onResume(){
		refreshListView();
		super.onResume();	
	}
	
	/**
	 * Re-queries the schedule records for the current tab and rebinds the list.
	 */
	private void refreshListView(){
		// Reopens the database that onPause closed.
		if( myDB == null ) myDB = new MyDatabase(this); 
    	if( csListView != null ) csListView.close();
    	
    	if( Scheduler.TAB_NAME_SCHEDULE.equals(tabName) ){
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = { "Pending", "Pause" };
			csListView = myDB.queryScheduler(selection, selectionArgs, null, "time");
    		// The "add new" hint is shown only in the schedule tab, and only when no Pending or
    		// Pause rows exist.
    		if( csListView != null && csListView.getCount() > 0 ){
    			tvInfo.setVisibility(View.INVISIBLE);
    		}else{
    			tvInfo.setVisibility(View.VISIBLE);
    		}
    	} else if( Scheduler.TAB_NAME_HISTORY.equals(tabName) ){
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = { "Failed", "Sent" };
			// History lists the newest first, while the schedule tab lists the soonest time first.
			csListView = myDB.queryScheduler(selection, selectionArgs, null, "time DESC");
    	}
    		
    	// from and to pair by position: status with tvStatus, time_disp with textView1, and so on.
    	// bindView sets all five views itself.
    	String[] from = new String[]{"status", "time_disp","send_to_disp","msg", "recurrence"};
    	
    	ScheduleCursorAdapter adp = new ScheduleCursorAdapter(this, R.layout.scheduler_list_item_layout, csListView, from, 
    			new int[]{ R.id.tvStatus, R.id.textView1, R.id.textView2, R.id.textView3, R.id.tvRecurrent });
    	lvSchedule.setAdapter(adp);
    	lvSchedule.setLayoutAnimation(listLayoutAniController);
	}


	public void onDestroy() {
		try{
			if( csListView != null ){
				csListView.close();
				csListView = null;			
			}
		}catch( Exception ex ) {}

		try{
			if( myDB != null ){
				myDB.close();
				myDB = null;
			}
		}catch( Exception ex ) {}
		
		super.onDestroy();
	}

	/**
	 * Returns a short text telling how long is left until the given time.
	 */
	public static String getTimeLeft( Context context, long lTime ){
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.setTimeInMillis(lTime);
		
		String tmp;
		long curTime = System.currentTimeMillis();
		long diff = lTime - curTime;
		// Products stay within int range (86,400,000) before being widened to long.
		long oneDay = ( 1000 * 60 * 60 * 24 ) ; 
		long oneHour = ( 1000 * 60 * 60 ) ; 
		long oneMin = ( 1000 * 60 ) ; 
		
		if( diff > oneDay ){
			diff = diff / oneDay;
			tmp = diff + " " +  ( ( diff > 1 ) ? context.getString(R.string.TEXT_DAYS) : context.getString(R.string.TEXT_DAY));
		}else if( diff > oneHour ){
			diff = diff / oneHour;
			tmp = diff + " " + ( ( diff > 1 ) ? context.getString(R.string.TEXT_HOURS) : context.getString(R.string.TEXT_HOUR) ) ;
		}else if( diff > oneMin ){
			diff = diff / oneMin;
			tmp = diff + " " + ( ( diff > 1 ) ? context.getString(R.string.TEXT_MINS) : context.getString(R.string.TEXT_MIN)  );
		}else{
			tmp = "0 " +  context.getString(R.string.TEXT_MIN);
		}
		
		
		return  tmp + "...";
	}
	 
    public class ScheduleCursorAdapter extends SimpleCursorAdapter {
    	
    	private int col_idx_status;
    	private int col_idx_failed_count;
    	private int col_idx_time;
    	private int col_idx_msg;
    	private int col_idx_recurrence;
    	private int col_idx_recur_time;
    	private int col_idx_send_disp;
    	
    	private final String[] strRecurrenceArray = getResources().getStringArray(R.array.msg_recurrence_array);
    	
    	public ScheduleCursorAdapter(Context context, int layout, Cursor c,
    			String[] from, int[] to) {
    		super(context, layout, c, from, to);
    		
    		// Column indexes are resolved once, from the cursor passed in, so every cursor bound
    		// later must have the same columns. A missing column gives -1.
    		col_idx_status = c.getColumnIndex("status");
    		col_idx_failed_count = c.getColumnIndex("failed");
    		col_idx_time = c.getColumnIndex("time");
    		col_idx_msg = c.getColumnIndex("msg");
    		col_idx_recurrence = c.getColumnIndex("recurrence");
    		col_idx_recur_time = c.getColumnIndex("re_times");
    		col_idx_send_disp = c.getColumnIndex("send_to_disp");
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		
    		TextView tvStatus = (TextView)view.findViewById(R.id.tvStatus); 
    		TextView tvDateTime = (TextView)view.findViewById(R.id.textView1); 
    		TextView tvTo = (TextView)view.findViewById(R.id.textView2); 
    		TextView tvMsg = (TextView)view.findViewById(R.id.textView3);
    		TextView tvRecurrence = (TextView)view.findViewById(R.id.tvRecurrent);
    		
    		
    		
    		String status = cursor.getString(col_idx_status);
    		// Pending / Sent / Failed / Pause
			
    		if( status.equals("Failed") ){
    			tvStatus.setTextColor(Color.RED);
    			// The failure count is shown only when the failed column is above zero.
    			if( cursor.getInt(col_idx_failed_count) > 0 )
    				tvStatus.setText( cursor.getInt(col_idx_failed_count) + " " +  getString(R.string.TEXT_FAILED));
    			else 
    				tvStatus.setText( getString(R.string.TEXT_FAILED));
    		}else if( status.equals("Pause") ) {
    			tvStatus.setTextColor(Color.RED);
    			tvStatus.setText("Pause");
    		}else {
        		tvStatus.setTextColor(Color.rgb(84, 180, 50));
        		if( status.equals("Sent") ){
	    			tvStatus.setText( getString(R.string.TEXT_SENT));    			
        		} else {
        			// Any status other than Failed, Pause or Sent, such as Pending, shows the time
        			// left.
        			tvStatus.setText( getTimeLeft( ct, cursor.getLong(col_idx_time) ));
        		}
		    }

    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(cursor.getLong(col_idx_time));
    		
    		String sDate = DateFormat.format("E, MMMM dd, yyyy ", cal.getTime()).toString();
    		sDate = sDate + DateFormat.getTimeFormat(ct).format(cal.getTime());
    		tvDateTime.setText(sDate);
    		tvTo.setText( cursor.getString(col_idx_send_disp));
    		tvMsg.setText(cursor.getString(col_idx_msg));
    		int iRecur_times = cursor.getInt(col_idx_recur_time);
    		int iRecurrence = cursor.getInt(col_idx_recurrence);
    		String sRecur_times = "";
    		// Recurrence 0 adds no suffix. With recurrence set, re_times 0 means non-stop and 3
    		// gives ", 3 times left".
    		if( iRecurrence > 0 ){
    			if( iRecur_times == 0 ) sRecur_times = ", " + getString(R.string.TEXT_NON_STOP);
    			else {
    				if( iRecur_times > 1 ) sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIMES_LEFT);
    				else sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIME_LEFT);
    			}
    		}
    		// The recurrence value is used directly as an index into msg_recurrence_array, so
    		// stored values must stay within that array's length.
    		tvRecurrence.setText(strRecurrenceArray[cursor.getInt(col_idx_recurrence)] + sRecur_times);
    	}
    }
    
    private QuickAction.OnActionItemClickListener mQuickActionOnActionItemClickListener = new QuickAction.OnActionItemClickListener(){
    	public void onItemClick(QuickAction quickAction ,int pos, int actionId) 
    	{	
    		// The tag is the list position stored by lvScheduleOnItemClickListener. Each action
    		// moves the cursor to that row before reading it.
    		int iPosition = (Integer)quickAction.getTag();
			
			switch (actionId) {
				case ID_COPY:
				{
					// Set to Cursor
	        		csListView.moveToPosition(iPosition);
					
		    		Intent intent = new Intent(ct, SchedulerAdd.class);
		    		// Column 0 is read as the row id, which relies on the column order returned by
		    		// queryScheduler.
		    		intent.putExtra("_id", csListView.getString(0) );
		    		intent.putExtra("Mode", "Copy" );
		    		
		    		startActivity(intent);
	        		
					break;
				}
				case ID_SEND_NOW:
				{
					// Set to Cursor
	        		csListView.moveToPosition(iPosition);
			    	Calendar calCurrent = Calendar.getInstance();
					String strDateTime = DateFormat.getMediumDateFormat(getApplicationContext()).format(calCurrent.getTime());
					strDateTime += " " + DateFormat.getTimeFormat(getApplicationContext()).format(calCurrent.getTime());
					
					// Insert new record
					myDB.insertScheduler(0, calCurrent.getTimeInMillis(), strDateTime, csListView.getString(3), csListView.getString(4), csListView.getString(5), "Pending", 0, 0,0);
					
					// Let the service pick up the new record.
					Intent i = new Intent(ct, ScheduleSmsService.class);
					i.putExtra("AlarmUp", true);
					i.putExtra("Action", "update" );
					// Starts the service with the "update" action so it picks up the newly
					// inserted row.
					startService(i);
	
					break;
				}
	    		case ID_EDIT:
	    		{
	        		// Set to Cursor
	        		csListView.moveToPosition(iPosition);
					
		    		Intent intent = new Intent(ct, SchedulerAdd.class);
		    		intent.putExtra("_id", csListView.getString(0) );
		    		intent.putExtra("Mode", "Edit" );
		    		
		    		startActivity(intent);
		    		
	        		break;
	    		}
	    		
	    		case ID_DELETE:
	    		{
	        		// Set to Cursor
	        		csListView.moveToPosition(iPosition);
	        		
	        		if( myDB == null ) myDB = new MyDatabase(ct); 
	        		myDB.deleteScheduler( csListView.getString(0) );
	        		
	        		if( tabName.equals( Scheduler.TAB_NAME_SCHEDULE ) ){
	        			ScheduleSmsService.setScheduleAlarm( getApplicationContext() );			
	        		}
	        		
	        		// Refresh list view
	        		refreshListView();
	
					break;
	    		}
	    		
	    		
	    		case ID_PAUSE:
	    		{
	    			// Set to Cursor
	        		csListView.moveToPosition(iPosition);
	        		
	        		if( myDB == null ) myDB = new MyDatabase(ct); 
	        		String sStatus = csListView.getString( csListView.getColumnIndex("status") );
	        		// Only Pending and Pause toggle. Other statuses are left as they are, but the
	        		// alarm is still recomputed.
	        		if (sStatus.equals("Pending")) {
	        			myDB.updateScheduleStatus( csListView.getLong(0), "Pause", 0);
	        		}else if(sStatus.equals("Pause")){
	        			myDB.updateScheduleStatus( csListView.getLong(0), "Pending", 0);
	        		}
	        		
	        		ScheduleSmsService.setScheduleAlarm( getApplicationContext() );			
	        		
	        		refreshListView();
	    			break;
	    		}
	    		
	
	    	} //End switch
    		
    	} //End - onItemClick()
    };
  
    
    /**
     * Add menu for Schedule tab
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is inflated only in the schedule tab. Returning true in both tabs still allows
    	// the menu to show.
    	if( tabName.equals( Scheduler.TAB_NAME_SCHEDULE ) ){
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.scheduler_option_menu, menu);
    	}
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {    	
        switch (item.getItemId()) {
            case R.id.itemOptions:
                Intent intent = new Intent(this,ScheduleOptions.class);
                startActivity(intent);
                return true;
            case R.id.itemDeleteAll:
                deleteConfirmation(this);                	
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click
     */
    private AdapterView.OnItemClickListener lvScheduleOnItemClickListener = new AdapterView.OnItemClickListener()
	{
    	public void onItemClick(AdapterView<?> parent, View view, 
    			int position, long id)
		{
    		// Stores the clicked position on the popup so the action listener knows which row to
    		// act on.
    		mQuickAction.setTag( position );
            mQuickAction.show(view);
    	}
    };
    
    /**
     * Click btAdd
     */
	private View.OnClickListener btAddOnClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Intent i = new Intent(view.getContext(),SchedulerAdd.class);
			startActivity(i);
		}
    };

    /**
     * Click btDelete
     */
	private View.OnClickListener btDeleteOnClickListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			deleteConfirmation( view.getContext() );
		}
    };
    
}
