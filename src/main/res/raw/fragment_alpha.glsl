// A video with alpha carries colour in the left half of the frame and alpha (as grey) in the right.
#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 texCoord;
uniform samplerExternalOES texSamplerOES;

void main() {
    vec2 colourCoord = vec2(texCoord.x * 0.5, texCoord.y);
    vec3 colour = texture2D(texSamplerOES, colourCoord).rgb;
    float alpha = texture2D(texSamplerOES, colourCoord + vec2(0.5, 0.0)).r;
    gl_FragColor = vec4(colour, alpha);
}
