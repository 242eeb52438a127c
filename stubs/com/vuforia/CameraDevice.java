// Stand-in for Vuforia's CameraDevice, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** One 1280x720 video mode; sees only the targets given to showTargets. */
public class CameraDevice {
	public static final class FOCUS_MODE {
		public static final int FOCUS_MODE_NORMAL = 0;
		public static final int FOCUS_MODE_TRIGGERAUTO = 1;
		public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
	}

	static final VideoMode VIDEO_MODE = new VideoMode(1280, 720);
	private static final CameraDevice INSTANCE = new CameraDevice();

	private volatile boolean open;
	volatile boolean started;
	/** Names of the targets in front of the camera. */
	volatile Set<String> shown = Collections.emptySet();

	public static CameraDevice getInstance() { return INSTANCE; }

	public void init() { open = true; }

	public void deinit() {
		started = false;
		open = false;
	}

	/** Starts only after init. */
	public void start() { started = open; }

	public void stop() { started = false; }

	/** There is only one mode. */
	public void selectVideoMode(int mode) {}

	public VideoMode getVideoMode(int mode) { return VIDEO_MODE; }

	public boolean setFocusMode(int mode) { return mode == FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO; }

	/**
	 * Stand-in-only call, not in the real SDK: puts the named targets in front of the camera,
	 * straight ahead (no rotation) at twice the target's width along +z, replacing those shown
	 * before; no names clears them. They are tracked if in the active data set.
	 */
	public void showTargets(String... names) { shown = new HashSet<>(Arrays.asList(names)); }
}
