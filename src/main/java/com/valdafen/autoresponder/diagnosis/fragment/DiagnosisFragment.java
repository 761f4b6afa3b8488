package com.valdafen.autoresponder.diagnosis.fragment;

import android.support.v4.app.Fragment;

/** Placeholder until its own issue lands: a screen ItemListActivity creates. */
public class DiagnosisFragment extends Fragment {

	public DiagnosisFragment() {
	}
}
