// Stand-in for Vuforia's Renderer, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class Renderer {
	private static final Renderer INSTANCE = new Renderer();
	private volatile VideoBackgroundConfig config;

	public static Renderer getInstance() { return INSTANCE; }

	public void setVideoBackgroundConfig(VideoBackgroundConfig config) { this.config = config; }

	public void begin(State state) {}

	public void end() {}

	/** A frame is available while the camera is started. */
	public boolean updateVideoBackgroundTexture(GLTextureUnit unit) {
		return CameraDevice.getInstance().started;
	}
}
