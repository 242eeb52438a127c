// Stand-in for Vuforia's VideoBackgroundConfig, written for this project: only what VuforiaEngine calls.
package com.vuforia;

/** The stand-in renderer ignores these settings. */
public class VideoBackgroundConfig {
	public void setPosition(Vec2I position) {}

	public void setSize(Vec2I size) {}

	public void setEnabled(boolean enabled) {}
}
