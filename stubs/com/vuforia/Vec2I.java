// Stand-in for Vuforia's Vec2I, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class Vec2I {
	public Vec2I(int x, int y) {}
}
