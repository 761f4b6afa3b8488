package com.valdafen.autoresponder.reader.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import com.valdafen.autoresponder.main.ItemListActivity;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class SmsReaderFragment extends Fragment implements ItemListActivity.OnOverFlowButtonClickListener {

	public SmsReaderFragment() {
	}

	public void onOverFlowButtonClick(View view) {
	}
}
