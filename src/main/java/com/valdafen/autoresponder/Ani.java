/*
 * Builds a layout animation that fades each list child in over 500 ms, starting each child 0.3 of
 * that duration after the previous one.
 */
package com.valdafen.autoresponder;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;

public class Ani {

	public static LayoutAnimationController getListLayoutAniController() {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(500);
		set.addAnimation(animation);

		return new LayoutAnimationController(set, 0.3f);
	}
}
