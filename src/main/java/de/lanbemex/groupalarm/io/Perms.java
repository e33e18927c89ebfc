package de.lanbemex.groupalarm.io;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * Accounts allowed to trigger alarms and to see feedback, each mapped to its api token.
 */
public class Perms {
	public final Map<String, String> alert = new TreeMap<>();
	public final Map<String, String> feedback = new TreeMap<>();

	/**
	 * Result of the latest successful load, passed back on the next one. It is static, so all
	 * callers share it.
	 */
	private static Perms last;

	/**
	 * Loads the permissions of every account; the last result is handed in again, so accounts that
	 * are no longer known are revoked from it.
	 */
	public static void load(Context context, final ResponseListener<Perms> listener) {
		CommService.getConnector(context).getPermissions(last, new ResponseListener<Perms>() {
			@Override
			public void response(Perms perms) throws Exception {
				// Stored before the listener runs, so it is kept even if the listener throws.
				last = perms;
				listener.response(perms);
			}

			@Override
			public void error(Throwable e) {
				listener.error(e);
			}
		});
	}
}
