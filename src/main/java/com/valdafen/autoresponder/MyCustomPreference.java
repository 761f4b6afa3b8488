/*
 * A reply-message editor: its dialog shows an SMS length counter and a list of up to five earlier
 * messages stored in shared preferences under PKEY_OLD_MSG followed by an index.
 * onPrepareDialogBuilder loads those entries into oldMsgList. Tapping an entry copies it into the
 * editor, and a long press removes it from the in-memory list. onDialogClosed persists the new
 * text on OK, moves it to the end of the history, and then rewrites all five history keys from
 * oldMsgList.
 */
package com.valdafen.autoresponder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class MyCustomPreference extends DialogPreference
{
    Button btTemplate;
    final String androidNameSpace = "http://schemas.android.com/apk/res/android";
    EditText etMessage;
    ListView lvOldMsg;
    TextView tvMsgSize;
    ArrayList<String> oldMsgList = new ArrayList<String>();
    /**
     * Upper bound on history entries, and also the number of indexed keys cleared and read.
     */
    final int iMaxSize = 5;
    SharedPreferences sp;
    Resources r;
	Context _context;

    public MyCustomPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        r = context.getResources();

        _context = context;
        
        String strKey = attrs.getAttributeValue(androidNameSpace, "key");
        // Shows the stored message as the summary, or the default reply text if nothing is stored
        // or the stored text is empty.
        String strSummary = sp.getString(strKey, context.getString(R.string.PSUM_REPLY_MESSAGE));
        
        if(strSummary.length() < 1)
        	setSummary(context.getString(R.string.PSUM_REPLY_MESSAGE));
        else
        	setSummary(strSummary);
    }

    public MyCustomPreference(Context context, AttributeSet attrs,int defStyle) 
    {
        super(context, attrs, defStyle);
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        r = context.getResources();

        _context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
    {
        super.onPrepareDialogBuilder(builder);
        
        Context context = getContext();

        View v  = View.inflate(context, R.layout.my_cust_pref_dialog, null);  
        
        etMessage = (EditText)v.findViewById(R.id.etMyCustPrefText);
        tvMsgSize = (TextView)v.findViewById(R.id.tvMsgSize);

        etMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable txt) {
				// calculateLength returns the number of SMS parts at index 0 and the code units
				// left in the last part at index 2; for example 10 plain characters show
				// "(150/1)".
				int[] size = SmsMessage.calculateLength(txt.toString(), false);
				
				if(txt.length() > 0)
					tvMsgSize.setText("("+size[2]+"/"+size[0]+")");
				else
					tvMsgSize.setText(" ");
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
        });
        // The text is set after the watcher is attached, so the counter already reflects the
        // stored message when the dialog opens.
        etMessage.setText(this.getPersistedString(""));

        oldMsgList.clear();
        
        for(int i = 0; i < iMaxSize ; i++) {
	        // Empty slots are skipped, so the list keeps the stored order without gaps.
	        String str = sp.getString(r.getString(R.string.PKEY_OLD_MSG)+i, "");
	        if(str.length() > 0) {
            	oldMsgList.add(str);

            }
        }
        if(!oldMsgList.isEmpty()) {
	        lvOldMsg = (ListView)v.findViewById(R.id.lvMyCustPrefListView);
	        ArrayAdapter<String> ad = new ArrayAdapter<String>(context, R.layout.my_cust_pref_dialog_list_item_layout, R.id.tvListItem, oldMsgList);
	        lvOldMsg.setAdapter(ad);
	        
	        ViewGroup.LayoutParams params = lvOldMsg.getLayoutParams();
	        // The list is made 100 pixels tall per entry, for example 300 for three messages.
	        params.height = oldMsgList.size()*100;
	        lvOldMsg.setLayoutParams(params);
	        lvOldMsg.requestLayout();
	        
	        lvOldMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adv, View view, int pos,
						long arg3) {
					etMessage.setText(oldMsgList.get(pos));
				}        	
	        });
	        
	        lvOldMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adv, View view,
						int pos, long arg3) {
	
					// Removal only changes the in-memory list; onDialogClosed saves it, whether
					// the dialog ends with OK or not.
					oldMsgList.remove(pos);
					
					ArrayAdapter<String> ad = new ArrayAdapter<String>(_context, R.layout.my_cust_pref_dialog_list_item_layout, R.id.tvListItem, oldMsgList);
					lvOldMsg.setAdapter(ad);

					return false;
				}	
	        });
        }
        
        builder.setView(v);    
        
    }

    @Override 
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult)
         {
            String newMsg = etMessage.getText().toString();
            
            // An equal older entry is moved rather than duplicated: with A,B,C,D,E and new C the
            // list becomes A,B,D,E,C; with new F the oldest, A, is dropped, giving B,C,D,E,F.
            if(!newMsg.equals("")) {
            	Iterator<String> itr = oldMsgList.iterator();
            	while(itr.hasNext()) {
            		if(itr.next().toString().equals(newMsg)) {
            			itr.remove();
            			break;
            		}
            	}

	            if(oldMsgList.size() >= iMaxSize) {
	            	oldMsgList.remove(0);	// remove old list for just latest 5 list
	            }
	            
	            oldMsgList.add(newMsg);
            }
            // Empty text is still persisted, but it is not added to the history and the summary
            // falls back to the default reply text.
            persistString(newMsg);
            
            if(newMsg.equals(""))
            	setSummary(r.getString(R.string.PSUM_REPLY_MESSAGE));
            else 
            	setSummary(newMsg);
            
            callChangeListener(newMsg);
            notifyChanged();
        }
        
        // All slots are blanked first, so entries removed by long press or eviction do not remain
        // under higher indexes.
        SharedPreferences.Editor ed = sp.edit();
        for(int i = 0; i < iMaxSize; i++)
        	ed.putString(r.getString(R.string.PKEY_OLD_MSG) + i, "");
        
        for(int i = 0; i < oldMsgList.size(); i++) {
        	ed.putString(r.getString(R.string.PKEY_OLD_MSG)+i, oldMsgList.get(i));
        }
        ed.commit();
        
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) 
    {
        super.onRestoreInstanceState(state);
        // Restores the summary from the persisted message, using the default reply text when it is
        // empty.
        String newMsg = this.getPersistedString(r.getString(R.string.PSUM_REPLY_MESSAGE));
        if(newMsg.equals(""))
        	setSummary(r.getString(R.string.PSUM_REPLY_MESSAGE));
        else 
        	setSummary(newMsg);
        notifyChanged();
    }

}
