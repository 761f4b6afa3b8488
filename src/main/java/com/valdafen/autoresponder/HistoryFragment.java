package com.valdafen.autoresponder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valdafen.autoresponder.autoreply.AutoReplyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Lists one history table and lets the user clear it or export it to a text file. The table name
 * comes from the EXTRA_HISTROY_TABLE_NAME extra and falls back to "history".
 */
public class History extends Activity implements View.OnClickListener {
    
    private ListView lvHistory;
    
    private MyDatabase hDB = null;
    
    Cursor mCursor = null;
    private String sHistoryTableName = null;
    private LayoutAnimationController listLayoutAniController;
    public static String EXTRA_HISTROY_TABLE_NAME = "history_tbl_name";
    private Button btClear;
    private android.content.SharedPreferences sp;
    int imenu_flag;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());

        setContentView(R.layout.history_layout);
 
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sHistoryTableName = extras.getString(EXTRA_HISTROY_TABLE_NAME);
        } 
        
        if (sHistoryTableName == null) {
            sHistoryTableName = "history";
        }
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);        
        hDB = new MyDatabase(this);
        
        // This must be set before the query. The table is picked through MyDatabase's static
        // HISTORY_TABLE_NAME, which is one value shared by every History screen.
        MyDatabase.HISTORY_TABLE_NAME = sHistoryTableName;
        mCursor = hDB.queryAllHistory();

        listLayoutAniController = Ani.getListLayoutAniController();        
        
        // The "detail" column feeds text2. HistoryCursorAdapter renders it as a date when it
        // parses as a number.
        ListAdapter adapter = new HistoryCursorAdapter(this, 
                R.layout.history_item_layout, mCursor, 
                new String[] {
                    "name",
                    "detail" 
                }, new int[] {
                        R.id.text1,
                        R.id.text2
                });
        
         lvHistory = (ListView) findViewById(R.id.listView1);
         
         lvHistory.setAdapter(adapter);
         lvHistory.setLayoutAnimation(listLayoutAniController);
         btClear = (Button) findViewById(R.id.btClearAll);
         btClear.setOnClickListener( this);    
         // Bit flags for menus already opened. onCreateOptionsMenu sets bit 2 for this screen.
         imenu_flag = sp.getInt("pkey_menu_opened", 0);
    }
    public void onResume() {
        super.onResume();        
        lvHistory.startLayoutAnimation();  
       
    }
 
    
    @Override
    public void onDestroy() {
        // The cursor is closed before the database that produced it.
        if (mCursor != null) mCursor.close();
        if (hDB != null) hDB.close();
        super.onDestroy();        
    }


    /**
     * Only the Clear All button is handled here. Deletion waits for the Yes button of a
     * confirmation dialog.
     */
    public void onClick(View v) {
        if ( v == btClear) {
            AlertDialog.Builder alb;
            alb = new AlertDialog.Builder(v.getContext());
            
            alb.setTitle(R.string.TEXT_HISTORY_LOG);
            alb.setMessage(R.string.TEXT_DELETE_ALL_CONFIRM);
            alb.setIcon(android.R.drawable.ic_dialog_alert);
            alb.setNegativeButton(R.string.TEXT_No, null);
            alb.setPositiveButton(R.string.TEXT_Yes,new DialogInterface.OnClickListener() {                    
                    public void onClick(DialogInterface dialog, int which) {
                        hDB.deleteAllHistory();        
                        // Dropping the adapter empties the list at once instead of requerying the
                        // cleared table.
                        lvHistory.setAdapter(null);
                        boolean bBgServiceRunning = sp.getBoolean("Autoreply_7", false);
                        boolean bSentNoti = sp.getBoolean("Autoreply_9", false);
                        // The sent counter and its notification are reset only when both
                        // "Autoreply_7" and "Autoreply_9" are set.
                        if ( bBgServiceRunning && bSentNoti) {
                            sp.edit().putInt(getString(R.string.PKEY_SECT_CNT), 0).commit();
                            AutoReplyService.notifyMessageSentCount(getApplicationContext(), false, 0);
                        }
                    }
            });
            alb.create().show(); 
        }        
    }

 
    
    /**
     * Shows text2 through Util.getDateTimeString when its text parses as a long. Anything else,
     * including null, is shown as stored.
     */
    public class HistoryCursorAdapter extends SimpleCursorAdapter {
        
        private android.content.Context ct;
        
        public HistoryCursorAdapter(android.content.Context context, int layout, Cursor c, String[] from,
                int[] to) {
            super(context, layout, c, from, to); 
            ct = context;
        }
        
        @Override
        public void setViewText(TextView v, String text) {
            long ltime;
            if ( v.getId() == R.id.text2 ) {
                try {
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
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);
        // Records bit 2 only once and keeps the other bits. For example, a stored 1 becomes 3.
        if ((imenu_flag & 2) == 0) {
            sp.edit().putInt("pkey_menu_opened", (imenu_flag | 2)).commit();
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemSaveHistory:
            // Exports to data/autosms/history_log.txt under external storage, writing a header and
            // then one "date<TAB>name" line per row. The file is created and truncated even when
            // there are no rows, which leaves it empty.
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String filePath = dir + "/data/autosms/";
            try {
              File d = new File(filePath);
              d.mkdirs();
              File f = new File(d,"history_log.txt");                  
              f.createNewFile();
              FileOutputStream fs = new FileOutputStream(f);
              OutputStreamWriter osw = new OutputStreamWriter(fs);
              Cursor c = hDB.queryAllHistory();
              if ( c.getCount() > 0) {
                c.moveToFirst();
                String Header = getString(R.string.TEXT_AUTO_SMS_HISTORY_LOG);
                osw.write(Header);                  
                do {
                    StringBuilder buf=new StringBuilder();
                    long ltime;           
                    try {
                        // Same fallback as setViewText: a non-numeric detail is written as stored.
                        ltime = Long.parseLong(c.getString(c.getColumnIndex("detail"))); 
                        buf.append( Util.getDateTimeString(this, ltime, false) );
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
                Toast.makeText(this, (getString(R.string.TEXT_HISTORY_LOG_HAS_BEEN_SAVED_TO) + filePath), Toast.LENGTH_LONG).show();                                        
              } else {
                  Toast.makeText(this, getString(R.string.TEXT_NO_HISTORY_DATA_TO_SAVE), Toast.LENGTH_LONG).show();
              }
              osw.close();
              fs.close();
              if ( c != null) c.close();
            }
            catch(Exception e) {
                Toast.makeText(this, getString(R.string.TEXT_ERROR_FILE_CANNOT_BE_CREATED) , Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }       
 
}
