/*
 * Builds four horizontal slide animations once and hands the same Animation objects to every
 * caller through a lazily created, synchronized singleton. Each one slides a view by whole parent
 * widths over 300 ms, with an accelerating interpolator. Pairing in-from-right with out-to-left
 * makes the incoming view push the old one out to the left, and the other pair does the reverse.
 */
package com.np.comvigo.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations used when switching tabs.
 */
public final class AnimationManager {

	private static final int ANIMATION_DURATION = 300;

	private static AnimationManager INSTANCE = null;

	private Animation mInFromRightAnimation;
	private Animation mOutToLeftAnimation;
	private Animation mInFromLeftAnimation;
	private Animation mOutToRightAnimation;

	private AnimationManager() {
		// Deltas are fractions of the parent's width: 1.0 starts one full width to the right, -1.0
		// ends one full width to the left, and 0 is the resting place.
		mInFromRightAnimation = buildAnimation(1.0f, 0.0f);
		mOutToLeftAnimation = buildAnimation(0.0f, -1.0f);
		mInFromLeftAnimation = buildAnimation(-1.0f, 0.0f);
		mOutToRightAnimation = buildAnimation(0.0f, 1.0f);
	}

	public static synchronized AnimationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AnimationManager();
		}
		return INSTANCE;
	}

	private static Animation buildAnimation(float fromXDelta, float toXDelta) {
		// Both Y deltas are 0, so the view only moves sideways.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromXDelta, Animation.RELATIVE_TO_PARENT, toXDelta,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}

	public Animation getInFromRightAnimation() {
		return mInFromRightAnimation;
	}

	public Animation getOutToLeftAnimation() {
		return mOutToLeftAnimation;
	}

	public Animation getInFromLeftAnimation() {
		return mInFromLeftAnimation;
	}

	public Animation getOutToRightAnimation() {
		return mOutToRightAnimation;
	}
}
