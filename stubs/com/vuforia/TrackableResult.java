// Stand-in for Vuforia's TrackableResult, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class TrackableResult {
	private final Trackable trackable;
	private final Matrix34F pose;

	TrackableResult(Trackable trackable, Matrix34F pose) {
		this.trackable = trackable;
		this.pose = pose;
	}

	/** Row-major 3x4, target to camera. */
	public Matrix34F getPose() { return pose; }

	public Trackable getTrackable() { return trackable; }
}
