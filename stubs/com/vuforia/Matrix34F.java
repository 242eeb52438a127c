// Stand-in for Vuforia's Matrix34F, written for this project: only what VuforiaEngine calls.
package com.vuforia;

/** 3x4, row-major. */
public class Matrix34F {
	final float[] data;

	Matrix34F(float[] data) { this.data = data; }
}
