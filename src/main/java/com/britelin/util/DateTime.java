package com.britelin.util;

import java.util.Date;

/** Date and time text. */
public final class DateTime {

	private DateTime() {
	}

	/** @return date as xs:dateTime text in UTC, for example 2024-05-01T10:00:00Z */
	public static String serializeDateTime(Date date) {
		return date.toInstant().toString();
	}
}
