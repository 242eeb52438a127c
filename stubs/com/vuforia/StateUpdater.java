// Stand-in for Vuforia's StateUpdater, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StateUpdater {
	/**
	 * The active data set's targets in front of the camera, straight ahead at twice their width;
	 * none unless the tracker and the camera are started.
	 */
	public State updateState() {
		List<TrackableResult> results = new ArrayList<>();
		ObjectTracker tracker = TrackerManager.getInstance().objectTracker;
		CameraDevice camera = CameraDevice.getInstance();
		DataSet active = tracker.active;
		Set<String> shown = camera.shown;
		if (tracker.started && camera.started && active != null) {
			for (ImageTarget target : active.targets) {
				if (shown.contains(target.getName())) {
					results.add(new TrackableResult(target, new Matrix34F(new float[] {
							1, 0, 0, 0,
							0, 1, 0, 0,
							0, 0, 1, 2 * target.width})));
				}
			}
		}
		return new State(results);
	}
}
