/*
 * Lets the user write the app's database, or chosen parts of it, to files with a bk_ prefix in an
 * autosms folder on external storage. The user can also restore one of those files, delete several
 * at once, or pull data in from another installed package. Every copy is handed to BackupService
 * through Intent extras. The fragment first zeroes the service's static iState, then polls it with
 * the Runnable r on its Handler, 2 s after the start and every 100 ms after that, until it reads
 * 50. At that point the progress dialog closes and the file spinner reloads; if the fragment was
 * opened with an "action" argument, the host activity finishes with that action as its result. The
 * import flow launches another package's BackupActivity for a result, and on RESULT_OK carrying
 * "backup" it restores from the fixed auto-backup file that startAutoBackup writes.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class BackupFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Set from getActivity() in onCreateView, like mActivity; used for dialogs, toasts,
	 * preferences and starting the service.
	 */
	private Context ct;
	private Button btBackup,btRestore,btImportDb;
	/**
	 * Only files starting with this prefix are listed in the spinner or offered for deletion, so
	 * the auto-backup file below never shows there.
	 */
	private final String filenamePrefix = "bk_";
	/**
	 * Fixed name used by both the automatic backup and the automatic restore, so an automatic
	 * restore reads the file the last automatic backup wrote in the same folder.
	 */
	private final String autoBkFileName = "system_auto_internal_backup.db";
	/**
	 * Names of the bk_ files, newest first; rebuilt by getFileList and shared by the spinner and
	 * the delete dialog, whose checkbox positions map onto it.
	 */
	private ArrayList<String> file_array_list = null;
	/**
	 * Runs the poller r on the main thread; onDestroy removes it.
	 */
	private Handler h = new Handler();
	private CheckBox cbAutoReply,cbSchedule,cbInstant,cbTemplate;
	private ProgressDialog pd;
	private boolean bRestore = false;
	private Activity mActivity;
	/**
	 * Set from the "action" argument; when non-null, the poller finishes the activity with this
	 * value once the service reports completion.
	 */
	private String sAction=null;
	private Spinner spnBackupFile,spnBackupFreq;
	private Button btBkTime,btDeleteBkFiles;
	/**
	 * Working copy of the auto-backup time; the time picker edits its hour and minute, and the OK
	 * button stores its millis.
	 */
	private Calendar calBackupTime = Calendar.getInstance();
	private SharedPreferences sp; 
	public BackupFragment()
	{
		
	}
	
    /** Builds the backup view and starts an automatic backup or restore if requested. */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
    {
        ct = getActivity();
        mActivity = getActivity();
        sp = PreferenceManager.getDefaultSharedPreferences(ct);   
        // Apply the custom theme
        Util.onActivityCreateSetTheme(getActivity());
    	Util.setLocale(ct);	
    	View v = inflater.inflate(R.layout.backup_frag_layout, null);
        // One dialog is reused for backup and restore; only its message changes, and the poller
        // dismisses it.
        pd = new ProgressDialog(mActivity);
        
        btDeleteBkFiles = (Button)v.findViewById(R.id.btDeleteBkFiles);
        btDeleteBkFiles.setOnClickListener(this);
        btBackup = (Button)v.findViewById(R.id.btBackup);
        btBackup.setOnClickListener(this);
        btRestore = (Button)v.findViewById(R.id.btRestore);
        btRestore.setOnClickListener(this);
        btImportDb = (Button)v.findViewById(R.id.btImportDB);
        btImportDb.setOnClickListener(this);
        cbAutoReply = (CheckBox)v.findViewById(R.id.cbAutoReply);
        cbSchedule = (CheckBox)v.findViewById(R.id.cbSchedule);
        cbInstant = (CheckBox)v.findViewById(R.id.cbInstant);
        cbTemplate = (CheckBox)v.findViewById(R.id.cbTemplate);
        spnBackupFile= (Spinner)v.findViewById(R.id.spnBackFile); 
        spnBackupFile.setPrompt(getString(R.string.TEXT_Select_Backup_File));
        // Fills the spinner from disk at once, which also creates the backup folder through
        // getFilePath.
        refreshSpinner();
        
        Bundle extras = getArguments();
		
		 if(extras != null)
		 {
			 sAction = extras.getString("action");
		        // "backup" or "restore" runs on the fixed auto-backup file without user input; any
		        // other value starts nothing.
		        if(sAction!=null)
				{		
					if(sAction.equals("backup"))
						startAutoBackup();
					else if(sAction.equals("restore"))
						startAutoRestore();
				}
		 }
		 Util.AutoLog("AutoSmsLite- BackupFragment-OnCreateView");
		return v;
    }

	/**
	 * Resets the service's shared static state to 0 before starting it, so a 50 left from an
	 * earlier run cannot end the new poll early. iBkAct is the section bit mask and fName the full
	 * file path.
	 */
	private void startBackupService(String sAct,int iBkAct,String fName)
	{		
		BackupService.iState = 0;
		
		Intent i = new Intent(ct,BackupService.class);
		i.putExtra("action", sAct);	
		i.putExtra("bk_action", iBkAct);
		i.putExtra("filename", fName);
		ct.startService(i);
		
		h.postDelayed(r, 2000);
	}
	
	private void startAutoBackup()
	{
		try
		{	
			String sPath = getFilePath();
			// A null path means the folder could not be prepared, so nothing starts and no dialog
			// appears.
			if(sPath==null)
				return;
			
			String backupFileName = sPath+autoBkFileName;
			File f = new File(backupFileName);
			// Removes the previous automatic backup so the service writes a fresh file at this
			// path.
			if(f.exists())
		    	f.delete();							

			// BACKUP_ALL is 15, the OR of all four section bits, so every section is copied.
			startBackupService("backup", BackupService.BACKUP_ALL, backupFileName);
		}
		catch(Exception e)
		{
			Toast.makeText(ct, R.string.TEXT_Error_in_creating_backup_file, Toast.LENGTH_SHORT).show();
			return;
		}	
		// Reached only when starting the service threw no exception; the catch returns before the
		// dialog.
		pd.setMessage(getString(R.string.TEXT_Creating_backup));
		pd.show();
		Util.AutoLog("AutoSmsLite- BackupFrag-startAutoBackup");
	}
	
	private void startAutoRestore()
	{
		try
		{												
			String sPath = getFilePath();
			if(sPath==null)
				return;			
			String sFilePath = sPath+autoBkFileName;
						
			// The mask is 0 here; on restore the service runs every section whatever the mask.
			startBackupService("restore", 0, sFilePath);						
		}
		catch(Exception e)
		{
			Toast.makeText(ct, R.string.TEXT_Error_in_opening_backup_file, Toast.LENGTH_SHORT).show();
			return;
		}
		
		pd.setMessage(getString(R.string.TEXT_Restoring_backup));							
		pd.show();		
	}

	private void refreshSpinner()
	{
		// getFileList replaces file_array_list, so a new adapter is built each time instead of
		// updating the old one.
		getFileList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ct, android.R.layout.simple_spinner_item,file_array_list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnBackupFile.setAdapter(adapter);
	}
        
    @Override public void onClick(View v)
	{
    	// Views are matched by reference to the stored buttons; a click from any view not matched
    	// here is ignored.
    	if(v==btBackup)
			showChooseBackupFileNameDialog(ct);
		else if(v==btRestore)
			showRestoreConfirmDialog();
		else if(v==btImportDb)
			showImportConfirmDialog();
		else if(v==btDeleteBkFiles)
			showDeleteBkFileDialog();
		else if(v==btBkTime)
			btTimeOnClick(v);
		
    } 

    @Override 
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
    	Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-"+requestCode);
    	// Both request codes 99 and 1 are accepted; the import flow in this class uses 1.
    	if(requestCode == 99 || requestCode == 1)
		{
    		Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-result-"+resultCode);
    		{
    			if (resultCode == Activity.RESULT_OK && data != null)
	    		{	    		
	    			// This local sAction shadows the field, so the field that decides whether the
	    			// poller finishes the activity is left unchanged; only "backup" leads to a
	    			// restore.
	    			String sAction = data.getExtras().getString("action");	    		
	    			if(sAction!=null && sAction.equals("backup"))
	    			{
	    				startAutoRestore();
		    			Util.AutoLog("AutoSMSFull-BackupFrag-OnActResult-startAutoRestore");
	    			}		    		
	    		}
    		}
    	}    	
    	
    }
    
    /**
     * Keeps the frequency spinner and time button enabled only while auto-backup is on, and stores
     * the checked state synchronously under PKEY_AUTO_BACKUP.
     */
    CompoundButton.OnCheckedChangeListener cbAutoBackupOnCheckedChange = new CompoundButton.OnCheckedChangeListener() 
	{
	      @Override
	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	      {
	          if(isChecked)
	          {
	        	  spnBackupFreq.setEnabled(true);
	        	  btBkTime.setEnabled(true);
	        	  sp.edit().putBoolean(getString(R.string.PKEY_AUTO_BACKUP), true).commit();
	          }
	          else
	          {
	        	  spnBackupFreq.setEnabled(false);
	        	  btBkTime.setEnabled(false);
	        	  sp.edit().putBoolean(getString(R.string.PKEY_AUTO_BACKUP), false).commit();
	          }
	      }
	};

    private void btTimeOnClick(View v)
    {
		View view = View.inflate(v.getContext(), R.layout.time_picker_layout, null);
		TimePicker tpTime = (TimePicker)view.findViewById(R.id.timePicker1);
		// Starts from the stored time, falling back to the current calBackupTime, so the picker
		// opens on the last saved hour and minute.
		long lTime = sp.getLong(getString(R.string.PKEY_AUTO_BACKUP_TIME),calBackupTime.getTimeInMillis());
		calBackupTime.setTimeInMillis(lTime);
		tpTime.setCurrentHour(calBackupTime.get(Calendar.HOUR_OF_DAY));
		tpTime.setCurrentMinute(calBackupTime.get(Calendar.MINUTE));
		tpTime.setIs24HourView(DateFormat.is24HourFormat(ct));
		// Each change goes into calBackupTime at once, but the preference is written only on OK;
		// dismissing the dialog otherwise keeps the edit in memory only.
		tpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{					
			@Override
			public void onTimeChanged(TimePicker tp,int hourOfDay, int minute)
			{
				calBackupTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calBackupTime.set(Calendar.MINUTE, minute);
			}
		});
		
		AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
		b.setView(view);
		b.setTitle(getString(R.string.TEXT_SELECT_TIME));
		b.setPositiveButton(getString(R.string.TEXT_OK),new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dlg, int arg1)
			{
	        	// Stores the full millis of calBackupTime, date part included; the button shows
	        	// only the time, in the device's 12- or 24-hour format.
	        	sp.edit().putLong(getString(R.string.PKEY_AUTO_BACKUP_TIME), calBackupTime.getTimeInMillis()).commit();
	        	btBkTime.setText(DateFormat.getTimeFormat(ct).format(calBackupTime.getTime()));
			}
				    
		});

		b.create().show();
    }
    
    private void showDeleteBkFileDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_Delete_Backup_File);
		// The list is reread here and bSelected sized to match, so checkbox i names entry i; all
		// start unchecked.
		getFileList();
		bSelected = new boolean[file_array_list.size()];
		CharSequence [] fileArray = new CharSequence[file_array_list.size()];
		file_array_list.toArray(fileArray);
		b.setMultiChoiceItems(fileArray,bSelected,new DialogInterface.OnMultiChoiceClickListener()
		{				
			@Override
			public void onClick(DialogInterface dialog, int pos,boolean bChecked)
			{
				bSelected[pos] = bChecked;
			}
		});	
		
		b.setPositiveButton(R.string.TEXT_Delete, new DialogInterface.OnClickListener() 
		{				
			public void onClick(DialogInterface dialog, int which)
			{
				String dir = getFilePath();
				int iCnt=0;
				for(int i=0; i < bSelected.length; i++)
				{
					if(bSelected[i])
			        {
						File f = new File(dir,file_array_list.get(i));
						// Counts only files actually removed, so the toast can report fewer than
						// were checked.
						if(f.delete())
							iCnt++;
			        }
				}
				Toast.makeText(ct, iCnt +" "+ getString(R.string.TEXT_files_deleted), Toast.LENGTH_SHORT).show();
				// Reloads the spinner so deleted names disappear from it.
				refreshSpinner();
			}
		});
	    
	    b.setNegativeButton(R.string.TEXT_CANCEL, null);
	    b.show();
	}

    private void showImportConfirmDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_WARNING);
		b.setMessage(R.string.TEXT_Import_data_waring);
		b.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() 
		{				
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// Prefer the main package's backup screen, fall back to the JP package if only that is installed
					ComponentName componentToLaunch = new ComponentName("com.valdafen.autoresponder","com.valdafen.autoresponder.BackupActivity");
					if(!AutoSmsInit.findInstalledPackage(ct,"com.valdafen.autoresponder") && AutoSmsInit.findInstalledPackage(ct,"com.valdafen.autosmsjp"))
						componentToLaunch = new ComponentName("com.valdafen.autosmsjp","com.valdafen.autosmsjp.BackupActivity");
					Intent intent = new Intent();
					// ACTION_PICK with an explicit component and action "backup" asks the other
					// package's backup screen to run; request code 1 routes its result back to
					// onActivityResult.
					intent.setAction(Intent.ACTION_PICK);
					intent.setComponent(componentToLaunch);
					intent.putExtra("action", "backup");
					startActivityForResult(intent, 1);
					Util.AutoLog("AutoSMSFull-ImportDB-click-1");
					
				}
				catch(ActivityNotFoundException ex)
				{
					// Thrown when the chosen component is not present on the device.
					Toast.makeText(ct, R.string.TEXT_Free_Version_Not_Found, Toast.LENGTH_LONG).show();
				}
				catch(Exception ex)
				{
					Toast.makeText(ct, R.string.TEXT_Error_in_opening_backup_file, Toast.LENGTH_LONG).show();
				}
			}
			
		});
	    
	    b.setNegativeButton(R.string.TEXT_CANCEL, null);
	    b.show();
	}

    private void showRestoreConfirmDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_WARNING);
		b.setMessage(R.string.TEXT_Import_data_waring);
		b.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() 
		{				
			public void onClick(DialogInterface dialog, int which)
			{
				
				try
				{												
					// The entry is a bare file name joined onto the folder path; with nothing
					// selected, getSelectedItem returns null and the resulting exception lands in
					// the catch below, showing the error toast.
					String selectedFile =spnBackupFile.getSelectedItem().toString();
					if(selectedFile==null)
						return;			
					String sPath = getFilePath();
					if(sPath==null)
						return;			
					String sFilePath = sPath+selectedFile;
								
					startBackupService("restore", 0, sFilePath);						
				}
				catch(Exception e)
				{
					Toast.makeText(ct, R.string.TEXT_Error_in_opening_backup_file, Toast.LENGTH_SHORT).show();
					return;
				}
				pd.setMessage(getString(R.string.TEXT_Restoring_backup));							
				pd.show();	
			}
			
		});
	    
	    b.setNegativeButton(R.string.TEXT_CANCEL, null);
	    b.show();
	}

    /**
     * Checked state per entry in the delete dialog, index-aligned with file_array_list as it was
     * when that dialog was built.
     */
    boolean[] bSelected;
    private void showChooseBackupFileNameDialog(Context context)
    {
    	String sPath = getFilePath();
    	if(sPath==null)
			return;
    	
		Calendar cal = Calendar.getInstance();
		// Default name is the current date, an AM/PM marker and 12-hour time, plus .db; the bk_
		// prefix is shown as the dialog message and added on OK, not typed.
		String sTime = DateFormat.format("yyyyMMdd_aahhmmss", cal).toString(); 
    	
		String backupFileName = sTime+".db";
		File f = new File(sPath+filenamePrefix+backupFileName);
		if(f.exists())
			f.delete();
    	
    	AlertDialog.Builder b = new AlertDialog.Builder(ct);
		b.setTitle(R.string.TEXT_Enter_Backup_File_Name);
		b.setMessage(sPath+filenamePrefix);
	    final EditText input = new EditText(ct);
	    input.setText(backupFileName);
	    // Carries the folder path on the EditText's tag to the OK handler.
	    input.setTag(sPath);
	    b.setView(input);
	    b.setPositiveButton(R.string.TEXT_OK, new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	            String FileName = input.getText().toString(); 
	            String Path = input.getTag().toString();
	            // A blank or whitespace-only name cancels silently; any other name is used as
	            // typed, without trimming.
	            if(FileName.trim().equals(""))
	            {
	            	return;
	            }
	        	try
				{													
	        		// Deletes any file already at the chosen path before the service writes there.
	        		File f = new File(Path+filenamePrefix+FileName);
					if(f.exists())	    	
				    	f.delete();	

					// Only the sections ticked in the four checkboxes are backed up.
					startBackupService("backup", getBackupAction(), Path+filenamePrefix+FileName);
				}
				catch(Exception e)
				{
					Toast.makeText(ct, R.string.TEXT_Error_in_creating_backup_file, Toast.LENGTH_SHORT).show();
					return;
				}
	        	pd.setMessage(getString(R.string.TEXT_Creating_backup));
				pd.show();
	        }
	    });

	    b.setNegativeButton(R.string.TEXT_CANCEL, new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int whichButton)
	        {
	            
	        }
	    });
	    b.show();
    }
    
    /**
     * ORs one bit per ticked checkbox. For example, AutoReply and Template ticked give 1 | 8 = 9.
     * With none ticked the result is 0, and a backup then copies no section.
     */
    private int getBackupAction()
	{
	   int retVal = 0;
	   
	   if(cbAutoReply.isChecked())
		   retVal |= BackupService.BACKUP_AUTOREPLY;
	   if(cbSchedule.isChecked())
		   retVal |= BackupService.BACKUP_SCHEDULE;
	   if(cbInstant.isChecked())
		   retVal |= BackupService.BACKUP_INSTANT;
	   if(cbTemplate.isChecked())
		   retVal |= BackupService.BACKUP_TEMPLATE;

	   return retVal;
	}
	
	
	
   /**
    * Returns the absolute path of the autosms folder under the external storage root, ending in a
    * slash so callers append file names directly. mkdirs signals failure by returning false, which
    * is ignored; only an exception yields null, after a toast.
    */
   private String getFilePath()
   {
	   String dir = Environment.getExternalStorageDirectory().getAbsolutePath(); 
       String filePath = dir+"/data/autosms/";
	   try
	    {
	    	File d = new File(filePath);
	    	d.mkdirs();
	    }
	    catch(Exception e)
	    {
	    	Toast.makeText(ct, R.string.TEXT_Error_in_creating_backup_file, Toast.LENGTH_SHORT).show();
	    	filePath = null;
	    }
	   
	   return filePath;
   }	
   
   
	@Override
	public void onDestroy()
	{
		// Stops the poller so it cannot touch the dialog or the activity after the fragment is
		// gone, and dismisses the dialog the poller would have dismissed.
		if(h!=null)
			h.removeCallbacks(r);
		if(pd!=null)
			pd.dismiss();
		super.onDestroy();
	}
	
	// Polls the backup service until it reports completion
	private Runnable r = new Runnable()
	{
		public void run()
		{	
			// 50 is the service's final state; anything else means it is still running, so the
			// check repeats in 100 ms.
			if(BackupService.iState==50)
			{
				pd.dismiss();
				// After a backup the spinner is reloaded to list the new file; after a restore the
				// flag is only cleared.
				if(!bRestore)
					refreshSpinner();
				else
					bRestore = false;
				
				// Set only when the fragment was opened with an action argument; the host activity
				// closes and returns that action with RESULT_OK, the same shape of result
				// onActivityResult here reads.
				if(sAction!=null)
		    	{
					Intent resultValue = new Intent();
					resultValue.putExtra("action", sAction);
	    			mActivity.setResult(Activity.RESULT_OK, resultValue);
		    		mActivity.finish();
		    		Util.AutoLog("AutoSmsLite- BackupFrag-Finish");
		    	}
			}
			else
			{
				h.postDelayed(this, 100);
			}
			Util.AutoLog("AutoSmsLite- BackupFrag-Runner");			
		}		
	};

	 private void getFileList()
	    {
			// A fresh empty list is set before anything can fail, so a missing folder gives an
			// empty spinner instead of stale names.
			file_array_list = new ArrayList<String>();
			String sPath = getFilePath();
	    	if(sPath==null)
	    		return;
	    	File d = new File(sPath);
	    	// listFiles returns null when the path is not a readable directory, and the list then
	    	// stays empty.
	    	File []fileList = d.listFiles(new FilenameFilter()
			{
                 public boolean accept(File dir, String filename)
                 { return filename.startsWith(filenamePrefix);}
			});
	    	if(fileList!=null)
			{				
				// Newest first
				Arrays.sort( fileList, new Comparator<File>()
				{
			        public int compare(File f1, File f2)
			        {
			            // Compares f2 with f1, reversing natural order so larger lastModified
			            // values come first.
			            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			        } } );
				for(int i = 0 ; i < fileList.length ; i++)
		        {	
					file_array_list.add(fileList[i].getName());
		        }
			}
	    	
	    }
}
