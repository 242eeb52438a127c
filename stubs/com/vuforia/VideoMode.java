// Stand-in for Vuforia's VideoMode, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class VideoMode {
	private final int width, height;

	VideoMode(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
