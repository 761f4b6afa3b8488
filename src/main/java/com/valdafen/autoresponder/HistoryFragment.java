/*
 * Shows the rows of one history table in a list: MyDatabase is queried into a cursor, and
 * HistoryCursorAdapter binds it, turning numeric detail text into a date and time. The host
 * ItemListActivity calls the listener methods. The delete title button turns on delete mode, and
 * taps or the select button fill the selection map with row ids. The action delete button then
 * removes those rows or, when everything was selected, asks to clear the whole table. Every query
 * and delete first writes this fragment's table name into MyDatabase's static table field, because
 * that field is shared. The sort title button writes the table to a text file on external storage.
 */
package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autoresponder.autoreply.AutoReplyService;
import com.valdafen.autoresponder.main.ItemListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Lists one history table (argument "type": 0 the auto reply log "history", 1 the forward log
 * "fwd_history") in ItemListActivity. The title bar's delete button enters delete mode, where rows
 * are chosen by tapping them or all at once with select; the sort slot saves the log to a text file.
 */
public class HistoryFragment extends Fragment implements ItemListActivity.OnTitleButtonDeleteClickListener,
        ItemListActivity.OnTitleButtonSortClickListener, ItemListActivity.OnActionButtonSelectClickListener,
        ItemListActivity.OnActionButtonDeleteClickListener, ItemListActivity.OnBackKeyPressedListener {
    
    private ListView lvHistory;
    
    private MyDatabase hDB = null;
    
    /**
     * Cursor behind the current adapter; refreshList closes the previous one before querying
     * again, and onDestroy closes the last one.
     */
    Cursor mCursor = null;
    /**
     * Set once in onCreateView to "fwd_history" or "history", then copied into MyDatabase before
     * each database call.
     */
    private String sHistoryTableName = null;
    private LayoutAnimationController listLayoutAniController;
    private Button btClear;
    private android.content.SharedPreferences sp;
    private Activity mActivity;
    private boolean bDeleteMode = false;
    /**
     * True only after the select button; any single tap clears it, so the delete button then
     * removes just the chosen rows instead of asking to clear all.
     */
    private boolean bAllSelected = false;
    /**
     * Keys are row _id values, each mapped to true; an unchosen row has no key, so get returns
     * false for it.
     */
    private SparseBooleanArray selection = new SparseBooleanArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        Util.onActivityCreateSetTheme(mActivity);
        Util.setLocale(mActivity.getBaseContext());

        View v = inflater.inflate(R.layout.history_layout, container, false);
 
        Bundle args = getArguments();
        // Only a type of exactly 1 picks the forward log; missing arguments or any other value
        // fall through to "history".
        if (args != null && args.getInt("type", 0) == 1) {
            sHistoryTableName = "fwd_history";
        } 
        
        if (sHistoryTableName == null) {
            sHistoryTableName = "history";
        }
        
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);        
        hDB = new MyDatabase(mActivity);
        
        listLayoutAniController = Ani.getListLayoutAniController();        
        
         lvHistory = (ListView) v.findViewById(R.id.listView1);
         
         lvHistory.setLayoutAnimation(listLayoutAniController);
         // In delete mode a tap chooses or unchooses the row.
         lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 if (bDeleteMode) {
                     // The id given here is the row's _id from the cursor, the same key used by
                     // select and by bindView; a second tap on a row removes it again.
                     if (selection.get((int) id)) selection.delete((int) id);
                     else selection.put((int) id, true);
                     // After any manual change the set may not be everything, so the delete button
                     // will remove rows one by one.
                     bAllSelected = false;
                     updateSelectionCount();
                     ((SimpleCursorAdapter) lvHistory.getAdapter()).notifyDataSetChanged();
                 }
             }
         });
         // The title bar's delete and select replace the Clear All button.
         btClear = (Button) v.findViewById(R.id.btClearAll);
         btClear.setVisibility(View.GONE);
         // The first query runs here, and onResume queries again right after.
         refreshList();
         return v;
    }

    /**
     * The table is picked through MyDatabase's static HISTORY_TABLE_NAME, which every screen and
     * AutoReplyService set, so it is set again before each query or delete.
     */
    private void refreshList() {
        MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
        // Closing the old cursor before replacing it leaves one open cursor per refresh.
        if (mCursor != null) mCursor.close();
        mCursor = hDB.queryAllHistory();

        // A new adapter is built on every refresh, so bindView runs again and the highlight
        // follows the current selection.
        lvHistory.setAdapter(new HistoryCursorAdapter(mActivity, 
                R.layout.history_item_layout, mCursor, 
                new String[] {
                    "name",
                    "detail" 
                }, new int[] {
                        R.id.text1,
                        R.id.text2
                }));
    }

    /**
     * Re-reads the table each time the fragment comes back, so rows logged meanwhile appear, then
     * replays the list animation.
     */
    public void onResume() {
        super.onResume();        
        refreshList();
        lvHistory.startLayoutAnimation();  
       
    }
 
    
    @Override
    public void onDestroy() {
        if (mCursor != null) mCursor.close();
        if (hDB != null) hDB.close();
        super.onDestroy();        
    }

    /**
     * Puts the count on the action delete button: three chosen rows give the Delete text followed
     * by 3, and with none chosen only the plain text shows.
     */
    private void updateSelectionCount() {
        String tmp = getString(R.string.TEXT_Delete);
        ((ItemListActivity) mActivity).btActionButton2.setText(selection.size() > 0 ? tmp + " " + selection.size() : tmp);
    }

    /**
     * Resets all three selection fields and redraws the list so the highlights disappear.
     */
    private void exitDeleteMode() {
        bDeleteMode = false;
        bAllSelected = false;
        selection.clear();
        ((ItemListActivity) mActivity).showMainTitleBar();
        refreshList();
    }

    @Override
    public void onTitleButtonDeleteClick(View v) {
        bDeleteMode = true;
        ((ItemListActivity) mActivity).showDeleteActionBar();
        updateSelectionCount();
        // The refresh redraws every row with the delete-mode background.
        refreshList();
    }

    @Override
    public void onActionButtonSelectClick(View v) {
        bAllSelected = true;
        // Walks the current cursor from its first row, adding every _id; an empty table adds
        // nothing but still sets the all-selected flag.
        if (mCursor.moveToFirst()) {
            do {
                selection.put(mCursor.getInt(mCursor.getColumnIndex("_id")), true);
            } while (mCursor.moveToNext());
        }
        updateSelectionCount();
        refreshList();
    }

    /**
     * With everything selected the log is cleared through the old Clear All confirmation;
     * otherwise the chosen rows are deleted.
     */
    @Override
    public void onActionButtonDeleteClick(View v) {
        // clearAll only shows the dialog and returns, so delete mode ends below before the user
        // answers; the table is emptied only if Yes is pressed later.
        if (bAllSelected) {
            clearAll(v);
        } else {
            MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
            // keyAt walks the sparse array's keys, each one a row _id.
            for (int i = 0; i < selection.size(); i++) {
                hDB.deleteHistory(selection.keyAt(i));
            }
        }
        exitDeleteMode();
    }

    @Override
    public boolean onBackKeyPressed() {
        // Back only leaves delete mode when it is on and then returns true; otherwise false is
        // returned and nothing changes.
        if (bDeleteMode) {
            exitDeleteMode();
            return true;
        }
        return false;
    }

    /**
     * Deletion waits for the Yes button of a confirmation dialog.
     */
    private void clearAll(View v) {
        AlertDialog.Builder alb;
        alb = new AlertDialog.Builder(v.getContext());
        
        alb.setTitle(R.string.TEXT_HISTORY_LOG);
        alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
        alb.setIcon(android.R.drawable.ic_dialog_alert);
        // No has no listener, so pressing it only closes the dialog.
        alb.setNegativeButton(R.string.TEXT_No, null);
        alb.setPositiveButton(R.string.TEXT_Yes,new DialogInterface.OnClickListener() {                    
                public void onClick(DialogInterface dialog, int which) {
                    // The name is set again here because the dialog may be answered after another
                    // screen has changed the shared field.
                    MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
                    hDB.deleteAllHistory();        
                    // Removing the adapter empties the list at once without a new query.
                    lvHistory.setAdapter(null);
                    boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
                    boolean bSentNoti = sp.getBoolean("Autoreply_9", false);
                    // The stored sent count is reset to 0 and the notification updated only when
                    // both the bBgServiceRunning and bSentNoti preferences are true.
                    if ( bBgServiceRunning && bSentNoti) {
                        sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), 0).commit();
                        AutoReplyService.notifyMessageSentCount(mActivity.getApplicationContext(), false, 0);
                    }
                }
        });
        alb.create().show(); 
    }

 
    
    /**
     * Shows text2 through Util.getDateTimeString when its text parses as a long. Anything else,
     * including null, is shown as stored. In delete mode chosen rows are highlighted.
     */
    public class HistoryCursorAdapter extends SimpleCursorAdapter {
        
        private android.content.Context ct;
        
        public HistoryCursorAdapter(android.content.Context context, int layout, Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to); 
            ct = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Outside delete mode every row is transparent, whatever the selection holds.
            boolean bChosen = bDeleteMode && selection.get(cursor.getInt(cursor.getColumnIndex("_id")));
            view.setBackgroundResource(bChosen ? android.R.color.holo_blue_dark : android.R.color.transparent);
        }
        
        @Override
        public void setViewText(TextView v, String text) {
            long ltime;
            // Only text2 gets date handling; text1, bound to the name column, is set as given.
            if ( v.getId() == R.id.text2 ) {
                try {
                    // A text of digits only, such as 1234, parses and is formatted; a text like
                    // 12a, or null, throws and is shown as stored by the catch.
                    ltime = Long.parseLong(text); 
                    v.setText(Util.getDateTimeString(ct, ltime, false));
                }
                catch (Exception e) {
                    v.setText(text);
                }
                
            }
            else {
                v.setText(text);
            }
        }
    }
    /**
     * The sort slot carries the save icon: the log is saved to a text file.
     */
    @Override
    public void onTitleButtonSortClick(View view) {
        // The file is data/autosms/history_log.txt under the external storage root, whichever
        // table is listed.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String filePath = dir + "/data/autosms/";
        FileOutputStream fs = null;
        Cursor c = null;
        try {
          File d = new File(filePath);
          // The results of mkdirs and createNewFile are ignored; a folder or file that already
          // exists is reused, and FileOutputStream truncates the file.
          d.mkdirs();
          File f = new File(d,"history_log.txt");                  
          f.createNewFile();
          fs = new FileOutputStream(f);
          OutputStreamWriter osw = new OutputStreamWriter(fs);
          MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
          // A separate cursor is opened, so the list's mCursor keeps its own position.
          c = hDB.queryAllHistory();
          // With no rows the file is still left created and empty, and only the no-data message
          // shows.
          if ( c.getCount() > 0) {
            c.moveToFirst();
            String Header = getString(R.string.TEXT_AUTO_SMS_HISTORY_LOG);
            osw.write(Header);                  
            // Each row becomes detail, a tab and the name, then a newline; a detail that parses as
            // a long is written as a date and time, any other detail as stored.
            do {
                StringBuilder buf=new StringBuilder();
                long ltime;           
                try {
                    ltime = Long.parseLong(c.getString(c.getColumnIndex("detail"))); 
                    buf.append( Util.getDateTimeString(mActivity, ltime, false) );
                }
                catch (Exception e) {
                    buf.append( c.getString(c.getColumnIndex("detail")) );
                }
                buf.append("\t");
                buf.append(c.getString(c.getColumnIndex("name")));
                buf.append("\n");
                osw.write(buf.toString());
            } while (c.moveToNext());
            osw.flush();                    
            Toast.makeText(mActivity, (getString(R.string.TEXT_HISTORY_LOG_HAS_BEEN_SAVED_TO) + filePath), Toast.LENGTH_LONG).show();                                        
          } else {
              Toast.makeText(mActivity, getString(R.string.TEXT_NO_HISTORY_DATA_TO_SAVE), Toast.LENGTH_LONG).show();
          }
          // Closing the writer flushes any buffered text before the stream itself is closed.
          osw.close();
          fs.close();
          if ( c != null) c.close();
        }
        catch(Exception e) {
            // A failed write leaves the file and the cursor open; both are closed here.
            if (c != null) c.close();
            // A failure while closing is swallowed so the error message still shows.
            try { if (fs != null) fs.close(); } catch (Exception e2) {}
            Toast.makeText(mActivity, getString(R.string.TEXT_ERROR_FILE_CANNOT_BE_CREATED) , Toast.LENGTH_LONG).show();
        }
    }       
 
}
