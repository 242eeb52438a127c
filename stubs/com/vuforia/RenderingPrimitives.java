// Stand-in for Vuforia's RenderingPrimitives, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class RenderingPrimitives {
	/** A quad covering clip space, texture row 0 at the top. */
	private final Mesh background = new Mesh(
			new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0},
			new float[] {0, 1, 1, 1, 1, 0, 0, 0},
			new short[] {0, 1, 2, 2, 3, 0});

	public Mesh getVideoBackgroundMesh(int view) { return background; }

	/** Identity: the mesh is already in clip coordinates. */
	public Matrix34F getVideoBackgroundProjectionMatrix(int view, int coordinateSystem) {
		return new Matrix34F(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0});
	}

	/**
	 * Pinhole camera, focal length = video width in pixels, portrait (x spans the video height),
	 * giving clip x/z and y/z. Looks along +z with x right and y up.
	 */
	public Matrix34F getProjectionMatrix(int view, int coordinateSystem) {
		float w = CameraDevice.VIDEO_MODE.getWidth(), h = CameraDevice.VIDEO_MODE.getHeight();
		return new Matrix34F(new float[] {2 * w / h, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0});
	}
}
