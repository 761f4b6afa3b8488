/*
 * Builds a two-tab screen: a setup tab running ForwarderPref, and a history tab running History on
 * the "fwd_history" table. Each indicator gets a density-scaled height and width and the tab
 * background drawable. Each title is upper-cased, bold and coloured from a colour state list. The
 * setup tab is then made current, and an ad view placed in llAdview is released again in
 * onDestroy.
 */
package com.valdafen.autoresponder.forwarder;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.valdafen.autoresponder.Ads;
import com.valdafen.autoresponder.History;
import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;

public class ForwarderTab extends TabActivity {
    
    private Ads mAds;
    private LinearLayout parent;
    public static boolean bUpdateTabName = false;
    public Handler h = new Handler();
            
    public void onCreate(Bundle savedInstanceState) {
        // The title bar must be turned off before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Util.onActivityCreateSetTheme(this);
        Util.setLocale(getBaseContext());
        setContentView(R.layout.setup_tab_layout);

        // Sizes are dp times density: at density 1.5 the padding is 15 px top and bottom and 7 px
        // at the sides, and each tab is 60 px high and 150 px wide.
        float scale = getResources().getDisplayMetrics().density;
        int ipadding = (int)(10 * scale);
        int ipaddingLR =(int)(5 * scale);
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
         
        //Add Setup tab
        intent = new Intent().setClass(this, ForwarderPref.class);        
        spec = tabHost.newTabSpec("setup").setIndicator(getString(R.string.TEXT_SETUP)).setContent(intent);        
        tabHost.addTab(spec);
                        
        //Add History Tab
        intent = new Intent().setClass(this, History.class);
        // The extra selects the forward log table that History will list.
        intent.putExtra(History.EXTRA_HISTROY_TABLE_NAME, "fwd_history");
        spec = tabHost.newTabSpec("history").setIndicator(getString(R.string.TEXT_HISTORY)).setContent(intent);
        tabHost.addTab(spec);
        
        // Child 0 is the setup tab, the first one added; its height is set on the existing layout
        // params.
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height =(int)(40.0 * scale);
        tabHost.getTabWidget().getChildAt(0).setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource)); // set the tab background
        //text
        TextView tabTitle = (TextView) tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title);
        ColorStateList cslTab = null;
        // A failure to load the colour list is ignored, leaving cslTab null.
        try {
           cslTab = ColorStateList.createFromXml(res, res.getXml(R.color.tab_title_color));
        } catch (Exception e) {
        
        }
        // The title is upper-cased from whatever indicator text the tab already shows.
        tabTitle.setText(tabTitle.getText().toString().toUpperCase());
        tabTitle.setTextColor(cslTab);
        tabTitle.setPadding(ipaddingLR, ipadding, ipaddingLR, ipadding);
        tabTitle.setTextAppearance(this, R.style.TabTitleBold);
         
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = (int)(100 * scale);
    
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height =(int)(40.0 * scale);
        tabHost.getTabWidget().getChildAt(1).setBackgroundDrawable(res.getDrawable(Util.iTabDrawbleResource));
            
        TextView tabTitle1 = (TextView) tabHost.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.title);
        tabTitle1.setText(tabTitle1.getText().toString().toUpperCase());
        // The history title gets no side padding, while the setup title has 5 dp on each side.
        tabTitle1.setPadding(0, ipadding, 0, ipadding);
        tabTitle1.setTextColor(cslTab);
        tabTitle1.setTextAppearance(this, R.style.TabTitleBold);
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = (int)(100 * scale);
        
        // Opens on the setup tab, index 0.
        tabHost.setCurrentTab(0);
        
        //Ads
        parent = (LinearLayout) findViewById(R.id.llAdview);
        mAds = new Ads(this, h,parent);

    }  
    @Override
    public void onDestroy() {
        // The ad view is released before the activity's own teardown runs.
        mAds.OnDestroy();
        super.onDestroy();
    }          
    
}
