// Stand-in for Vuforia's Vec3F, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class Vec3F {
	private final float[] data;

	Vec3F(float x, float y, float z) { data = new float[] {x, y, z}; }

	public float[] getData() { return data; }
}
