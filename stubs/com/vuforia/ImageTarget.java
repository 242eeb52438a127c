// Stand-in for Vuforia's ImageTarget, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class ImageTarget extends Trackable {
	final float width, height;

	ImageTarget(String name, float width, float height) {
		super(name);
		this.width = width;
		this.height = height;
	}

	public Vec3F getSize() { return new Vec3F(width, height, 0); }
}
