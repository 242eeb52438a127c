/*
 * Shows a video on a quad anchored to each tracked AR marker and, while recording, draws watermark
 * overlays. The constructor reads settings and the pack's Content.xml, then wires MediaPlayer
 * listeners. prepareScene runs with a GL context and builds the movie texture, the watermark
 * texture, two shader programs and the Surface the player decodes into. Each frame,
 * onBeforeRenderScene latches the newest video frame and its texture coordinates. renderScene then
 * polls tracked targets, calls playMovie and draws the movie. movieState goes from Loading to
 * Loaded on the first rendered frame, to Playing FRAMES_TO_SKIP frames later, and to Done once the
 * marker has been lost long enough.
 */
package com.lorvoza.ar;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.lorvoza.BaseArActivity;
import com.lorvoza.R;
import com.lorvoza.data.Content;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Scanner;

import org.simpleframework.xml.core.Persister;

import static android.opengl.GLES20.*;

public class ArSceneRenderer implements SceneRenderer {
	private BaseArActivity activity;
	private Resources res;

	/**
	 * Pack name used to build asset paths under packs/<pack>/ and sent with each broadcast event.
	 */
	private String pack;
	/**
	 * Parsed Content.xml; stays null if reading it failed, and then playMovie derives every file
	 * name from the marker name.
	 */
	private Content movieMap;
	/**
	 * File name of the movie loaded into the player; playMovie compares against it to avoid
	 * reloading, and pause clears it.
	 */
	private String currentMovie;

	/**
	 * The player renders into this Surface, which wraps movieSurfaceTexture over movieTextureID;
	 * prepareScene recreates both.
	 */
	private Surface movieSurface;
	private SurfaceTexture movieSurfaceTexture;

	/**
	 * Spans -1..1 in x and y and is not final because the prepared listener swaps in an
	 * aspect-corrected quad.
	 */
	private Buffer quadVertices = fillBuffer(new float[]{
			-1.0f, -1.0f, 0.0f,  1.0f, -1.0f, 0.0f,  1.0f,  1.0f, 0.0f, -1.0f,  1.0f, 0.0f
	});

	/**
	 * Two triangles over the four corners in counter-clockwise order; every quad drawn here uses
	 * these indices.
	 */
	private final Buffer quadIndices = fillBuffer(new short[]{ 0, 1, 2, 2, 3, 0 });

	/**
	 * Twice the movie quad, so under the ortho bounds of -2..2 in drawViewportWatermark it spans
	 * the full viewport width.
	 */
	private final Buffer watermarkVertices = fillBuffer(new float[]{
			-2.0f, -2.0f, 0.0f,  2.0f, -2.0f, 0.0f,  2.0f,  2.0f, 0.0f, -2.0f,  2.0f, 0.0f
	});

	private final Buffer watermarkTexCoords = fillBuffer(new float[] {
			0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f
	});

	/**
	 * Corner UVs in the same order as the quad vertices; the mirrored set swaps u left to right.
	 */
	private final float[] texCoords = new float[]{ 0, 0, 1, 0, 1, 1, 0, 1 };
	private final float[] mirroredTexCoords = new float[] { 1, 0, 0, 0, 0, 1, 1, 1 };
	/**
	 * Overwritten every frame by updateMovieTexture with the SurfaceTexture-transformed UVs.
	 */
	private final float[] transformedTexCoords = new float[] { 0, 0, 1, 0, 1, 1, 0, 1 };
	private final float[] modelViewProjMatrix = new float[16];
	private final float[] uvTransformMatrix = new float[16];
	private final float[] watermarkProjMatrix = new float[16];
	/**
	 * One-element arrays because glGenTextures writes its IDs into an array.
	 */
	private int[] movieTextureID = new int[]{ 0 };
	private int[] watermarkTextureID = new int[]{ 0 };
	private int[] viewport = new int[4];

	private boolean useViewportWatermark, useTargetWatermark, showWatermarkOnScreen;
	/**
	 * watermarkAspect is bitmap width over height; markerAspect is target width over height, set
	 * in playMovie and read when the video is prepared.
	 */
	private float watermarkAspect = 1, markerAspect = 1;

	/**
	 * isActive gates playMovie between resume and pause; isRecording enables the watermark draws.
	 */
	private boolean isActive, isRecording;

	/**
	 * True for videos that carry alpha. For these, half the frame width counts toward the quad
	 * aspect, and the alpha shader is picked.
	 */
	private boolean videoIsTransparent;
	private MediaPlayer player = new MediaPlayer();

	private enum MovieState { None, Loading, Loaded, Playing, Done }

	/**
	 * Consecutive frames with no tracked target; any tracked target resets it to 0.
	 */
	private int markerLostFrameCount;
	private MovieState movieState;
	/**
	 * Frames counted while Loaded; Playing starts only when it reaches FRAMES_TO_SKIP.
	 */
	private int framesSkipped;
	private static final int FRAMES_TO_SKIP = 2;

	/**
	 * Reused list handed to the engine each frame to receive the tracked targets.
	 */
	private LinkedList<TrackedTarget> targetBuffer = new LinkedList<>();

	private int framesBeforeMarkerLost;

	private Shader movieShaderAlpha, movieShaderOpaque;

	/**
	 * When an expansion file name is given, videos are read from that zip in the OBB directory
	 * instead of from assets.
	 */
	private String expansionFileName;
	private String expansionFilePath;


	public ArSceneRenderer(BaseArActivity activity, String pack, String expansionFileName) {
		this.activity = activity;
		this.res = activity.getResources();
		this.pack = pack;

		// Number of target-less frames after which the movie pauses and the state becomes Done.
		this.framesBeforeMarkerLost = res.getInteger(R.integer.frames_before_marker_lost);

		this.expansionFileName = expansionFileName;
		if (this.expansionFileName != null) {
			this.expansionFilePath = new File(activity.getObbDir(), this.expansionFileName)
					.toString();
		}

		this.useTargetWatermark = res.getBoolean(R.bool.use_target_watermark);
		this.useViewportWatermark = res.getBoolean(R.bool.use_viewport_watermark);
		this.showWatermarkOnScreen = res.getBoolean(R.bool.show_watermark_onscreen);

		try {
			Persister serializer = new Persister();
			AssetManager assets = activity.getAssets();
			// Any failure here is only printed, leaving movieMap null.
			movieMap = serializer.read(Content.class, assets.open("packs/" + pack + "/Content.xml"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Builds a quad matching the video aspect relative to the marker and scales only one axis.
		// Example: an opaque 1920x1080 video on a square marker gives 1.78, so x widens to ±1.78.
		// The same video with alpha gives 0.89, so y grows to ±1.125.
		player.setOnPreparedListener(mp -> {
			float newQuadAspect = ((float) mp.getVideoWidth() / mp.getVideoHeight()) /
					(videoIsTransparent ? 2f : 1f) / markerAspect;

			float[] newQuadVertexData = new float[] {
					-1.0f, -1.0f, 0.0f,  1.0f, -1.0f, 0.0f,  1.0f,  1.0f, 0.0f, -1.0f,  1.0f, 0.0f
			};
			for (int i = 0; i < newQuadVertexData.length; i += 3) {
				if (newQuadAspect > 1) {
					newQuadVertexData[i] *= newQuadAspect;
				}
				else if (newQuadAspect < 1) {
					newQuadVertexData[i + 1] *= 1f / newQuadAspect;
				}
			}

			quadVertices = fillBuffer(newQuadVertexData);
			// Playback starts only once the resized quad is in place.
			player.start();
		});

		// Loops the video by seeking back to the start on completion.
		player.setOnCompletionListener(mp -> {
			player.seekTo(0);
			player.start();
		});

		player.setOnInfoListener((mediaPlayer, what, extra) -> {
			// The first rendered frame marks a video loaded in Loading as Loaded and restarts the
			// skip count; false leaves the info event unhandled.
			if (movieState == MovieState.Loading && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				framesSkipped = 0;
				movieState = MovieState.Loaded;
			}

			return false;
		});

		activity.broadcast("ar_event", "event", "screen_enter", "pack", pack);
	}

	@Override
	public void onBeforeRenderScene(BaseArEngine baseArEngine) {
		updateMovieTexture(baseArEngine.isMirrored());
	}

	@Override
	public void renderScene(BaseArEngine baseArEngine, float[] projMatrix, Shader bgShader, boolean forRecording) {
		baseArEngine.getTrackedTargets(targetBuffer);

		// Counting stops once Done, so the player is paused only once per loss.
		if (targetBuffer.size() == 0 && movieState != MovieState.Done) {
			markerLostFrameCount++;

			if (markerLostFrameCount >= framesBeforeMarkerLost) {
				movieState = MovieState.Done;
				player.pause();
			}
		}

		// Any target in the list resets the loss count; playMovie is called for each target.
		for (TrackedTarget target : targetBuffer) {
			markerLostFrameCount = 0;
			playMovie(target);

			if (movieState == MovieState.Playing) {
				float[] dims = target.size;
				float[] modelViewMatrix = target.pose;

				// Scales target.pose in place: the quad spans -1..1, so half of each dimension
				// makes it match the target size.
				Matrix.scaleM(modelViewMatrix, 0,
						dims[0] / 2.0f, dims[1] / 2.0f, dims[2] / 2.0f);

				Matrix.multiplyMM(modelViewProjMatrix, 0,
						projMatrix, 0, modelViewMatrix, 0);

				// A fresh direct buffer is allocated for each target draw from the UVs computed in
				// onBeforeRenderScene.
				Buffer transformedTexCoordsBuffer = fillBuffer(transformedTexCoords);

				Shader movieShader = videoIsTransparent ? movieShaderAlpha : movieShaderOpaque;

				drawTexturedQuad(movieShader, movieTextureID[0], quadVertices,
						modelViewProjMatrix, transformedTexCoordsBuffer, true, videoIsTransparent);

				// The target watermark is drawn on screen only if showWatermarkOnScreen is set,
				// and always into the recording pass.
				if (isRecording && useTargetWatermark &&
						(showWatermarkOnScreen || forRecording)) {
					drawTargetWatermark(bgShader, transformedTexCoordsBuffer);
				}
			}
			else if (movieState == MovieState.Loaded && ++framesSkipped == FRAMES_TO_SKIP) {
				// The pre-increment runs in the condition, so a video switches to Playing on the
				// frame the count hits 2.
				movieState = MovieState.Playing;
			}
		}

		if (isRecording && useViewportWatermark &&
				(showWatermarkOnScreen || forRecording)) {
			drawViewportWatermark(bgShader);
		}
	}

	/**
	 * Reuses modelViewProjMatrix from the movie draw just before, so the -2..2 quad covers twice
	 * the target in each axis.
	 */
	private void drawTargetWatermark(Shader bgShader, Buffer transformedTexCoordsBuffer) {
		drawTexturedQuad(bgShader, watermarkTextureID[0], watermarkVertices,
				modelViewProjMatrix, transformedTexCoordsBuffer, false, true);
	}

	private void drawViewportWatermark(Shader bgShader) {
		glGetIntegerv(GL_VIEWPORT, viewport, 0);

		// The viewport is x, y, width, height: this is height over width. Example: 1080x1920 with a
		// 2:1 watermark gives 1.78 × 2 = 3.56.
		float viewportAspect = (float) viewport[3] / viewport[2];
		viewportAspect = Math.abs(viewportAspect * watermarkAspect);

		// The bottom is positive and the top negative, which flips y. Example: a 3.56 aspect gives
		// y of ±7.12, so the ±2 quad fills 4/14.24 of a 1920 height, or 539 pixels, and 1080 wide,
		// which keeps the 2:1 ratio.
		Matrix.orthoM(watermarkProjMatrix, 0,
				-2, 2, viewportAspect * 2, viewportAspect * -2, -1, 1);

		drawTexturedQuad(bgShader, watermarkTextureID[0], watermarkVertices,
				watermarkProjMatrix, watermarkTexCoords, false, true);
	}

	/**
	 * Draws the four-vertex quad through quadIndices with the given program, texture and matrix.
	 * The texture is bound to whatever unit is active, with the sampler set to unit 0. Attributes
	 * and the program are reset afterward, and blending too when it was enabled.
	 */
	private void drawTexturedQuad(Shader shader, int textureID, Buffer vertices, float[] mvpMatrix,
								  Buffer texCoords, boolean isExternalTexture, boolean isBlended) {
		if (isBlended) {
			glEnable(GL_BLEND);
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		}

		glUseProgram(shader.programId);

		glVertexAttribPointer(shader.vertexHandle, 3, GL_FLOAT, false, 0, vertices);
		glVertexAttribPointer(shader.texCoordHandle, 2, GL_FLOAT, false, 0, texCoords);
		glEnableVertexAttribArray(shader.vertexHandle);
		glEnableVertexAttribArray(shader.texCoordHandle);

		int textureTarget = isExternalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GL_TEXTURE_2D;

		glBindTexture(textureTarget, textureID);
		glUniform1i(shader.texSampler2dHandle, 0);
		glUniformMatrix4fv(shader.projMatrixHandle, 1, false, mvpMatrix, 0);

		glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, quadIndices);

		glDisableVertexAttribArray(shader.vertexHandle);
		glDisableVertexAttribArray(shader.texCoordHandle);
		glUseProgram(0);

		if (isBlended) {
			glDisable(GL_BLEND);
		}
	}

	@Override
	public void onAfterRenderScene() {
		activity.updateRecordingProgress();
	}

	@Override
	public void prepareScene(boolean mattingRequired) {
		// Clear alpha is 0 when matting is required, so untouched pixels stay transparent.
		glClearColor(0.0f, 0.0f, 0.0f, mattingRequired ? 0.0f : 1.0f);

		// The movie uses an external OES texture because a SurfaceTexture fills it.
		glGenTextures(1, movieTextureID, 0);
		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, movieTextureID[0]);
		glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

		glGenTextures(1, watermarkTextureID, 0);
		Bitmap watermarkBmp = BitmapFactory.decodeResource(res, R.drawable.watermark);

		if (watermarkBmp != null) {
			// If decoding fails, watermarkAspect keeps its previous value.
			watermarkAspect = (float) watermarkBmp.getWidth() / watermarkBmp.getHeight();
		}

		glBindTexture(GL_TEXTURE_2D, watermarkTextureID[0]);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

		GLUtils.texImage2D(GL_TEXTURE_2D, 0, watermarkBmp, 0);

		movieShaderAlpha = new Shader();
		// Both movie programs share the vertex shader and differ only in the fragment shader; the
		// sampler uniform is named texSamplerOES.
		movieShaderAlpha.programId = BaseArEngine.loadShaders(getRawText(R.raw.vertex), getRawText(R.raw.fragment_alpha));

		movieShaderAlpha.vertexHandle = glGetAttribLocation(movieShaderAlpha.programId, "vertexPosition");
		movieShaderAlpha.texCoordHandle = glGetAttribLocation(movieShaderAlpha.programId, "vertexTexCoord");
		movieShaderAlpha.projMatrixHandle = glGetUniformLocation(movieShaderAlpha.programId, "projectionMatrix");
		movieShaderAlpha.texSampler2dHandle = glGetUniformLocation(movieShaderAlpha.programId, "texSamplerOES");

		movieShaderOpaque = new Shader();
		movieShaderOpaque.programId = BaseArEngine.loadShaders(getRawText(R.raw.vertex), getRawText(R.raw.fragment_opaque));

		movieShaderOpaque.vertexHandle = glGetAttribLocation(movieShaderOpaque.programId, "vertexPosition");
		movieShaderOpaque.texCoordHandle = glGetAttribLocation(movieShaderOpaque.programId, "vertexTexCoord");
		movieShaderOpaque.projMatrixHandle = glGetUniformLocation(movieShaderOpaque.programId, "projectionMatrix");
		movieShaderOpaque.texSampler2dHandle = glGetUniformLocation(movieShaderOpaque.programId, "texSamplerOES");

		// The previous surface's texture and Surface are released before they are replaced.
		if (movieSurface != null) movieSurface.release();
		if (movieSurfaceTexture != null) movieSurfaceTexture.release();
		// The new SurfaceTexture is tied to the texture ID generated above; the player receives
		// its Surface at the next setSurface in playMovie.
		movieSurfaceTexture = new SurfaceTexture(movieTextureID[0]);
		movieSurface = new Surface(movieSurfaceTexture);
	}

	private String getRawText (int rawId) {
		try (Scanner scanner = new Scanner(res.openRawResource(rawId), StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes the whole stream a single token; an empty resource makes
			// next() throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Override
	public void onSceneReady() {
		activity.onSceneReady(pack);
	}

	/**
	 * Synchronized because it is called from the render loop while pause and the player callbacks
	 * change the same state.
	 */
	private synchronized void playMovie(TrackedTarget target) {
		if (!isActive) return;

		// A missing movieMap or item means the default file name and an alpha video.
		Content.Item item = movieMap == null ? null : movieMap.getItemForMarker(target.name);
		String filename = item != null ? item.video : null;
		if (filename == null)
		{
			// The marker name is the video file name unless an item entry says otherwise
			filename = "assets/" + target.name + ".mp4";
		}

		// The same file is never reloaded; only Done resumes, and the Loading, Loaded and Playing
		// states are left as they are.
		if (filename.equals(currentMovie)) {
			if (movieState == MovieState.Done) {
				movieState = MovieState.Playing;
				player.start();
			}

			return;
		}

		try {
			// Example: a 0.2 by 0.1 target gives a markerAspect of 2, which the prepared listener
			// divides the video aspect by.
			markerAspect = target.size[0] / target.size[1];

			movieState = MovieState.Loading;
			// reset returns the player to the idle state that setDataSource requires, dropping any
			// previous video.
			player.reset();

			if (expansionFilePath != null) {
				// The expansion zip is looked up by the bare file name, while the asset branch
				// prefixes packs/<pack>/.
				ZipResourceFile zipFile = new ZipResourceFile(expansionFilePath);
				AssetFileDescriptor afd = zipFile.getAssetFileDescriptor(filename);

				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// The descriptor is closed once setDataSource has taken it.
				afd.close();
			}
			else {
				AssetManager assets = activity.getAssets();
				AssetFileDescriptor afd = assets.openFd("packs/" + pack + "/" + filename);

				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
			}

			videoIsTransparent = item == null || item.videoHasAlpha;

			player.setSurface(movieSurface);
			player.prepareAsync();
			// Set only after prepareAsync succeeds, so after an exception the next frame tries
			// this file again.
			currentMovie = filename;

			activity.broadcast("ar_event", "event", "marker_found",
					"pack", pack, "marker", target.name);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the player and clears currentMovie so that, after resume, the next target reloads its
	 * video.
	 */
	public void pause() {
		isActive = false;

		player.reset();
		movieState = MovieState.None;
		currentMovie = null;
	}

	public void resume() {
		isActive = true;
	}

	/**
	 * A movie already playing restarts from its start when recording begins.
	 */
	public void recordingStarted() {
		if (movieState == MovieState.Playing) {
			player.seekTo(0);
			player.start();
		}

		isRecording = true;
	}

	public void recordingStopped() {
		isRecording = false;
	}

	/**
	 * Writes the values little-endian into a direct buffer and rewinds it so GL reads from index
	 * 0.
	 */
	private Buffer fillBuffer(short[] newBufferData) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(newBufferData.length * Short.BYTES);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		for (short dataValue : newBufferData)
			byteBuffer.putShort(dataValue);

		byteBuffer.rewind();

		return byteBuffer;
	}

	private Buffer fillBuffer(float[] newBufferData) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(newBufferData.length * Float.BYTES);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		for (float dataValue : newBufferData)
			byteBuffer.putFloat(dataValue);

		byteBuffer.rewind();

		return byteBuffer;
	}

	private void updateMovieTexture(boolean isMirrored){
		try {
			// Latches the newest decoded frame into the OES texture; it needs the GL context
			// current on this thread, and failures are only printed.
			movieSurfaceTexture.updateTexImage();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Gets the transform matrix for the frame just latched; this matrix maps the quad UVs into
		// the texture.
		movieSurfaceTexture.getTransformMatrix(uvTransformMatrix);

		// Transform quad texture coords according to SurfaceTexture transformation matrix and mirror
		// mode
		float[] texCoordsToTransform = isMirrored ? mirroredTexCoords : texCoords;
		uvMultMat4f(texCoordsToTransform[0], texCoordsToTransform[1],
				uvTransformMatrix, transformedTexCoords, 0);
		uvMultMat4f(texCoordsToTransform[2], texCoordsToTransform[3],
				uvTransformMatrix, transformedTexCoords, 2);
		uvMultMat4f(texCoordsToTransform[4], texCoordsToTransform[5],
				uvTransformMatrix, transformedTexCoords, 4);
		uvMultMat4f(texCoordsToTransform[6], texCoordsToTransform[7],
				uvTransformMatrix, transformedTexCoords, 6);
	}

	/**
	 * Applies the column-major 4x4 matrix to (u, v, 0, 1) and writes u and v at destOffset.
	 * Indices 0, 4 and 12 give u, and 1, 5 and 13 give v. Example: m[5] = -1 and m[13] = 1 flips
	 * v, mapping (0,0) to (0,1).
	 */
	private void uvMultMat4f(float inX, float inY, float[] matrixData, float[] dest,
							 int destOffset) {
		final int x = 0;
		final int y = 1;
		final int M00 = (0 * 4) + x;
		final int M01 = (1 * 4) + x;
		final int M03 = (3 * 4) + x;
		final int M10 = (0 * 4) + y;
		final int M11 = (1 * 4) + y;
		final int M13 = (3 * 4) + y;


		dest[destOffset] = matrixData[M00]*inX + matrixData[M01]*inY + matrixData[M03];
		dest[destOffset+1] = matrixData[M10]*inX + matrixData[M11]*inY + matrixData[M13];
		// Z component is ignored
	}
}
