/*
 * Lists scheduled SMS records from MyDatabase through the inner ScheduleCursorAdapter and reacts
 * to ItemListActivity's button callbacks. The database and list cursor are held in fields. Both
 * are closed and nulled in onPause and onDestroy, and refreshListView reopens them from onResume
 * and after every change. Row actions read the cursor at iPosition. Delete mode keeps checked
 * record ids in selection until delete, select-all or back clears it. Any change to the pending
 * schedule is followed by ScheduleSmsService.setScheduleAlarm.
 */
package com.valdafen.autoresponder.scheduler.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valdafen.autoresponder.Ani;
import com.valdafen.autoresponder.Consts;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListActivity;
import com.valdafen.autoresponder.scheduler.ScheduleOptions;
import com.valdafen.autoresponder.scheduler.ScheduleSmsService;
import com.valdafen.autoresponder.scheduler.SchedulerAdd;

import java.util.Calendar;

/**
 * A single fragment serves both screens ("schd" and its log "schdhstry"). tabName decides which
 * statuses are listed and whether the "add new" hint appears; ItemListActivity registers the add,
 * overflow and pause buttons for the schedule screen only. A row click selects the row and shows
 * ItemListActivity's action bar, whose send, edit, copy and pause buttons act on that row.
 */
public class ScheduleFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener, ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener, ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener, ItemListActivity.OnActionButtonSendClickListener,
		ItemListActivity.OnActionButtonEditClickListener, ItemListActivity.OnActionButtonCopyClickListener,
		ItemListActivity.OnActionButtonPauseClickListener
{
	/**
	 * This is the argument key, and its value is matched against the two tab names below to pick
	 * the query.
	 */
	public static final String TAB_NAME = "type";
	public static final String TAB_NAME_SCHEDULE = "schedule";
	public static final String TAB_NAME_HISTORY = "history";
	public static final String TAB_NAME_BIRTHDAY = "birthday";
	
	/**
	 * Set to null in onPause and onDestroy. refreshListView, the delete paths and the pause action
	 * recreate it when they find it null.
	 */
	private MyDatabase myDB = null;
	/**
	 * This cursor backs the adapter and is closed before each requery. Send, edit, copy, pause and
	 * select-all read it directly.
	 */
	private Cursor csListView = null;
	private ListView lvSchedule;
	private LayoutAnimationController listLayoutAniController;
	private TextView tvInfo;
	
	private Activity mActivity;
	private Context ct;
	
	private String tabName = "";
	/** List position of the row the action bar acts on; -1 while no row is selected. */
	private int iPosition = -1;
	/**
	 * Keys are record ids from cursor column 0 rather than list positions, so checks survive
	 * requeries. Only checked ids are kept.
	 */
	private SparseBooleanArray selection = new SparseBooleanArray();
	/**
	 * Only select-all sets this flag. Any check box click clears it, and delete then removes just
	 * the checked ids.
	 */
	private boolean bAllSelected = false;
	/**
	 * Read by bindView to show check boxes and by the click listener to ignore row clicks.
	 */
	private boolean bDeleteMode = false;
	
	public ScheduleFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mActivity = getActivity();
		Util.onActivityCreateSetTheme(mActivity);
		
		Util.setLocale(mActivity.getBaseContext());
		
		View v = inflater.inflate(R.layout.scheduler_list_layout, container, false);
		
		ct = mActivity;
		
		Bundle extras = getArguments();
		// Without arguments the fragment opens as the history view.
		if( extras != null ) tabName = extras.getString(ScheduleFragment.TAB_NAME);
		else tabName = ScheduleFragment.TAB_NAME_HISTORY;
		
		
		myDB = new MyDatabase(ct);
		
        // ItemListActivity's title bar holds add and delete, so the layout's own buttons stay hidden.
        v.findViewById(R.id.btAdd).setVisibility(View.GONE);
        v.findViewById(R.id.btDelete).setVisibility(View.GONE);
        tvInfo = (TextView)v.findViewById(R.id.tvInfo);
        tvInfo.setText(R.string.TEXT_SCHEDULE_ADD_NEW_INFO);
        tvInfo.setVisibility(View.INVISIBLE);
        
        if( myDB == null ) myDB = new MyDatabase(ct); 
    	if( csListView != null ) csListView.close();
    	
    	lvSchedule = (ListView)v.findViewById(R.id.lvScheduler);
    	// Single choice mode means setItemChecked highlights only the latest clicked row.
    	lvSchedule.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	lvSchedule.setOnItemClickListener(lvScheduleOnItemClickListener);
    	listLayoutAniController = Ani.getListLayoutAniController();
 
		/**
		 * Clear notification if any
		 */
		NotificationManager nm;
		nm = (NotificationManager)ct.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the list removes the notification posted under Consts.NOTI_SCHEDULE_SENT_SN.
		nm.cancel(Consts.NOTI_SCHEDULE_SENT_SN);       
		return v;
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
        		if( myDB == null ) myDB = new MyDatabase(ct);
        		Cursor c;
        		// Delete-all removes every row whose status belongs to this tab, whether or not it
        		// was checked or visible, fetching ids with the same filter that refreshListView
        		// uses.
        		if( tabName.equals( ScheduleFragment.TAB_NAME_HISTORY ) ){
        			String selection = "status = ? OR status = ?";
        			String[] selectionArgs = { "Failed", "Sent" };
        			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
        		} else {
        			String selection = "status = ? OR status = ?";
        			String[] selectionArgs = { "Pending", "Pause" };
        			c = myDB.queryScheduler(selection, selectionArgs, null, "time");
        		}
        		
        		// The do-while needs at least one row, so an empty result skips it.
        		if( c.getCount() > 0 ){
        			c.moveToFirst();
        			do{
        				myDB.deleteScheduler(c.getString(c.getColumnIndex("_id")));
        			}while( c.moveToNext());
        		}
        		if( c!=null ) c.close();
				// Reset id sequence.
				c = myDB.queryScheduler(null, null, null, null);
				if( c.getCount() <= 0 ) myDB.deleteSchedulerSequence();
				if( c!=null ) c.close();
				// End.

        		refreshListView();

        		// Pending and Pause rows belong to the schedule tab, so only deletions there
        		// re-arm the alarm.
        		if( tabName.equals( ScheduleFragment.TAB_NAME_SCHEDULE ) ){
        			ScheduleSmsService.setScheduleAlarm(ct);			
        		}
			}
		});
		
		alb.create().show();
	}
	
	@Override
	public void onPause(){
		// Exceptions on close are ignored so that the database close and super.onPause still run.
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
	
	@Override
	public void onResume(){
		// The list is requeried on every resume, which also picks up edits made in SchedulerAdd.
		refreshListView();
		super.onResume();	
	}
	
	/**
	 * Re-queries the schedule records for the current tab and rebinds the list.
	 */
	private void refreshListView(){
		if( myDB == null ) myDB = new MyDatabase(ct); 
    	if( csListView != null ) csListView.close();
    	
    	// The schedule list sorts by ascending time so the next send comes first, while history
    	// sorts newest first. The empty-list hint is toggled only here and stays invisible on the
    	// history tab.
    	if( ScheduleFragment.TAB_NAME_SCHEDULE.equals(tabName) ){
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = { "Pending", "Pause" };
			csListView = myDB.queryScheduler(selection, selectionArgs, null, "time");
    		if( csListView != null && csListView.getCount() > 0 ){
    			tvInfo.setVisibility(View.INVISIBLE);
    		}else{
    			tvInfo.setVisibility(View.VISIBLE);
    		}
    	} else if( ScheduleFragment.TAB_NAME_HISTORY.equals(tabName) ){
			String selection = "status = ? OR status = ?";
			String[] selectionArgs = { "Failed", "Sent" };
			csListView = myDB.queryScheduler(selection, selectionArgs, null, "time DESC");
    	}
    		
    	// bindView sets every view itself and does not call super, so this from/to pairing does
    	// not fill the texts.
    	String[] from = new String[]{"status", "time_disp","send_to_disp","msg", "recurrence"};
    	
    	ScheduleCursorAdapter adp = new ScheduleCursorAdapter(ct, R.layout.schedule_fragment_row, csListView, from, 
    			new int[]{ R.id.tvStatus, R.id.textView1, R.id.textView2, R.id.textView3, R.id.tvRecurrent });
    	lvSchedule.setAdapter(adp);
    	// Because a new adapter is attached on each refresh, the layout animation plays again each
    	// time.
    	lvSchedule.setLayoutAnimation(listLayoutAniController);
	}


	@Override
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
		// Integer division truncates each unit, and the tests are strict. For example, 1.5 days
		// gives "1" plus the singular day text, and exactly one day falls through to "24" hours.
		// Past times and anything under a minute give "0" minutes.
		long diff = lTime - curTime;
		// At 86,400,000 the product still fits in an int.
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
	 
    /**
     * As an inner class it reads the fragment's bDeleteMode, selection, ct and getString.
     */
    public class ScheduleCursorAdapter extends SimpleCursorAdapter {
    	
    	private int col_idx_status;
    	private int col_idx_failed_count;
    	private int col_idx_time;
    	private int col_idx_msg;
    	private int col_idx_recurrence;
    	private int col_idx_recur_time;
    	private int col_idx_send_disp;
    	
    	/**
    	 * Indexed by the row's recurrence value in bindView.
    	 */
    	private final String[] strRecurrenceArray = getResources().getStringArray(R.array.msg_recurrence_array);
    	
    	public ScheduleCursorAdapter(Context context, int layout, Cursor c,
    			String[] from, int[] to) {
    		super(context, layout, c, from, to);
    		
    		// Indices are resolved once, and this is valid because refreshListView builds a new
    		// adapter for each new cursor.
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
    		CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox1);
    		
    		// Rows are recycled, so the check box is set again on every bind for both modes.
    		if( bDeleteMode ){
    			checkbox.setVisibility(View.VISIBLE);
    			checkbox.setOnClickListener(checkboxOnClickListener);
    			// The record id is stored on the box for checkboxOnClickListener, and the box's
    			// state comes from selection, defaulting to false.
    			checkbox.setTag(cursor.getInt(0));
    			checkbox.setChecked(selection.get(cursor.getInt(0), false));
    		}else{
    			checkbox.setVisibility(View.GONE);
    		}
    		
    		
    		String status = cursor.getString(col_idx_status);
    		// Pending / Sent / Failed / Pause
			
    		if( status.equals("Failed") ){
    			tvStatus.setTextColor(Color.RED);
    			// The failure count is prefixed only when it is positive. For example, a count of
    			// 2 shows "2" followed by the failed text.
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
        			tvStatus.setText( getTimeLeft( ct, cursor.getLong(col_idx_time) ));
        		}
		    }

    		Calendar cal = Calendar.getInstance();
    		cal.setTimeInMillis(cursor.getLong(col_idx_time));
    		
    		// A fixed date pattern is followed by the time in the device's 12- or 24-hour format.
    		String sDate = DateFormat.format("E, MMMM dd, yyyy ", cal.getTime()).toString();
    		sDate = sDate + DateFormat.getTimeFormat(ct).format(cal.getTime());
    		tvDateTime.setText(sDate);
    		tvTo.setText( cursor.getString(col_idx_send_disp));
    		tvMsg.setText(cursor.getString(col_idx_msg));
    		int iRecur_times = cursor.getInt(col_idx_recur_time);
    		int iRecurrence = cursor.getInt(col_idx_recurrence);
    		String sRecur_times = "";
    		// With no recurrence, no suffix is added. Otherwise, re_times 0 means non-stop, 1 uses
    		// the singular text and 3 gives ", 3" plus the plural text.
    		if( iRecurrence > 0 ){
    			if( iRecur_times == 0 ) sRecur_times = ", " + getString(R.string.TEXT_NON_STOP);
    			else {
    				if( iRecur_times > 1 ) sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIMES_LEFT);
    				else sRecur_times = ", " + iRecur_times + " " + getString(R.string.TEXT_TIME_LEFT);
    			}
    		}
    		// The recurrence value is an array index, so it must lie within msg_recurrence_array's
    		// length.
    		tvRecurrence.setText(strRecurrenceArray[cursor.getInt(col_idx_recurrence)] + sRecur_times);
    	}
    }
    
    /**
     * Send now: a copy of the selected row is inserted as Pending for the current time and the
     * service is started to pick it up.
     */
    @Override
    public void onActionButtonSendClick(View v)
    {
		// Set to Cursor
		csListView.moveToPosition(iPosition);
    	// The copy is stamped with the current time in both millis and display text. Columns 3, 4
    	// and 5 of the selected row are passed by position, so they depend on queryScheduler's
    	// column order.
    	Calendar calCurrent = Calendar.getInstance();
		String strDateTime = DateFormat.getMediumDateFormat(ct).format(calCurrent.getTime());
		strDateTime += " " + DateFormat.getTimeFormat(ct).format(calCurrent.getTime());
		
		// Insert new record
		myDB.insertScheduler(0, calCurrent.getTimeInMillis(), strDateTime, csListView.getString(3), csListView.getString(4), csListView.getString(5), "Pending", 0, 0,0);
		
		// Let the service pick up the new record.
		Intent i = new Intent(ct, ScheduleSmsService.class);
		// The service reads these extras to act on the newly inserted Pending row.
		i.putExtra("AlarmUp", true);
		i.putExtra("Action", "update" );
		ct.startService(i);
		
		// The selection is dropped before the refresh closes the cursor that iPosition pointed
		// into.
		exitMoreMode();
		refreshListView();
    }
    
    @Override
    public void onActionButtonEditClick(View v)
    {
		// Set to Cursor
		csListView.moveToPosition(iPosition);
		
		Intent intent = new Intent(ct, SchedulerAdd.class);
		// The record id is passed as a string, and there is no refresh here because onResume
		// requeries when SchedulerAdd returns.
		intent.putExtra("_id", csListView.getString(0) );
		intent.putExtra("Mode", "Edit" );
		
		startActivity(intent);
		exitMoreMode();
    }
    
    @Override
    public void onActionButtonCopyClick(View v)
    {
		// Set to Cursor
		csListView.moveToPosition(iPosition);
		
		// Same id as edit, but Mode is set to "Copy".
		Intent intent = new Intent(ct, SchedulerAdd.class);
		intent.putExtra("_id", csListView.getString(0) );
		intent.putExtra("Mode", "Copy" );
		
		startActivity(intent);
		exitMoreMode();
    }
    
    @Override
    public void onActionButtonPauseClick(View v)
    {
		// Set to Cursor
		csListView.moveToPosition(iPosition);
		
		if( myDB == null ) myDB = new MyDatabase(ct); 
		// Pending and Pause swap. Any other status, such as a history row, is left unchanged, but
		// the alarm is still reset.
		String sStatus = csListView.getString( csListView.getColumnIndex("status") );
		if (sStatus.equals("Pending")) {
			myDB.updateScheduleStatus( csListView.getLong(0), "Pause", 0);
		}else if(sStatus.equals("Pause")){
			myDB.updateScheduleStatus( csListView.getLong(0), "Pending", 0);
		}
		
		// Re-arms the service's alarm after the status change.
		ScheduleSmsService.setScheduleAlarm( ct );			
		
		exitMoreMode();
		refreshListView();
    }
    
    /**
     * Overflow (schedule screen only) opens the schedule options.
     */
    @Override
    public void onOverFlowButtonClick(View v) {
        Intent intent = new Intent(ct,ScheduleOptions.class);
        startActivity(intent);
    }

    /**
     * Click: outside delete mode the row is selected and the action bar is shown.
     */
    private AdapterView.OnItemClickListener lvScheduleOnItemClickListener = new AdapterView.OnItemClickListener()
	{
    	public void onItemClick(AdapterView<?> parent, View view, 
    			int position, long id)
		{
    		// In delete mode the check boxes handle selection, so row clicks do nothing.
    		if( bDeleteMode ) return;
    		// Stores the clicked position so the action buttons know which row to act on.
    		iPosition = position;
    		lvSchedule.setItemChecked(position, true);
    		((ItemListActivity) mActivity).showMoreActionBar();
    	}
    };
    
    /**
     * Undoes a row click by clearing the position and highlight and restoring the main title bar.
     */
    private void exitMoreMode() {
    	iPosition = -1;
    	lvSchedule.clearChoices();
    	((ItemListActivity) mActivity).showMainTitleBar();
    }
    
    /**
     * Title bar add button (schedule screen only).
     */
	@Override
	public void onTitleButtonAddClick(View view)
	{
		Intent i = new Intent(view.getContext(),SchedulerAdd.class);
		startActivity(i);
	}

	private View.OnClickListener checkboxOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the record id set in bindView.
			int key = (Integer) v.getTag();
			if (((CheckBox) v).isChecked()) {
				selection.put(key, true);
			} else {
				// Unchecked ids are removed rather than stored as false, so selection.size()
				// counts only checked rows.
				selection.delete(key);
			}
			// A manual toggle cancels select-all, so delete removes the checked ids instead of
			// asking to delete everything.
			bAllSelected = false;
			updateSelectionCount();
		}
	};

	private void updateSelectionCount() {
		String tmp = getString(R.string.TEXT_Delete);
		// For example, three checked rows show as "Delete 3".
		if (selection.size() > 0) {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp + " " + selection.size());
		} else {
			((ItemListActivity) mActivity).btActionButton2.setText(tmp);
		}
	}

	private void exitDeleteMode() {
		bDeleteMode = false;
		bAllSelected = false;
		selection.clear();
	}

	@Override
	public void onTitleButtonDeleteClick(View v) {
		// The refresh rebinds the rows so their check boxes appear.
		bDeleteMode = true;
		((ItemListActivity) mActivity).showDeleteActionBar();
		updateSelectionCount();
		refreshListView();
	}

	@Override
	public void onActionButtonSelectClick(View v) {
		bAllSelected = true;
		// The list cursor holds exactly the rows of this screen.
		if (csListView.moveToFirst()) {
			do {
				// Every listed id is added, and the refresh then rebinds each box as checked.
				selection.put(csListView.getInt(0), true);
			} while (csListView.moveToNext());
		}
		updateSelectionCount();
		refreshListView();
	}

	/**
	 * Select-all asks for the delete-all confirmation; otherwise the checked rows are deleted.
	 */
	@Override
	public void onActionButtonDeleteClick(View v) {
		// With select-all, only the dialog is shown here. Delete mode is left and the list
		// refreshed right away, while the actual deletion and a second refresh run later when Yes
		// is pressed.
		if (bAllSelected) {
			deleteConfirmation(mActivity);
		} else {
			if( myDB == null ) myDB = new MyDatabase(ct); 
			// keyAt walks the checked record ids.
			for (int i = 0; i < selection.size(); i++) {
				myDB.deleteScheduler(Integer.toString(selection.keyAt(i)));
			}
			if( tabName.equals( ScheduleFragment.TAB_NAME_SCHEDULE ) ){
				ScheduleSmsService.setScheduleAlarm( ct );			
			}
		}
		// Leave delete mode before the refresh so rows rebind without check boxes.
		exitDeleteMode();
		((ItemListActivity) mActivity).showMainTitleBar();
		refreshListView();
	}

	/**
	 * Back leaves delete mode or the row's action bar; true tells the activity it was consumed.
	 */
	@Override
	public boolean onBackKeyPressed() {
		// Returning false leaves the back key to the activity's normal handling.
		boolean bRet = false;
		if (bDeleteMode) {
			exitDeleteMode();
			refreshListView();
			((ItemListActivity) mActivity).showMainTitleBar();
			bRet = true;
		} else if (iPosition >= 0) {
			exitMoreMode();
			bRet = true;
		}
		return bRet;
	}
    
}
