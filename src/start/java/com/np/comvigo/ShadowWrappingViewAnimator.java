/*
 * Robolectric shadow for ViewAnimator that maps an index outside the child range before passing it
 * to Robolectric's own setDisplayedChild.
 */
package com.np.comvigo;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Host part: Android's ViewAnimator.setDisplayedChild wraps an index past either end (below 0 to
 * the last child); Robolectric's shadow does not, so this restores the platform's behaviour.
 */
@Implements(ViewAnimator.class)
public class ShadowWrappingViewAnimator extends ShadowViewAnimator {
	@RealObject
	ViewAnimator real;

	@Implementation
	@Override
	protected void setDisplayedChild(int i) {
		int n = real.getChildCount();
		// Any index at or past n becomes 0, and any negative one becomes n - 1; with 3 children, 5
		// gives 0 and -4 gives 2. This is a jump to the opposite end, not a modulo.
		super.setDisplayedChild(i >= n ? 0 : i < 0 ? n - 1 : i);
	}
}
