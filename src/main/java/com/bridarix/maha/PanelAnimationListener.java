package com.bridarix.maha;

import android.view.animation.Animation;

/**
 * Listens to a SlidingPanel's animation; the panel reacts to none of its steps.
 */
final class PanelAnimationListener implements Animation.AnimationListener {

	final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
