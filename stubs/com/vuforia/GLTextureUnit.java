// Stand-in for Vuforia's GLTextureUnit, written for this project: only what VuforiaEngine calls.
package com.vuforia;

/** The stand-in puts no camera image in the unit. */
public class GLTextureUnit {
	public GLTextureUnit(int unit) {}
}
