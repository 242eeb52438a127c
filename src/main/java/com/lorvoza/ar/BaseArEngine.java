/*
 * Base for AR tracking engines. It stores surface size and the scene renderer, and builds the
 * shared background textured-quad shader. When the GL surface is created, the renderer's
 * prepareScene is called with the engine's alpha need. Subclasses supply tracking, data sets,
 * rendering and the list of tracked targets.
 */
package com.lorvoza.ar;

import android.app.Activity;
import android.opengl.GLES20;

import java.util.List;

import static android.opengl.GLES20.*;

public abstract class BaseArEngine {
	protected int width;
	protected int height;

	protected SceneRenderer sceneRenderer;
	protected Shader bgShader;


	/**
	 * Looks up the attribute and uniform locations used by drawTexturedQuad, with the sampler
	 * named texSampler2D here.
	 */
	protected Shader buildShader() {
		Shader shader = new Shader();
		shader.programId = loadShaders(VERTEX_SHADER, FRAGMENT_SHADER);

		glUseProgram(shader.programId);

		shader.vertexHandle = glGetAttribLocation(shader.programId, "vertexPosition");
		shader.texCoordHandle = glGetAttribLocation(shader.programId, "vertexTexCoord");
		shader.projMatrixHandle = glGetUniformLocation(shader.programId, "projectionMatrix");
		shader.texSampler2dHandle = glGetUniformLocation(shader.programId, "texSampler2D");

		glUseProgram(0);

		return shader;

	}


	/**
	 * Attribute and uniform names must match the lookups in buildShader and in the renderer's
	 * shaders.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 vertexPosition;" +
					"attribute vec2 vertexTexCoord;" +
					"varying vec2 texCoord;" +
					"uniform mat4 projectionMatrix;" +
					"void main()" +
					"{" +
					"gl_Position=projectionMatrix*vertexPosition;" +
					"texCoord=vertexTexCoord;" +
					"}";

	private static final String FRAGMENT_SHADER = "precision highp float;" +
			"varying vec2 texCoord;" +
			"uniform sampler2D texSampler2D;" +
			"void main()" +
			"{" +
			"gl_FragColor = texture2D(texSampler2D, texCoord);" +
			"}";


	/**
	 * Compiles both stages, attaches them and links, returning the program ID; the shader objects
	 * are left attached.
	 */
	public static int loadShaders(String vertexSource, String fragmentSource) {

		int vsID = createShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fsID = createShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		int shaderID = GLES20.glCreateProgram();
		GLES20.glAttachShader(shaderID, vsID);
		GLES20.glAttachShader(shaderID, fsID);
		GLES20.glLinkProgram(shaderID);

		return shaderID;
	}

	private static int createShader(int shaderType, String source) {
		int shaderId = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(shaderId, source);
		GLES20.glCompileShader(shaderId);

		return shaderId;
	}


	public abstract void loadDataSet(String pack);

	public abstract void unloadDataSet();

	public abstract boolean isInitialized();

	public void initAr(Activity activity, SceneRenderer scene) {
		this.sceneRenderer = scene;
	}

	public void detach() {
		sceneRenderer = null;
	}

	public abstract void resume();

	public abstract void pause();

	public void render() {
		// Renders at the size stored by surfaceChanged for the on-screen pass.
		render(width, height, false);
	}

	public abstract void render(int width, int height, boolean forRecording);

	/**
	 * Needs a current GL context, since it builds the program; without a scene renderer,
	 * prepareScene is skipped.
	 */
	public void surfaceCreated() {
		this.bgShader = buildShader();
		if (null != sceneRenderer)
			sceneRenderer.prepareScene(requiresAlpha());
	}

	public abstract void getTrackedTargets(List<TrackedTarget> targetBuffer);

	public void surfaceChanged(int width, int height) {
		this.width = width;
		this.height = height;

	}

	public boolean isMirrored() {
		return false;
	}

	public abstract boolean requiresAlpha();

	public String getQrCode() {
		return null;
	}
}
