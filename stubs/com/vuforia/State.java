// Stand-in for Vuforia's State, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import java.util.List;

public class State {
	private final List<TrackableResult> results;

	State(List<TrackableResult> results) { this.results = results; }

	public int getNumTrackableResults() { return results.size(); }

	public TrackableResult getTrackableResult(int index) { return results.get(index); }
}
