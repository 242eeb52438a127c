// An opaque video frame from the external OES texture.
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 texCoord;
uniform samplerExternalOES texSamplerOES;

void main() {
    gl_FragColor = texture2D(texSamplerOES, texCoord);
}
