// Stand-in for Vuforia's TrackerManager, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class TrackerManager {
	private static final TrackerManager INSTANCE = new TrackerManager();
	final ObjectTracker objectTracker = new ObjectTracker();
	private final StateUpdater stateUpdater = new StateUpdater();

	public static TrackerManager getInstance() { return INSTANCE; }

	public Tracker initTracker(int type) {
		return type == ObjectTracker.getClassType() ? objectTracker : null;
	}

	public StateUpdater getStateUpdater() { return stateUpdater; }
}
