/*
 * Stand-in for Firebase's instance ID service, which no package registry reachable here serves.
 * The ID is made once per installation and kept in the app's preferences; the push token is
 * derived from it, as no push server can be reached.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final String KEY = "firebase_instance_id";
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private String id;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized String getId() {
		FirebaseApp app = FirebaseApp.getInstance();
		// Without FirebaseApp this keeps the id in memory, while Firebase would throw.
		if (app == null) {
			if (id == null)
				id = UUID.randomUUID().toString();
			return id;
		}
		SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase", Context.MODE_PRIVATE);
		String stored = prefs.getString(KEY, null);
		if (stored == null) {
			stored = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, stored).apply();
		}
		return stored;
	}

	public String getToken() {
		return "token-" + getId();
	}
}
