package com.valdafen.autoresponder.diagnosis.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdafen.autoresponder.AutoSmsInit;
import com.valdafen.autoresponder.MyDatabase;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

import java.util.Date;

/**
 * Lists the stored states that decide whether the jobs run. It only reads them: the keys
 * AutoReplyService writes, the forward and reader keys, the scheduler table and the installed
 * packages.
 */
public class DiagnosisFragment extends Fragment
{
	private Context ct;

	public DiagnosisFragment()
	{
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ct = getActivity();
		Util.onActivityCreateSetTheme(getActivity());
		Util.setLocale(ct);
		View v = inflater.inflate(R.layout.diagnosis_fragment, null);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);

		// AutoReplyService stores these when it starts a profile; BgStopService clears "Autoreply_7".
		boolean bRunning = sp.getBoolean("Autoreply_7", false);
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.TEXT_Profile)).append(": ")
			.append(bRunning ? sp.getString("RunningProfileName", "") : "-").append('\n');
		sb.append(getString(R.string.TEXT_START_TIME)).append(bRunning ? formatTime(sp.getLong("Autoreply_1", 0)) : "-").append('\n');
		sb.append(getString(R.string.TEXT_END_TIME)).append(bRunning ? formatTime(sp.getLong("Autoreply_2", -1)) : "-").append('\n');
		sb.append(getString(R.string.DIAG_AUTOREPLY_SERVICE)).append(yesNo(bRunning)).append("\n\n");

		sb.append(getString(R.string.DIAG_FORWARD)).append(yesNo(sp.getBoolean(getString(R.string.PKEY_FORWARD_SMS), false))).append('\n');
		sb.append(getString(R.string.TEXT_Forward_to)).append(": ").append(sp.getString(getString(R.string.PKEY_FORWARD_NUM), "")).append("\n\n");

		sb.append(getString(R.string.DIAG_AUTO_READING)).append(yesNo(sp.getBoolean(getString(R.string.PKEY_AUTO_READING), false))).append('\n');

		MyDatabase mDB = new MyDatabase(ct);
		Cursor c = mDB.queryScheduler("status = ?", new String[] { "Pending" }, null, null);
		sb.append(getString(R.string.DIAG_PENDING_SCHEDULES)).append(c.getCount()).append('\n');
		c.close();
		mDB.close();

		// The package AutoSmsInit warns about
		sb.append(getString(R.string.DIAG_GOSMS_INSTALLED)).append(yesNo(AutoSmsInit.findInstalledPackage(ct, "com.jb.gosms")));

		((TextView) v.findViewById(R.id.tvDiagnosis)).setText(sb.toString());
		return v;
	}

	/** Epoch ms as date and time; 0 or less (no start, -1 = no end) shows "-". */
	private String formatTime(long lTime)
	{
		if(lTime <= 0)
			return "-";
		Date d = new Date(lTime);
		return DateFormat.getDateFormat(ct).format(d) + " " + DateFormat.getTimeFormat(ct).format(d);
	}

	private String yesNo(boolean b)
	{
		return getString(b ? R.string.TEXT_Yes : R.string.TEXT_No);
	}
}
