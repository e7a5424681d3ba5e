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
	
	/**
	 * Created during field initialisation, before the constructor body runs.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Setting the 'duration' using custom attribute
		TypedArray styledattrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		
		// Index 0 is the first attribute of the SlidingPanel styleable. Without that attribute the
		// duration is 300 ms.
		duration = styledattrs.getInt(0, 300); // 300 is default
		styledattrs.recycle();
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		String message = "SlidingPanel construct isOpen: " + opened;
	}

	/**
	 * Saved state of a {@link SlidingPanel}.
	 */
	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
		int state;

		private SavedState(Parcel in) {
			super(in);
			// Reads must match writeToParcel's order: superclass state first, then the int.
			state = in.readInt();
		}

		/**
		 * The marker byte is not read; it only gives this constructor a different signature.
		 */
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
