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

	/** The set stops being tracked and cannot be activated again. */
	public synchronized void destroyDataSet(DataSet dataSet) {
		dataSet.destroyed = true;
		if (active == dataSet) active = null;
	}

	public void start() { started = true; }

	public void stop() { started = false; }
}
