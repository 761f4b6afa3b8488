package com.valdafen.autoresponder.scheduler.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.valdafen.autoresponder.MyDatabase;

import java.util.Calendar;

/**
 * The birthday screen is behind the full-version dialog; only the helpers BirthdayAdd calls live
 * here.
 */
public class BirthdayFragment extends Fragment
{
	public BirthdayFragment()
	{
	}

	/**
	 * Reads a stored birthday "M/d/yyyy/H/m/s" (as BirthdayAdd and FacebookActivity30 write it).
	 * With bTime false the time is midnight; with true it is the stored send time.
	 */
	public static Calendar getBirthdayCalendar(String sBirthday, boolean bTime)
	{
		String[] p = sBirthday.split("/");
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Integer.parseInt(p[2]), Integer.parseInt(p[0]) - 1, Integer.parseInt(p[1]));
		if(bTime)
		{
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[3]));
			cal.set(Calendar.MINUTE, Integer.parseInt(p[4]));
			cal.set(Calendar.SECOND, Integer.parseInt(p[5]));
		}
		return cal;
	}

	/** True when the birthday row has a date, a number and a message, so it can be scheduled. */
	public static boolean checkBirthdayOK(Context context, long rowId)
	{
		MyDatabase mydatabase = new MyDatabase(context);
		Cursor c = mydatabase.queryBirthday("_id = ?", new String[] { Long.toString(rowId) }, null, null);
		boolean bOK = false;
		if(c.moveToFirst())
			bOK = notEmpty(c.getString(c.getColumnIndex("date"))) && notEmpty(c.getString(c.getColumnIndex("number")))
					&& notEmpty(c.getString(c.getColumnIndex("message")));
		c.close();
		mydatabase.close();
		return bOK;
	}

	private static boolean notEmpty(String s)
	{
		return s != null && s.trim().length() > 0;
	}
}
