package com.bridarix.maha;

/**
 * The styleable attribute sets of the app's custom views.
 */
final class StyleableResources {

	static final int[] SlidingPanel = R.styleable.SlidingPanel;

	private StyleableResources() {
	}
}
