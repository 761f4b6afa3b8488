package com.valdafen.autoresponder.instant.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class InstantMessageFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener,
		ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener {

	public InstantMessageFragment() {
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
