package de.lanbemex.groupalarm.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.lanbemex.groupalarm.data.AlarmType;
import de.lanbemex.groupalarm.dialogs.RadioButtonDialog;

import java.util.Locale;

/**
 * Access to the global mute date and to the per alarm type settings, one preferences file per
 * AlarmType. Durations are stored as float seconds, the repeat count as a string, as the settings
 * screens store them; without a stored value the defaults come from RadioButtonDialog's options.
 */
public class PrefUtils {
	private static final String PREF_MUTE_UNTIL = "pref_mute_until";

	/**
	 * @return the settings of the alarm type with that type code, or null for a type without
	 * settings
	 */
	public static SharedPreferences typedPreferences(Context context, int type) {
		// NONE never gets a settings file; the first other type with a matching code wins.
		// Locale.US keeps the file name the same on every device.
		for (AlarmType alarmType : AlarmType.values())
			if (alarmType != AlarmType.NONE && alarmType.getType() == type)
				return context.getSharedPreferences("pref_" + alarmType.name().toLowerCase(Locale.US), Context.MODE_PRIVATE);
		return null;
	}

	public static boolean isAppMuted(Context context) {
		// Without a stored date the default 0 lies in the past, so the app is not muted. A past
		// date needs no removal.
		return System.currentTimeMillis() < PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_MUTE_UNTIL, 0L);
	}

	public static void saveDateForMute(Context context, long until) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_MUTE_UNTIL, until).apply();
	}

	public static void removeDateForMute(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_MUTE_UNTIL).apply();
	}

	/**
	 * Defaults to the first option, no repetition.
	 */
	public static int alarmRepeatCount(Context context, int type) {
		String fallback = RadioButtonDialog.repetitions[0].getTag();
		SharedPreferences prefs = typedPreferences(context, type);
		// parseInt throws NumberFormatException if the stored string is not a whole number.
		return Integer.parseInt(prefs == null ? fallback : prefs.getString("pref_alarm_repeat_count", fallback));
	}

	/**
	 * Defaults to the longest option.
	 */
	public static long alarmDurationMilli(Context context, int type) {
		return seconds(context, type, "pref_alarm_duration", RadioButtonDialog.durations[RadioButtonDialog.durations.length - 1].getTag());
	}

	/**
	 * Defaults to the shortest option.
	 */
	public static long alarmRepeatWaitMilli(Context context, int type) {
		return seconds(context, type, "pref_alarm_repeat_wait", RadioButtonDialog.waitingTimes[0].getTag());
	}

	private static long seconds(Context context, int type, String key, String fallback) {
		SharedPreferences prefs = typedPreferences(context, type);
		// The fallback is parsed even when a value is stored, since it is getFloat's default.
		float seconds = Float.parseFloat(fallback);
		if (prefs != null)
			seconds = prefs.getFloat(key, seconds);
		// Cut to whole milliseconds, e.g. 1.5 s gives 1500.
		return (long) (seconds * 1000);
	}
}
