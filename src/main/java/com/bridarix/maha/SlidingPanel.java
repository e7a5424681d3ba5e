/*
 * A LinearLayout that reads its animation duration from XML attributes and loads a fade animation
 * when it is built from a layout. A nested SavedState carries one int alongside the base view
 * state through a Parcel.
 */
package com.bridarix.maha;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	private boolean opened = false;
	private Animation animation = null;
	
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Setting the 'duration' using custom attribute
		TypedArray styledattrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		
		// If the layout does not set the attribute, the duration stays at 300.
		duration = styledattrs.getInt(R.styleable.SlidingPanel_duration, 300); // 300 is default
		// The values must be read before recycle, because the TypedArray may not be used after it.
		styledattrs.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Saved state of a {@link SlidingPanel}.
	 */
	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int state;

		private SavedState(Parcel in) {
			super(in);
			// The base state is read first and the int after it, the same order writeToParcel
			// writes them, so the fields line up.
			state = in.readInt();
		}

		SavedState(Parcel in, byte marker) {
			this(in);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}
	}
}
