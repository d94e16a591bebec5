package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that formats and parses in GMT, independent of the device time zone, so dates
 * read from the server JSON keep their calendar day. Without a locale, the default locale is used,
 * as by SimpleDateFormat.
 */
public class SimpleGMTDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public SimpleGMTDateFormat(String pattern) {
		this(pattern, Locale.getDefault());
	}

	public SimpleGMTDateFormat(String pattern, Locale locale) {
		super(pattern, locale);
		setTimeZone(GMT);
		// the calendar of SimpleDateFormat must use GMT as well
		getCalendar().setTimeZone(GMT);
	}
}
