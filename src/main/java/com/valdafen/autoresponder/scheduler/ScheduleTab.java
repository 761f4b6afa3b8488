/*
 * Builds a two-tab screen in which each tab runs the Scheduler activity, and the tab name passed
 * in the intent decides whether it shows the schedule or the history list. After both tabs are
 * added, the code styles each indicator view by index: a 40 dp height, a 100 dp width, a shared
 * background drawable resource, an upper-cased bold title and a color state list. The first tab is
 * then selected. An Ads instance is built from the activity's Handler and the llAdview container,
 * and it is released in onDestroy.
 */
package com.valdafen.autoresponder.scheduler;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdafen.autoresponder.Ads;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class ScheduleTab extends TabActivity{
	
	private LinearLayout parent;
	private Ads mAds ;
	public Handler h = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.onActivityCreateSetTheme(this);
		
		Util.setLocale(this.getBaseContext());
		
		setContentView(R.layout.setup_tab_layout);

		Intent intent;
		
		// Density converts dp values to pixels, and the int cast truncates. For example, at
		// density 1.5, ipadding is 15 px and ipaddingLR is 7 px.
		final float scale = this.getResources().getDisplayMetrics().density;
		int ipadding = (int) ( 10 * scale);
		int ipaddingLR = (int) ( 5 * scale);
		Resources res = this.getResources();
		
		TabHost tabHost = getTabHost();
		
		// Tab for schedule
		intent = new Intent().setClass(this, Scheduler.class);
		// Both tabs start the same activity class, and only this extra tells them apart.
		intent.putExtra(Scheduler.TAB_NAME, Scheduler.TAB_NAME_SCHEDULE);
		TabHost.TabSpec spec1 = tabHost.newTabSpec(Scheduler.TAB_NAME_SCHEDULE)
				.setIndicator(getString(R.string.TEXT_SCHEDULE))
				.setContent(intent );
		tabHost.addTab(spec1);

		
		// Tab for history
		intent = new Intent().setClass(this, Scheduler.class);
		intent.putExtra(Scheduler.TAB_NAME, Scheduler.TAB_NAME_HISTORY);
		spec1 = tabHost.newTabSpec(Scheduler.TAB_NAME_HISTORY)
				.setIndicator(getString(R.string.TEXT_HISTORY))
				.setContent(intent );
		tabHost.addTab(spec1);

		
		// Child 0 is the first tab added, which is the schedule tab, so indices follow addTab
		// order.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = (int)( 40.0 * scale);
		tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(res.getDrawable( Util.iTabDrawbleResource ));
		ColorStateList cslTab = null;
		
		TextView tabTitle = (TextView)tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
		try {
			// Any parsing exception is swallowed and cslTab stays null. The same list is applied
			// to both tab titles.
			cslTab = ColorStateList.createFromXml(res, res.getXml(R.color.tab_title_color));
		} catch (Exception e) {}
		// The upper-casing uses the default locale.
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		tabTitle.setTextColor(cslTab);
		tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = (int)(100 * scale);

		// Second tab
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = (int)( 40.0 * scale);
		tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(res.getDrawable( Util.iTabDrawbleResource ));
		
		tabTitle = (TextView)tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
		tabTitle.setText(tabTitle.getText().toString().toUpperCase());
		
		// Unlike the first tab, this title gets no left or right padding.
		tabTitle.setPadding(0, ipadding, 0, ipadding );
		tabTitle.setTextColor(cslTab);
		tabTitle.setTextAppearance(this, R.style.TabTitleBold);
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = (int)(100 * scale);

		tabHost.setCurrentTab(0);
		
		parent = (LinearLayout) findViewById(R.id.llAdview);
		// The activity's public Handler h is passed in here, so Ads shares this activity's
		// handler.
		mAds = new Ads( this, h, parent);
		
		
	}
	
	
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy and assumes onCreate has already assigned mAds.
		mAds.OnDestroy();
	}
}
