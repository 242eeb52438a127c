// Stand-in for Vuforia's Tracker, written for this project: only what VuforiaEngine calls.
package com.vuforia;

public abstract class Tracker {}
