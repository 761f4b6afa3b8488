/*
 * Hosts two tabs, setup and options, and starts each as an activity that receives the profile_id
 * from the launching intent, or -1 when that intent has no extras. After adding the tabs, it sizes
 * and restyles both tab indicators using the screen density. The logo image doubles as a close
 * button.
 */
package com.valdafen.autoresponder.autoreply;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class SetupTab extends TabActivity implements View.OnClickListener {

	private long profile_id;

	private ImageButton btOverFlow;
	private ImageView imgLogo;
	
	TabHost tabHost; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 is what both tab activities receive when the launching intent carries no extras.
		profile_id = -1;

		Util.onActivityCreateSetTheme(this);
		Util.setLocale(getBaseContext());
		
		setContentView(R.layout.setup_tab_layout);
		
		
		btOverFlow = (ImageButton) findViewById(R.id.btOverFlow);
		btOverFlow.setOnClickListener(this);
		// The overflow button gets this activity as its listener but is disabled, and onClick has
		// no branch for it.
		btOverFlow.setEnabled(false);
		
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		imgLogo.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// When extras exist but lack the key, getLong returns 0 rather than -1.
			profile_id = extras.getLong("profile_id");
			Util.AutoLog("SetupTab : ProfileId :" + profile_id);
		}
		
		// Converts dp to pixels. For example, density 2.0 gives 20 px vertical and 10 px
		// horizontal padding, and tabs of 90 px height and 200 px width.
		float scale = getResources().getDisplayMetrics().density;
		int ipadding = (int) (10 * scale);
		int ipaddingLR = (int) (5 * scale);
		Resources res = getResources(); 


		TextView tabTitle;

		tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Reusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		
		
		intent = new Intent().setClass(this, AutoSmsPreference.class);
		intent.putExtra("profile_id", profile_id);
		spec = tabHost.newTabSpec("setup")
				.setIndicator(getString(R.string.TEXT_SETUP)).setContent(intent);
		tabHost.addTab(spec);

		
		intent = new Intent().setClass(this, AutoreplyOptions.class);
		intent.putExtra("profile_id", profile_id);
		spec = tabHost.newTabSpec("options")
				.setIndicator(getString(R.string.TEXT_OPTIONS)).setContent(intent);
		tabHost.addTab(spec);

		
		// Indices 0 and 1 follow the order in which the tabs were added. Both get the same height,
		// width, background and text style.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int) (45 * scale);
		tabHost.getTabWidget().getChildAt(0)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));
		
		tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(0)
				.findViewById(android.R.id.title);
		
		// If the colour list cannot be read, the exception is swallowed and cslTab stays null.
		ColorStateList cslTab = null;
		try{
			cslTab = ColorStateList.createFromXml(res, res
					.getXml(R.color.tab_title_color));
		}catch(Exception e){}
		

		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextColor(cslTab);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		// setTextAppearance runs after setTextColor, so any text colour defined in the style
		// replaces cslTab.
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);
		
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = (int) (100 * scale);
		
		
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int) (45 * scale);
		tabHost.getTabWidget().getChildAt(1)
				.setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));

		tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(1)
				.findViewById(android.R.id.title);
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		// Unlike the first tab, the second tab gets no left or right padding.
		tabTitle.setPadding(0, ipadding, 0, ipadding);
		tabTitle.setTextColor(cslTab);
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);
		
		
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = (int) (100 * scale);

		tabHost.setCurrentTab(0);
	}

	@Override
	public void onClick(View v) {
		// Only the logo reacts to clicks, and it closes the screen.
		if(v==imgLogo){
			this.finish();
		}
		
	}

}
