package com.valdafen.autoresponder.template.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class MessageTemplateFragment extends Fragment implements ItemListActivity.OnTitleButtonActClickListener,
		ItemListActivity.OnTitleButtonDeleteClickListener,
		ItemListActivity.OnActionButtonSelectClickListener,
		ItemListActivity.OnActionButtonDeleteClickListener,
		ItemListActivity.OnBackKeyPressedListener {

	public MessageTemplateFragment() {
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
