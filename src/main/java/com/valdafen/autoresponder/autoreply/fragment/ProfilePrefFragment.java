package com.valdafen.autoresponder.autoreply.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class ProfilePrefFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener {

	public ProfilePrefFragment() {
	}

	// Helpers services call, written from their callers; they do nothing until the profile screen lands.
	public static void setStartAlarm(Context context, long profileId, long time) {
	}

	public static void setStopAlarm(Context context, long profileId, long time) {
	}

	public static long[] getStartStopTime(Context context, long profileId) {
		return new long[] { 0, 0 };
	}

	public static long[] getStartStopTimeForRepeat(long start, long end, int repeat) {
		return new long[] { 0, 0 };
	}

	public static String[] readScheduleTime(Context context, long profileId) {
		return null;
	}

	public static boolean isSheduleTimeValid(long stop) {
		return false;
	}

	public static boolean isReplyMsgValid(Context context, long profileId) {
		return false;
	}

	public static boolean checkAutoReplyServiceOnOff(Context context, long profileId) {
		return false;
	}

	public static void showToastAutoReplyStartTime(Context context, String profileName) {
	}

	public static void setRunningProfileOff(Context context, long profileId) {
	}

	public void onOverFlowButtonClick(View view) {
	}

	public void onTitleButtonAddClick(View view) {
	}

	public void onTitleButtonDeleteClick(View view) {
	}

	public void onActionButtonSelectClick(View view) {
	}

	public void onActionButtonDeleteClick(View view) {
	}

	public boolean onBackKeyPressed() {
		return false;
	}
}
