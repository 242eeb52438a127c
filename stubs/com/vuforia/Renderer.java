// Stand-in for Vuforia's Renderer, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class Renderer {
	private static final Renderer INSTANCE = new Renderer();

	public static Renderer getInstance() { return INSTANCE; }

	/** The camera image is never drawn, so its placement is not kept. */
	public void setVideoBackgroundConfig(VideoBackgroundConfig config) {}

	public void begin(State state) {}

	public void end() {}

	/** A frame is available while the camera is started. */
	public boolean updateVideoBackgroundTexture(GLTextureUnit unit) {
		return CameraDevice.getInstance().started;
	}
}
