/*
 * Copies the app's database tables between its own database and a file, in either direction.
 * onStartCommand reads the action, file path and section bit mask from the Intent, opens both
 * databases, attaches the target to the source and sets the public static iState to 10. run,
 * posted on the Handler, does one copy step per call through backupRestoreDatabase. It reposts
 * itself every 100 ms until iState reaches 50, then closes both databases and stops the service.
 * Callers poll iState to learn when the work is done.
 */
package com.valdafen.autoresponder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

public class BackupService extends Service implements Runnable
{
	private Handler h = new Handler();
	public static final String ACTION = "action";
	public static final String FILE_NAME = "filename";
	public static final String BACKUP_ACTION = "bk_action";
	public static final String BACKUP = "backup";
	public static final String RESTORE = "restore";
	/**
	 * Section bits combined with OR into the bk_action extra; BACKUP_ALL equals 1 | 2 | 4 | 8.
	 */
	public static final int BACKUP_AUTOREPLY = 1;
	public static final int BACKUP_SCHEDULE = 2;
	public static final int BACKUP_INSTANT = 4;
	public static final int BACKUP_TEMPLATE = 8;
	public static final int BACKUP_ALL = 15;
	private MyDatabase originDB=null,targetDB=null;
	/**
	 * Step reached: 10–14 auto-reply tables, 20 schedules, 30–31 instant tables, 40 templates, 50
	 * done; static and public so a starter can poll it.
	 */
	public static int iState = 0;
	private boolean bRestore = false;
	private String sAction=null;
	private String sFileName="";
	private int iBackupAction = 0;
	
	public BackupService()
	{		
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags, int startId)
	{
		// With extras the job is set up and START_STICKY returned; a null Intent or one without
		// extras stops the service and returns START_NOT_STICKY.
		int startMode = START_STICKY;
		Bundle extras = null;
		if(intent != null)
			extras = intent.getExtras();
		if(extras != null)
		{
			 sAction = extras.getString(ACTION);
			 iBackupAction = extras.getInt(BACKUP_ACTION);
			 sFileName = extras.getString(FILE_NAME);
			 if(sAction!=null)
			 {
				 if(sAction.equals(BACKUP))
				      backup();
				 else if(sAction.equals(RESTORE))
					  restore();
			 }
		}
		else
		{
		      stopSelf();
		      startMode = START_NOT_STICKY;
		}
		return startMode;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void backup()
	{
		bRestore = false;
		startBackupRestoreDatabase(sFileName);
	}
	
	private void restore()
	{
		bRestore = true;
		startBackupRestoreDatabase(sFileName);
	}
		
	private void startBackupRestoreDatabase(String sDBpath)
	{
			
		// Closes any databases left from an earlier command before opening new ones.
		closeDatabase();
		
		// On restore the file is the source and is repaired first, with the app's default database
		// as target; on backup the roles swap.
		if(bRestore)
		{
			originDB = new MyDatabase(this,sDBpath);
			originDB.RepairDatabase();
			targetDB = new MyDatabase(this);				
		}
		else
		{
			originDB = new MyDatabase(this);
			targetDB = new MyDatabase(this,sDBpath);				
		}				
		
		// Every table copy goes through this attachment via copyToAttachTable, so it must come
		// before the first step.
		originDB.AttachDatabase(targetDB.getDBpath());	
		
		iState = 10;
		h.postDelayed(this, 500);
	}
	
	@Override
	public void onDestroy()
	{
		if(h!=null)
			h.removeCallbacks(this);
		closeDatabase();
		super.onDestroy();		
	}
	
	private void closeDatabase()
	{
		if(targetDB!=null)
			targetDB.close();
		targetDB=null;
		if(originDB!=null)
			originDB.close();
		originDB=null;
	}
	
	// Runs one copy step per call; state 50 means everything is done
	private boolean backupRestoreDatabase(Context ct)
	{
		boolean running = true;
        
		switch(iState)
		{
			case 10:
				// A section is skipped when its bit is clear, but only on backup; a restore runs
				// every step. With mask 9 a backup visits 10, 11, 12, 13, 14, 20, 30, 40, 50, each
				// skip still using one tick.
				if(((iBackupAction & BACKUP_AUTOREPLY)!=BACKUP_AUTOREPLY) && !bRestore)
					iState = 20;
				else
				{
					backupAutoReplyProfile();
			        iState = 11;
				}
				break;
			case 11:
				backupAutoReplyPref();
		        iState = 12;
				break;	
			case 12:
		        backupWhiteBlacklist("mylist"); 
				iState = 13;
				break;
			case 13:
		        backupWhiteBlacklist("blacklist"); 
				iState = 14;
				break;  				
			case 14:
				backupHistory(); 
				iState = 20;
				break;
			case 20:
				if(((iBackupAction & BACKUP_SCHEDULE)!=BACKUP_SCHEDULE) && !bRestore)
					iState = 30;
				else
				{
					backupSchedule();
					iState = 30;
				}
				break;
			case 30:
				if(((iBackupAction & BACKUP_INSTANT)!=BACKUP_INSTANT) && !bRestore)
					iState = 40;
				else
				{
					backupInstantContacts(); 
				    iState = 31;
				}
				break;
			case 31:
				backupInstantMessages();
				iState = 40;
				break;								
			case 40:				
				if(((iBackupAction & BACKUP_TEMPLATE)!=BACKUP_TEMPLATE) && !bRestore)
					iState = 50;
				else
				{
					backupTemplate(); 
					iState = 50;
				}
				break;
			case 50:
				running = false;
				break;
			default:
				break;
		}
    	
        return running;
	}
	
	private void backupTable(String sTable)
	{
		originDB.copyToAttachTable(sTable);
	}
	
	private void backupAutoReplyProfile()
	{
		// On restore the target's rows are cleared only when the file's table has rows, so an
		// empty table in the file leaves existing data in place; the other section helpers follow
		// the same rule.
		if(bRestore)
		{
			if(originDB.getRowCount("profile")>0)
				targetDB.deleteAllProfile();
		}
		backupTable("profile");		
	}
	
	private void backupAutoReplyPref()
	{
		if(bRestore)
		{
			if(originDB.getRowCount("pref")>0)
				targetDB.deleteAllPrefProfile();				
		}
		backupTable("pref");		
	}
	
	private void backupWhiteBlacklist(String table_name)
	{
		if(bRestore)
		{
			// Points the shared static list table name at this table before counting and clearing.
			MyDatabase.MYLIST_TABLE_NAME = table_name;
			if(originDB.getRowCount(MyDatabase.MYLIST_TABLE_NAME)>0)
				targetDB.deleteAllMyList();
		}
		backupTable(table_name);
	}

	private void backupHistory()
	{
		MyDatabase.HISTORY_TABLE_NAME = "history"; 
		if(bRestore)
		{			
			if(originDB.getRowCount("history")>0)
				targetDB.deleteAllHistory();
		}
		backupTable("history");
	}
	
	private void backupSchedule()
	{
		if(bRestore)
		{
			if(originDB.getRowCount("scheduler")>0)
				targetDB.deleteAllScheduler();
			if(originDB.getRowCount("birthday")>0)
				targetDB.deleteAllBirthday();		
		}
		backupTable("scheduler");
		backupTable("birthday");
		
		// Runs AutoSmsInit.initForFirstTime with this service as context once the restored
		// schedule and birthday tables are in place.
		if(bRestore)
		{
			AutoSmsInit autosmsInit = new AutoSmsInit(this, null);
			autosmsInit.initForFirstTime();
		}		
	}
	
	
	private void backupInstantContacts()
	{
		if(bRestore)
		{
			if(originDB.getRowCount("instant_msg")>0)
				targetDB.deleteAllInstantContact();
		}
		backupTable("instant_msg");
	}

	private void backupInstantMessages()
	{	
		// Has no clearing step, unlike the other tables.
		backupTable("instant_message");
	}
	
	private void backupTemplate()
	{		
		if(bRestore)
		{
			if(originDB.getRowCount("msg_template")>0)
				targetDB.deleteAllMessageTemplate();		
			if(originDB.getRowCount("groupContact")>0)
				targetDB.deleteAllGroup();
		}
		backupTable("msg_template");
		
		backupTable("groupContact");
		
		backupTable("group_detail");
		
	}
	
	@Override
	public void run()
	{		
		backupRestoreDatabase(this);        
		// At 50 the work is finished: the databases close and the service stops, while iState
		// stays 50 for the caller's poll.
		if(BackupService.iState==50)
		{
			closeDatabase();				
			stopSelf();
		}
		else
		{			
			h.postDelayed(this, 100);
		}
	}
}
