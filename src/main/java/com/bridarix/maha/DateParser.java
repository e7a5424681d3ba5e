package com.bridarix.maha;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds and tags: RFC 822 dates as feeds give them, ISO dates, and a bare year.
 */
public final class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssX",
		"yyyy-MM-dd",
		"yyyy",
	};

	private DateParser() {
	}

	/**
	 * Null for a null or unparsable text.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
