package com.bridarix.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of a {@link SlidingPanel}.
 */
class SlidingPanel$SavedState extends View.BaseSavedState {
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	int state;

	private SlidingPanel$SavedState(Parcel in) {
		super(in);
		// Reads must match writeToParcel's order: superclass state first, then the int.
		state = in.readInt();
	}

	/**
	 * The marker byte is not read; it only gives this constructor a different signature.
	 */
	SlidingPanel$SavedState(Parcel in, byte marker) {
		this(in);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(state);
	}
}
