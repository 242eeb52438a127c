// Passes the quad's position through the model-view-projection matrix and its texture coordinate on.
attribute vec4 vertexPosition;
attribute vec2 vertexTexCoord;
uniform mat4 projectionMatrix;
varying vec2 texCoord;

void main() {
    gl_Position = projectionMatrix * vertexPosition;
    texCoord = vertexTexCoord;
}
