/*
 * Holds a GL program id and the attribute, matrix and sampler locations that renderBg binds.
 */
package com.lorvoza.ar;

public class Shader {
    public int programId;
    public int vertexHandle;
    public int texCoordHandle;
    public int projMatrixHandle;
    public int texSampler2dHandle;

}
