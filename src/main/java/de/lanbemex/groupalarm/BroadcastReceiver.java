/*
 * Registered as an Android broadcast receiver, but onReceive ignores every intent it is given.
 */
package de.lanbemex.groupalarm;

import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
