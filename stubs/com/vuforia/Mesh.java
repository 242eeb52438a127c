// Stand-in for Vuforia's Mesh, written for this project: only what VuforiaEngine calls.
package com.vuforia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Direct buffers in native byte order, each at position 0. */
public class Mesh {
	private final ByteBuffer positions, uvs, triangles;
	private final int numTriangles;

	/** 3 floats per position, 2 per UV, 3 16-bit indices per triangle. */
	Mesh(float[] positions, float[] uvs, short[] triangles) {
		this.positions = allocate(positions.length * 4);
		this.positions.asFloatBuffer().put(positions);
		this.uvs = allocate(uvs.length * 4);
		this.uvs.asFloatBuffer().put(uvs);
		this.triangles = allocate(triangles.length * 2);
		this.triangles.asShortBuffer().put(triangles);
		numTriangles = triangles.length / 3;
	}

	private static ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public ByteBuffer getPositions() { return positions; }

	public ByteBuffer getUVs() { return uvs; }

	public ByteBuffer getTriangles() { return triangles; }

	public int getNumTriangles() { return numTriangles; }
}
