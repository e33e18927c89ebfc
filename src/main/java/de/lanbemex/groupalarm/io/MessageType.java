/*
 * Lists the message kinds, each with a numeric constant, a letter, a word, a display label, and
 * small, large and circle drawable resources. Each of the three get lookups matches one of those
 * keys and falls back to TYPE_ALERT for anything unknown.
 */
package de.lanbemex.groupalarm.io;

import de.lanbemex.groupalarm.R;

public enum MessageType {
	TYPE_ALERT(-1, 'A', "alarm", "Alarm", R.drawable.ic_alarm_weiss_35x35, R.drawable.ic_alarm_weiss_100x100, R.drawable.create_alarm_title_image),
	TYPE_INFO(-2, 'I', "info", "Infomeldung", R.drawable.ic_info_i_weiss_28x28, R.drawable.ic_info_i_weiss, R.drawable.info_push_title_image),
	TYPE_WEATHER(-3, 'W', "meteo", "Wettermeldung", R.drawable.ic_wetter_weiss_35x35, R.drawable.ic_wetter_weiss, R.drawable.weather_push_title_image),
	TYPE_SYSTEM(-4, 'S', "system", "Systemmeldung", R.drawable.ic_system_check_weiss_24x24, R.drawable.ic_system_check_weiss, R.drawable.system_push_title_image),
	/**
	 * Call shares the alert's label and images but has its own keys, so the lookups still tell it
	 * apart.
	 */
	TYPE_CALL(-5, 'C', "call", "Alarm", R.drawable.ic_alarm_weiss_35x35, R.drawable.ic_alarm_weiss_100x100, R.drawable.create_alarm_title_image),
	;

	public final int constant;
	public final char letter;
	public final String word, display;
	public final int smallRes, largeRes, circleRes;
	
	private MessageType(int constant, char letter, String word, String display, int smallRes, int largeRes, int circleRes) {
		this.constant = constant;
		this.letter = letter;
		this.word = word;
		this.display = display;
		this.smallRes = smallRes;
		this.largeRes = largeRes;
		this.circleRes = circleRes;
	}
	
	static MessageType get(int constant) {
		for (MessageType type : values())
			if (constant == type.constant)
				return type;
		return TYPE_ALERT;
	}
	
	public static MessageType get(char letter) {
		for (MessageType type : values())
			if (letter == type.letter)
				return type;
		return TYPE_ALERT;
	}
	
	public static MessageType get(String word) {
		for (MessageType type : values())
			if (type.word.equals(word))
				return type;
		return TYPE_ALERT;
	}
}
