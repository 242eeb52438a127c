// Stand-in for Vuforia's Matrix44F, written for this project: only what VuforiaEngine calls.
package com.vuforia;

/** 4x4, column-major as GL expects. */
public class Matrix44F {
	private final float[] data;

	Matrix44F(float[] data) { this.data = data; }

	public float[] getData() { return data; }
}
