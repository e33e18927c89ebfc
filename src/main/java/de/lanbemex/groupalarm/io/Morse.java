package de.lanbemex.groupalarm.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns text into a vibration pattern in International Morse code: a dot is one unit on, a dash
 * three; signs of a letter are one unit apart, letters three and words seven. The pattern starts
 * with the word gap, so that it can be repeated.
 */
public class Morse {
	/**
	 * Length of a dot in milliseconds; every pause and dash is a multiple of it.
	 */
	static final long UNIT = 200;

	private static final String[] LETTERS = {
			".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
			"-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--.."
	};

	private static final String[] DIGITS = {
			"-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."
	};

	/**
	 * @return pause, on, pause, on… in milliseconds; characters without a code count as a word gap
	 */
	public static long[] parseDurationPattern(String text) {
		List<Long> pattern = new ArrayList<>();
		long pause = 7 * UNIT;
		// Locale.US keeps the upper-casing the same on every device. Letters outside A–Z, such as
		// umlauts, have no code and count as a word gap.
		for (char c : text.toUpperCase(Locale.US).toCharArray()) {
			String code = c >= 'A' && c <= 'Z' ? LETTERS[c - 'A'] : c >= '0' && c <= '9' ? DIGITS[c - '0'] : null;
			if (code == null) {
				// The gap is set, not added, so several characters without a code still give a
				// single 7-unit pause.
				pause = 7 * UNIT;
				continue;
			}
			for (char sign : code.toCharArray()) {
				pattern.add(pause);
				pattern.add(sign == '-' ? 3 * UNIT : UNIT);
				pause = UNIT;
			}
			// For example, "ET" gives {1400, 200, 600, 600}: the word gap and a dot, then the
			// letter gap and a dash. Empty text gives an empty array.
			pause = 3 * UNIT;
		}
		long[] result = new long[pattern.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = pattern.get(i);
		return result;
	}
}
