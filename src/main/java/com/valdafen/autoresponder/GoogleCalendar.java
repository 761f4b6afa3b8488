/*
 * Writes calendar data from the system calendar content provider to the log. printCalendarsName
 * lists each calendar's id, name and selected flag. printEvents logs the column names, then every
 * event row with its title and start and end times. The provider URI is picked by SDK level,
 * because older releases used a different authority.
 */
package com.valdafen.autoresponder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.Calendar;

public class GoogleCalendar {
	Context ct;
	public GoogleCalendar(Context context) {
		ct = context;
	}
	public void onDestroy() {
	}
	
	public void printCalendarsName(){
		ContentResolver contentResolver = ct.getContentResolver();
		Cursor cursor; 

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			cursor = contentResolver.query(
					Uri.parse("content://calendar/calendars"),
					new String[] { "_id", "displayName", "selected" }, null,
					null, null);
		} else {
			cursor = contentResolver.query(
					Uri.parse("content://com.android.calendar/calendars"),
					new String[] { "_id", "displayName", "selected" }, null,
					null, null);
		}

		Log.v("Calendar Count ",""+cursor.getCount() + " ");
	    while (cursor.moveToNext()) {  
	        final String _id = cursor.getString(0);
	        final String displayName = cursor.getString(1);
	        // Any value other than the text "0" counts as selected.
	        final Boolean selected = !cursor.getString(2).equals("0");
	        Log.v("Calendar ","Id: " + _id + " Display Name: " + displayName + " Selected: " + selected);
	    }
	    cursor.close();
	}
	
	public void printEvents(){
		ContentResolver contentResolver = ct.getContentResolver();
		Uri uri;
		Cursor cursor;


		// ICE_CREAM_SANDWICH and later use the CalendarContract URI, older releases below FROYO
		// use the old authority, and those in between use com.android.calendar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = CalendarContract.Events.CONTENT_URI;
			Log.v("BuildSDK","ICE_CREAM");			
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			uri = Uri.parse("content://calendar/events");
			Log.v("BuildSDK","ECLAIR");
		} else {
			uri = Uri.parse("content://com.android.calendar/events");				
			Log.v("BuildSDK","FROYO");
		}

		cursor = contentResolver.query(uri, null, null, null, null);

		for (int i=0; i< cursor.getColumnCount(); i++ ){
			Log.v("Col "+i,cursor.getColumnName(i));
		}
		while (cursor.moveToNext()){
			
			StringBuilder sb = new StringBuilder();
			for (int i=0; i< cursor.getColumnCount(); i++ ){
				// Each value is prefixed with its column index, with no separator between columns.
				sb.append(i+" "+cursor.getString(i));
			}
			Log.v("Row ",sb.toString());
			
			Calendar cal = Calendar.getInstance();
			String start="", end="", title="";
			// The title, dtstart and dtend columns are looked up by name. Start and end are epoch
			// milliseconds, shown as local dates.
			title = cursor.getString(cursor.getColumnIndex("title"));

			cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dtstart")));
			start = "Start:" + cal.getTime().toString();

			cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("dtend")));
			end = "End:" + cal.getTime().toString();
			Log.v("Row ",title + start + end);
			
		}
		cursor.close();
    
		// On ICE_CREAM_SANDWICH and later, the same events are queried a second time and logged
		// with values joined without index prefixes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = CalendarContract.Events.CONTENT_URI;
			cursor = contentResolver.query(uri, null, null, null, null);
			for (int i=0; i< cursor.getColumnCount(); i++ ){
				Log.v("Col "+i,cursor.getColumnName(i));
			}
			while (cursor.moveToNext()){
				
				StringBuilder sb = new StringBuilder();
				for (int i=0; i< cursor.getColumnCount(); i++ ){
					sb.append(cursor.getString(i));
				}
				Log.v("Row ",sb.toString());
			}
		    cursor.close();
		}
	}

}
