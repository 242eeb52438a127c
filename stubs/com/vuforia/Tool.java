// Stand-in for Vuforia's Tool, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public final class Tool {
	/** Row-major 3x4 to column-major 4x4, adding the last row 0 0 0 1. */
	public static Matrix44F convert2GLMatrix(Matrix34F m) {
		float[] gl = new float[16];
		for (int i = 0; i < 12; i++) {
			gl[i % 4 * 4 + i / 4] = m.data[i]; // row i / 4, column i % 4
		}
		gl[15] = 1;
		return new Matrix44F(gl);
	}

	public static Matrix44F convertPose2GLMatrix(Matrix34F pose) { return convert2GLMatrix(pose); }

	/**
	 * Rows 0 and 1 come from the projection; row 2 maps z in [near, far] to [-1, 1] after the
	 * divide by w; row 3 (0 0 1 0) makes w = z, for a camera looking along +z.
	 */
	public static Matrix44F convertPerspectiveProjection2GLMatrix(Matrix34F projection, float near,
			float far) {
		float[] p = projection.data;
		return new Matrix44F(new float[] {
				p[0], p[4], 0, 0,
				p[1], p[5], 0, 0,
				p[2], p[6], (far + near) / (far - near), 1,
				p[3], p[7], -2 * far * near / (far - near), 0});
	}
}
