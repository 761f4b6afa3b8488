package com.valdafen.autoresponder;

import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class HistoryFragment extends Fragment implements ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnTitleButtonSortClickListener,
		ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener {

	public HistoryFragment() {
	}

	public void onTitleButtonDeleteClick(View view) {
	}

	public void onTitleButtonSortClick(View view) {
	}

	public void onActionButtonSelectClick(View view) {
	}

	public void onActionButtonDeleteClick(View view) {
	}

	public boolean onBackKeyPressed() {
		return false;
	}
}
