/*
 * Collects three in-memory text logs (sent, received and general) that grow only while debug mode
 * is on. Each entry starts with the current time in the short German format, such as 14:05. The
 * flag and the buffers are static, so every caller shares them, and clear() swaps in empty
 * buffers.
 */
package de.lanbemex.groupalarm.io;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Debug {
	private static StringBuffer sSendBuffer;
	private static StringBuffer sReceivedBuffer;
	private static StringBuffer sLogBuffer;
	private static DateFormat sFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMANY);
	private static boolean sDebugMode = false;
	
	static {
		// The buffers must exist before any log or get call, so the first use of the class creates
		// them.
		clear();
	}

	public static void logSend(String text) {
		// Unlike the other two logs, no newline is appended here.
		if (sDebugMode)
			sSendBuffer.append(timePrefix()).append(": ").append(text);
	}

	public static void logReceived(String text) {
		if (sDebugMode)
			sReceivedBuffer.append(timePrefix()).append(": ").append(text).append("\n");
	}

	public static void log(String text) {
		if (sDebugMode)
			sLogBuffer.append(timePrefix()).append(": ").append(text).append('\n');
	}
	
	private static String timePrefix() {
		return sFormatter.format(new Date());
	}
	
	public static String getSendLog() {
		return sSendBuffer.toString();
	}
	
	public static String getReceivedLog() {
		return sReceivedBuffer.toString();
	}
	
	public static String getLog() {
		return sLogBuffer.toString();
	}
	
	public static void setEnabled(boolean enable) {
		sDebugMode = enable;
	}
	
	public static boolean isEnabled() {
		return sDebugMode;
	}
	
	public static void clear() {
		sSendBuffer = new StringBuffer();
		sReceivedBuffer = new StringBuffer();
		sLogBuffer = new StringBuffer();
	}
}
