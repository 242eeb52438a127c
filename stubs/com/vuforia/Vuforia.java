// Stand-in for Vuforia's Vuforia, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import android.app.Activity;

public final class Vuforia {
	/** DataSet reads its assets. */
	static volatile Activity activity;
	private static volatile boolean initialized;

	/** The key is not checked. */
	public static void setInitParameters(Activity activity, int flags, String key) {
		Vuforia.activity = activity;
	}

	/** Progress: 100 once an activity is set, else 0. */
	public static int init() {
		if (activity == null) return 0;
		initialized = true;
		return 100;
	}

	public static boolean isInitialized() { return initialized; }

	public static void deinit() { initialized = false; }

	public static void onResume() {}
	public static void onPause() {}
	public static void onSurfaceCreated() {}
	public static void onSurfaceChanged(int width, int height) {}

	public static boolean requiresAlpha() { return false; }
}
