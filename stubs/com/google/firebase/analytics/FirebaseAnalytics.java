package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, written for this project: logEvent writes the event and its
 * parameters to the log instead of sending them.
 */
public class FirebaseAnalytics {
	public static final String LOG_TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder line = new StringBuilder("event ").append(name);
		if (params != null) {
			for (String key : params.keySet()) line.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i(LOG_TAG, line.toString());
	}
}
