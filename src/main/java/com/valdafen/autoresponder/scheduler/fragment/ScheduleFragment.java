package com.valdafen.autoresponder.scheduler.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class ScheduleFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener,
		ItemListActivity.OnActionButtonSendClickListener,
		ItemListActivity.OnActionButtonEditClickListener,
		ItemListActivity.OnActionButtonCopyClickListener,
		ItemListActivity.OnActionButtonPauseClickListener {

	public ScheduleFragment() {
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

	public void onActionButtonSendClick(View view) {
	}

	public void onActionButtonEditClick(View view) {
	}

	public void onActionButtonCopyClick(View view) {
	}

	public void onActionButtonPauseClick(View view) {
	}
}
