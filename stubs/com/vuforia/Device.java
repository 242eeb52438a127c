// Stand-in for Vuforia's Device, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public class Device {
	private static final Device INSTANCE = new Device();
	private final RenderingPrimitives primitives = new RenderingPrimitives();

	public static Device getInstance() { return INSTANCE; }

	public RenderingPrimitives getRenderingPrimitives() { return primitives; }
}
