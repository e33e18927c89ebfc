package de.lanbemex.groupalarm.utilities;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {

	/**
	 * Makes the span for one marked section of a text.
	 */
	public interface SpanFactory {
		/**
		 * @param builder the text with the markers of this and all earlier sections removed
		 * @param input   the text as it was given
		 * @param start   start of the section in builder
		 * @param end     end of the section in builder
		 * @param mode    the flags the span is set with
		 */
		Object create(SpannableStringBuilder builder, String input, int start, int end, int mode);
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read returns -1 at the end. Neither stream is closed here.
		for (int n; (n = in.read(buffer)) >= 0; )
			out.write(buffer, 0, n);
	}

	/**
	 * Reads to the end; the caller closes the stream.
	 */
	public static byte[] load(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Removes each pair of open and close markers and spans the text between them with the span
	 * the factory makes; an open marker without a close marker stays as it is.
	 */
	public static Spannable span(String text, String open, String close, SpanFactory factory) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int start;
		int from = 0;
		// Searching on from the end of the last span keeps its text from being read as markers
		// again. For example, "a*b*c" with "*" gives "abc" with a span over 1–2.
		while ((start = builder.toString().indexOf(open, from)) >= 0) {
			int end = builder.toString().indexOf(close, start + open.length());
			if (end < 0)
				break;
			// The close marker is removed first, so start still points at the open marker.
			builder.delete(end, end + close.length());
			builder.delete(start, start + open.length());
			// The removed open marker lay before end, so end moves left by its length.
			end -= open.length();
			int mode = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
			// The factory also gets the original text, where positions differ from start and end
			// once markers are removed.
			builder.setSpan(factory.create(builder, text, start, end, mode), start, end, mode);
			from = end;
		}
		return builder;
	}

	public static String[] flatten(String[][] arrays) {
		List<String> all = new ArrayList<>();
		for (String[] array : arrays)
			all.addAll(Arrays.asList(array));
		return all.toArray(new String[0]);
	}

	/**
	 * Compares with equals; a null value matches a null element.
	 */
	public static boolean contains(String[] array, String value) {
		return Arrays.asList(array).contains(value);
	}
}
