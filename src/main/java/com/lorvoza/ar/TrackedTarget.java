/*
 * Mutable record for one tracked target: pose matrix, size (1,1,1 until set), movie path and name.
 */
package com.lorvoza.ar;

public class TrackedTarget {
    public float[] pose;
    public float[] size = new float[] {1, 1, 1};
    public String moviePath;
    public String name;
}
