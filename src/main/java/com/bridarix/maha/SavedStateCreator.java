/*
 * Parcelable.Creator used when a parcel is read back, building each SlidingPanel.SavedState from
 * the parcel and making arrays of them.
 */
package com.bridarix.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SlidingPanel.SavedState instances from parcels.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel.SavedState> {

	@Override
	public SlidingPanel.SavedState createFromParcel(Parcel in) {
		return new SlidingPanel.SavedState(in, (byte) 0);
	}

	@Override
	public SlidingPanel.SavedState[] newArray(int size) {
		// Every slot of the new array starts as null; the caller fills them.
		return new SlidingPanel.SavedState[size];
	}
}
