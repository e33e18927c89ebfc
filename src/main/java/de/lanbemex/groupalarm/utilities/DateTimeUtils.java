package de.lanbemex.groupalarm.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

	/**
	 * @return date and time in German form, e.g. "24.12.2026 18:30"
	 */
	public static String formatMilliseconds(long millis) {
		// A new formatter each call, as SimpleDateFormat is not thread-safe; uses the device time
		// zone.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(millis));
	}
}
