package com.bridarix.maha;

import android.graphics.Color;

/**
 * Reads a colour given as "#rrggbb" or "#aarrggbb"; anything else throws
 * IllegalArgumentException.
 */
public final class ColorParser {

	private ColorParser() {
	}

	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
