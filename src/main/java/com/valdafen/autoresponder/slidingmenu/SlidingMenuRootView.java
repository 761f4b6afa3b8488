/*
 * A root layout that decides when a touch gesture drives the sliding menu instead of reaching
 * child views. On a down event while the menu is idle, it starts a drag if the menu is open and
 * the touch falls on the shifted content, or if the touch is at the left edge. Returning true from
 * the intercept hands the rest of the gesture to onTouchEvent. There, moves are passed to
 * dragMenu, and a release either settles the menu or, for a tap, closes an open one.
 */
package com.valdafen.autoresponder.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.valdafen.autoresponder.Util;

public class SlidingMenuRootView extends RelativeLayout{	
	
	private float lastX;
	
	private float firstX;

	private float lastY;
	
	private boolean isDragging;
	
	private SlidingMenu slidingmenu = null;

    public SlidingMenuRootView(Context context) {
        super(context);
		isDragging = false;
    }

    public SlidingMenuRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
		isDragging = false;
    }

    public SlidingMenuRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		isDragging = false;
    }

	
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev){
		// isDragging carries over between events; only down, up and cancel change it here.
		int action = ev.getAction();
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				break;
				
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				firstX = lastX;
				lastY = ev.getY();
				Util.AutoLog("lastX " + lastX);
				if(slidingmenu == null)
					break;
				
				// Touches during an open or close animation never start a drag.
				if(slidingmenu.getMenuState() != SlidingMenu.MENU_IDLE )
					break;
				
				if(slidingmenu.isVisible() && slidingmenu.isTouchingMenu(lastX,lastY)){
					isDragging = true;
					Util.AutoLog("isDragging true");
				}else{
					if(slidingmenu.isTouchingEdge(lastX,lastY)){
						isDragging = true;
					}
				}			
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
					isDragging = false;
					Util.AutoLog("isDragging false");
					break;
			}
			
		
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// If we're not dragging don't bother to stick around
		if (!isDragging)
			result = super.onTouchEvent(event);
		else{
			Util.AutoLog("RootView-onTouch");
			// Change since the previous event, so each move passes only the increment.
			int dx = (int) (event.getX() - lastX);
			lastX = event.getX();
			
			Util.AutoLog("dx " + dx);
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					slidingmenu.dragMenu(dx);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// A tap is a release at exactly the down position.
					if(lastX == firstX ){ // no dragging
						if(!slidingmenu.isVisible() ){
							// A tap with the menu closed falls through to normal RelativeLayout
							// handling.
							isDragging = false;
							return super.onTouchEvent(event);
						}else
							slidingmenu.hideMenu();
					}else{
						slidingmenu.finishDragging();
					}
					isDragging = false;
					break;
				default:
					break;
			}
			// The whole dragging gesture is consumed here.
			result = true;
		}

		return result;
	}
	
	public void setSlidingMenu(SlidingMenu slidingMenu)
	{
		slidingmenu = slidingMenu;
	}

}
