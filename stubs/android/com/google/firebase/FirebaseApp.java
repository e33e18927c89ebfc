/*
 * Stand-in for Firebase's FirebaseApp, which no package registry reachable here serves. It only
 * remembers the application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;
	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FirebaseApp initializeApp(Context context) {
		instance = new FirebaseApp(context);
		return instance;
	}

	public static FirebaseApp getInstance() {
		// Before initializeApp this gives null, while Firebase throws IllegalStateException.
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
