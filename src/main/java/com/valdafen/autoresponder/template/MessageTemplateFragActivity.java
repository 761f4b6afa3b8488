/*
 * Hosts a MessageTemplateFragment in the item_detail_container. After setting the theme and locale
 * it shows the message title, hides the back image and forwards the integer "Pick" extra to the
 * fragment as its "Pick" argument.
 */
package com.valdafen.autoresponder.template;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.template.fragment.MessageTemplateFragment;

/**
 * Shell activity that hosts a {@link MessageTemplateFragment}.
 */
public class MessageTemplateFragActivity extends FragmentActivity
{

	/**
	 * Stays 2 when the activity is started without extras; if extras exist without the key, getInt
	 * returns 0.
	 */
	private int iPick = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());

		setContentView(R.layout.msg_template_activity_layout);

		TextView titleText = (TextView) findViewById(R.id.txtAppTitle);
		titleText.setText(getString(R.string.TEXT_Message));
		ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			iPick = extras.getInt("Pick");
		}

		Fragment fragment = new MessageTemplateFragment();
		Bundle args = new Bundle();
		args.putInt("Pick", iPick);
		fragment.setArguments(args);

		// replace swaps out any fragment already in the container, and savedInstanceState is not
		// checked, so each onCreate installs a new fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_container, fragment).commit();

	}

}
