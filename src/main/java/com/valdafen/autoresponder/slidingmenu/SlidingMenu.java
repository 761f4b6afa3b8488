/*
 * Animates a side menu by scrolling a content LinearLayout and a menu ViewGroup horizontally, with
 * each frame posted to a main-thread Handler. showMenu and hideMenu start one of two
 * self-reposting Runnables. Each one steps an ease-out curve until the content is fully shifted or
 * back at zero, then marks the transition idle and runs any request queued meanwhile. While open,
 * the content's scrollX is negative, so the shift is stored as its negation, and the menu moves at
 * about half the content's rate. Until the content has a width, open, close and restore requests
 * are retried later through resumeMenu.
 */
package com.valdafen.autoresponder.slidingmenu;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdafen.autoresponder.R;
import com.valdafen.autoresponder.Util;
import com.valdafen.autoresponder.main.ItemListFragment;

/**
*
*   Sliding menu
*
**/
public class SlidingMenu {
    
    private Context mContext;
	
	private ViewGroup flMenu;
	
	private LinearLayout llContent;
	
	private ItemListFragment menuListFrag;


	private int contentLayoutWidth;

	/**
	 * Current rightward shift of the content in pixels; after each animation step it is re-read as
	 * -llContent.getScrollX().
	 */
	private int iCurPos;
	
	/**
	 * One of MENU_IDLE, MENU_OPENING or MENU_CLOSING; an animation only starts when this is
	 * MENU_IDLE.
	 */
	private int iMenuTransition;

	private boolean bMenuEnabled;
	
	private boolean bMenuVisible = true;

	/**
	 * Added to iCurTime on each frame; the curve reaches full width at t = 1.0, about 25 steps of
	 * 0.04.
	 */
	private double iMenuSpeed		= 0.04;
    private int iLoopDuration   = 20;
    
    /**
     * Content shift when fully open; 300 until isLayoutReady derives it from screen density.
     */
    private int iMaxMenuWidth;
    
    private int iMenuSpacing = 5;

	private double iCurTime;
	
	private boolean bMenuInit;	
	
	/**
	 * Request made while a transition was running, replayed by nextAction once it ends.
	 */
	private int iNextAction;
	
	/**
	 * Request that resumeMenu retries after the layout was not ready.
	 */
	private int iResumeMenuAction;

    private Handler mHandler = new Handler();
    

    private Runnable rResumeMenu = new Runnable(){
        public void run() {
            resumeMenu();
        }
    };
	
	//================== OPEN MENU ROUTINE ===================
    private Runnable rShowMenu = new Runnable() {
        public void run() {
            if(iCurPos < iMaxMenuWidth){
				// Reduces to the curve value itself; e.g. width 500 at t = 0.5 gives 500 * (1 -
				// 0.03125) = 484.
				int iTargetPos = iCurPos + ( getScrollDistance(iMaxMenuWidth, iCurTime ) - iCurPos );
				boolean bFastForward = false;
				iCurTime += iMenuSpeed;
				
				// If the curve has not passed the current shift (e.g. after a drag moved it
				// further), the frame is skipped and reposted at once, so time advances without
				// delay.
				if( iTargetPos < iMaxMenuWidth ){
					if(iTargetPos > iCurPos ){
						int iDifference = ( iTargetPos - iCurPos );
						llContent.scrollBy( -iDifference, 0 );
						
						// The menu is pulled back toward 0 at half the content step, at least 1
						// pixel, only while it still has a positive offset.
						if(flMenu.getScrollX() > 0){
							iDifference = iDifference / 2;
							if(iDifference < 1 )
								iDifference = 1;
							
							flMenu.scrollBy( -iDifference, 0 );
						}
					}else
						bFastForward = true;

				}else{
					// Last step snaps exactly to full width instead of overshooting.
					llContent.scrollTo( -iMaxMenuWidth, 0 );
				}
				iCurPos = -llContent.getScrollX();
				
				if(bFastForward)
					mHandler.post(rShowMenu);
				else
					mHandler.postDelayed(rShowMenu, iLoopDuration);
			}
			else{
				// Finished: snap both views to their open positions before replaying a queued
				// request.
				bMenuVisible = true;
				iMenuTransition = MENU_IDLE;
				
				llContent.scrollTo( -iMaxMenuWidth, 0 );
				flMenu.scrollTo( 0, 0 );
				nextAction();
			}
        }
    };
	
	/* ================== CLOSE MENU ROUTINE =================== */
    private Runnable rHideMenu = new Runnable() {
        public void run() {
            if(iCurPos>0){
				// Mirror of the opening curve: the target shift falls from full width toward 0.
				int iTargetPos = iMaxMenuWidth - ( getScrollDistance(iMaxMenuWidth, iCurTime ) );
				boolean bFastForward = false;				
				iCurTime += iMenuSpeed;
				
				if( iTargetPos > 0 ){
					if(iTargetPos<iCurPos){
						int iDifference = ( iCurPos - iTargetPos );
						llContent.scrollBy( iDifference, 0 );
						flMenu.scrollBy( iDifference/2, 0 );
					}else
						bFastForward = true;
				}else{
					llContent.scrollTo(0,0);
				}
				iCurPos = -llContent.getScrollX();
				if(bFastForward)
					mHandler.post(rHideMenu);
				else
					mHandler.postDelayed(rHideMenu, iLoopDuration);
			}else{
				bMenuVisible = false;
				iMenuTransition = MENU_IDLE;
				
				llContent.scrollTo(0,0);
				// The hidden menu is parked at half the width so the next opening can slide it
				// back to 0.
				flMenu.scrollTo( iMaxMenuWidth / 2, 0 );
				flMenu.setVisibility(View.GONE);
				
				nextAction();
			}
        }
    };
	
	// runs the action queued while a transition was in progress
	private void nextAction(){
		// Runs after iMenuTransition is set to idle, so showMenu or hideMenu starts a new
		// animation rather than queuing again.
		switch(iNextAction){
			case MENU_OPENING:
				if(!bMenuVisible )
					showMenu();
				break;
			case MENU_CLOSING:
				if(bMenuVisible )
					hideMenu();
		}
		
		iNextAction = MENU_IDLE;
	}
	
	// ease-out curve: x * ((t - 1)^5 + 1)
	private int getScrollDistance(int x, double t){
		// t = 1 gives x and small t gives little; e.g. x = 500, t = 0.04: (-0.96)^5 is about
		// -0.815, so 92.
		return (int) (x * (Math.pow((t-1.0), 5.0) + 1.0));
	}
	
	/**
	 * If the layout has no width yet, retries after 1 s; if a transition is running, queues the
	 * request; otherwise refreshes the menu fragment and starts rShowMenu after 16 ms.
	 */
	public void showMenu(){
		if(bMenuEnabled ){
			if(!isLayoutReady() ){
				iResumeMenuAction = MENU_OPENING;
				mHandler.postDelayed(rResumeMenu, 1000 );
			}
			else{
				iResumeMenuAction = MENU_IDLE;
				if(iMenuTransition == MENU_IDLE ){
					iMenuTransition = MENU_OPENING;
					if(menuListFrag != null)
						menuListFrag.onRefreshMenu();
				
					iCurTime = iMenuSpeed;
					// Read from the view so the animation continues from wherever a drag left the
					// content.
					iCurPos = -llContent.getScrollX();
					flMenu.setVisibility(View.VISIBLE);
					mHandler.postDelayed(rShowMenu, 16);
				}else
					iNextAction = MENU_OPENING;
			}	
		}
	}
	
	// hide menu from user screen
	public void hideMenu(){
	
		if(bMenuEnabled ){
			if(!isLayoutReady() ){
				iResumeMenuAction = MENU_CLOSING;
				mHandler.postDelayed(rResumeMenu, 1000 );
			}
			else{
				iResumeMenuAction = MENU_IDLE;
				if(iMenuTransition == MENU_IDLE ){
					iMenuTransition = MENU_CLOSING;
					iCurTime = iMenuSpeed;
					iCurPos = -llContent.getScrollX();
					mHandler.postDelayed(rHideMenu,16);
				}
				else
					iNextAction = MENU_CLOSING;
			}
		}
	}
	
	
	/**
	 * Snaps straight to the fully open state without animation, retrying every 20 ms until the
	 * layout has a width.
	 */
	public void restoreMenuState(){
		if(bMenuEnabled ){
			if(!isLayoutReady() ){
				iResumeMenuAction = MENU_RESTORE;
				mHandler.postDelayed(rResumeMenu, 20 );
				Util.AutoLog("restoreMenuState : Layout not ready");
			}else{
				iResumeMenuAction = MENU_IDLE;
				Util.AutoLog( "restoreMenuState:" +  iCurPos + "/" + iMaxMenuWidth  );
				flMenu.setVisibility(View.VISIBLE);
				flMenu.scrollTo(0,0);
				llContent.scrollTo( -iMaxMenuWidth, 0 );
				iCurPos = iMaxMenuWidth;
				bMenuVisible = true;
			}
			
		}
	}
	
	/**
	 * Positive dX shifts the content right, toward open. A move is applied only if the shift stays
	 * inside 0..iMaxMenuWidth; e.g. shift 100 with dX -30 gives 70, but dX -150 is ignored.
	 */
	public void dragMenu(int dX){
		if(!isLayoutReady() )
			return;
		
		if(dX < 0 ){
			if(Math.abs(llContent.getScrollX() ) > Math.abs(dX) ){	
				llContent.scrollBy( -dX, 0 );
				flMenu.scrollBy( -dX / 2, 0 );
			}
		}else{
			if( iMaxMenuWidth > (Math.abs(llContent.getScrollX())  + Math.abs(dX)) ){
				llContent.scrollBy( -dX, 0 );
				flMenu.scrollBy( -dX / 2, 0 );
			}
		}
		
	}
	
	/**
	 * An open menu needs more than 75% of the width to stay open, and a closed one more than 25%
	 * to open; e.g. with width 400, an open menu dragged back to 290 closes.
	 */
	public void finishDragging(){
		if(bMenuVisible ){
			if( Math.abs(llContent.getScrollX() ) > (iMaxMenuWidth * 0.75 ) ){
				showMenu();
			}else
				hideMenu();
		}else{
			if( Math.abs(llContent.getScrollX() ) > (iMaxMenuWidth * 0.25 ) ){
				showMenu();
			}else
				hideMenu();
		}
	}
	
	/**
	 * True when x lies beyond the content's current shift, on the moved content, and y is below
	 * the top 50 pixels.
	 */
	public boolean isTouchingMenu(float x,float y){
		Util.AutoLog("llContent X " + llContent.getScrollX());
		boolean result = false;
		float curScrollX = Math.abs(llContent.getScrollX());
		if(curScrollX < x && y > 50){
			result = true;
			Util.AutoLog("IsTouching " + result);
		}
		return result;
	}
	
	public boolean isTouchingEdge(float x,float y){
		boolean result = false;
		// A touch within 30 pixels of the left edge, below the top 50 pixels.
		if(x < 30 && y > 50){
			result = true;
			Util.AutoLog("IsTouching " + result);
		}
		return result;
	}

	

	public void resumeMenu(){
		
		switch(iResumeMenuAction){
			case MENU_IDLE:
				break;
			case MENU_OPENING:
				showMenu();
				break;
			case MENU_CLOSING:
				hideMenu();
				break;
			case MENU_RESTORE:
				restoreMenuState();
			    break;
		}
	}
	
	public void setMenuListFragment(ItemListFragment menuListFrag){
		this.menuListFrag = menuListFrag;
	}
	
	/**
	 * Returns early on a null root, leaving the views null. The root must be a
	 * SlidingMenuRootView, since the menu registers itself there for touch routing.
	 */
	public SlidingMenu(Context context, RelativeLayout rlRootView) {
		
		if(rlRootView == null)
			return;
		
		mContext = context;
		
		// View Initialization
		flMenu = (ViewGroup) rlRootView.findViewById(R.id.item_list);
		llContent = (LinearLayout) rlRootView.findViewById(R.id.llContent);


		((SlidingMenuRootView)rlRootView).setSlidingMenu(this);
		
		// Position Initialization
		iCurPos = -llContent.getScrollX();
		
		// Menu Initialization
		bMenuInit = false;
		// The menu starts hidden; isLayoutReady makes it visible again once the content has a
		// width.
		flMenu.setVisibility(View.GONE);
		bMenuVisible = false;
		iMenuTransition = MENU_IDLE;
		iMaxMenuWidth = 300; 
		
		contentLayoutWidth = 0;
		bMenuEnabled = true;
		iResumeMenuAction = MENU_IDLE;

	}
	
	public boolean isVisible(){
		return bMenuVisible;
	}
	
	public int getMenuState(){
		return iMenuTransition;
	}
	

	
	public void setMenuEnabled(boolean bVal){
		
		bMenuEnabled = bVal;

	}
	
	/**
	 * False until the content has a width. On each width change, the menu width is set to 250 dp,
	 * or to width minus 100 dp if the content is narrower; e.g. density 2 and width 400 gives 400
	 * - 200 = 200.
	 */
	public boolean isLayoutReady(){
		boolean retVal = false;
		
		int iContentWidth = llContent.getWidth();
		
		if( iContentWidth > 0) {
			
			if(iContentWidth != contentLayoutWidth){
			    contentLayoutWidth = iContentWidth;
				// Init Menu Width
                float scale = mContext.getResources().getDisplayMetrics().density;
                Util.AutoLog("Scale " + scale);
                iMaxMenuWidth = (int) (250 * scale);
                
                if(iContentWidth < iMaxMenuWidth )
                	iMaxMenuWidth = (int)(iContentWidth - 100 * scale);
				
				if(!bMenuInit ){
					// Only on the first sizing: park the menu near half width, as in the hidden
					// state.
					flMenu.scrollTo(iMaxMenuWidth/2 - 5, 0);
					bMenuInit = true;
					Util.AutoLog("Menu Init");				
				}
				Util.AutoLog( "MaxMenuWidth" + iMaxMenuWidth );
			}
            
            
            // The layout params class must match the parent layout type, so it is chosen from the
            // current params.
            if(flMenu.getLayoutParams() instanceof RelativeLayout.LayoutParams ){
            	flMenu.setLayoutParams(new RelativeLayout.LayoutParams( iMaxMenuWidth - iMenuSpacing , RelativeLayout.LayoutParams.MATCH_PARENT ) );
            }else if(flMenu.getLayoutParams() instanceof LinearLayout.LayoutParams ){
            	flMenu.setLayoutParams(new LinearLayout.LayoutParams( iMaxMenuWidth - iMenuSpacing , RelativeLayout.LayoutParams.MATCH_PARENT ) );
            }
			
			flMenu.setVisibility(View.VISIBLE);
			retVal = true;
		}

		
		return retVal;
	}
	
	/**
	 * Drops pending frames and retries so no Runnable touches the views after teardown.
	 */
	public void onDestroy() {
		if(mHandler !=null )	{
			
			mHandler.removeCallbacks(rHideMenu);
			mHandler.removeCallbacks(rShowMenu);
			mHandler.removeCallbacks(rResumeMenu);
		}
	}

    /**
     * States stored in iMenuTransition, iNextAction and iResumeMenuAction; MENU_RESTORE is used
     * only for resume.
     */
    public static final int MENU_IDLE = 0;
    public static final int MENU_CLOSING = 1;
    public static final int MENU_OPENING  = 2;
	public static final int MENU_RESTORE = 3;
}
