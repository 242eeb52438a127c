// Stand-in for Vuforia's Trackable, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public abstract class Trackable {
	private final String name;

	Trackable(String name) { this.name = name; }

	public String getName() { return name; }
}
