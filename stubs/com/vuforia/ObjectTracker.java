// Stand-in for Vuforia's ObjectTracker, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class ObjectTracker extends Tracker {
	volatile boolean started;
	volatile DataSet active;

	public static int getClassType() { return 1; }

	public DataSet createDataSet() { return new DataSet(); }

	/** Only a loaded, not destroyed set. */
	public synchronized boolean activateDataSet(DataSet dataSet) {
		if (dataSet == null || dataSet.destroyed || dataSet.targets == null) return false;
		active = dataSet;
		return true;
	}

	/** Only the active set; it stops being tracked. */
	public synchronized boolean deactivateDataSet(DataSet dataSet) {
		if (dataSet == null || active != dataSet) return false;
		active = null;
		return true;
	}

	/** Refused for the active set; a destroyed set cannot be activated again. */
	public synchronized boolean destroyDataSet(DataSet dataSet) {
		if (dataSet == null || active == dataSet) return false;
		dataSet.destroyed = true;
		return true;
	}

	public void start() { started = true; }

	public void stop() { started = false; }
}
