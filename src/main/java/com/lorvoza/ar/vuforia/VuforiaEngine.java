/*
 * Drives the Vuforia SDK as the AR engine. initAr passes the key string and polls Vuforia.init on
 * a pool thread, then on the UI thread tells the scene renderer it is ready, starts the camera and
 * fetches the rendering primitives. render does nothing until those primitives exist. After that,
 * each call updates the tracking state, draws the camera image as background and hands the scene
 * projection to the scene renderer. The state field is set only for the span of render, so
 * getTrackedTargets has to be called from inside it, for example from renderScene; pause, resume,
 * loadDataSet and detach manage the camera, tracker and data set around this.
 */
package com.lorvoza.ar.vuforia;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lorvoza.R;
import com.lorvoza.ar.BaseArEngine;
import com.lorvoza.ar.SceneRenderer;
import com.lorvoza.ar.TrackedTarget;
import com.vuforia.CameraDevice;
import com.vuforia.DataSet;
import com.vuforia.Device;
import com.vuforia.GLTextureUnit;
import com.vuforia.ImageTarget;
import com.vuforia.Mesh;
import com.vuforia.ObjectTracker;
import com.vuforia.Renderer;
import com.vuforia.RenderingPrimitives;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.TrackerManager;
import com.vuforia.Vec2I;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;

import java.util.List;

public class VuforiaEngine extends BaseArEngine {

    private RenderingPrimitives primitives;
    private GLTextureUnit videoBackgroundTex;

    private ObjectTracker tracker;
    private DataSet dataSet;
    /**
     * Set at the start of render and nulled at its end.
     */
    private State state;

    @Override
    public void resume() {
        // pause deinitializes the camera, so resume runs the full camera setup again before
        // restarting the tracker.
        if (isInitialized()) {
            Vuforia.onResume();

            CameraDevice cam = CameraDevice.getInstance();
            initCamera(cam);

            if (tracker != null) {
                tracker.start();
            }
        }
    }

    private void initCamera(CameraDevice cam) {

        cam.init();
        // The same mode value is passed to getVideoMode below, so the background is sized for the
        // mode selected here.
        cam.selectVideoMode(-3);

        // Falls back from continuous autofocus to trigger autofocus to normal, stopping at the
        // first mode the device accepts.
        if (!cam.setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO)) {
            if (!cam.setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO)) {
                cam.setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL);
            }
        }
        cam.start();

        initBgConfig(cam.getVideoMode(-3));
    }

    @Override
    public void pause() {
        if (Vuforia.isInitialized()) {
            if (tracker != null) {
                tracker.stop();
            }
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
            Vuforia.onPause();
        }
    }

    private void initBgConfig(VideoMode videoMode) {
        float videoHeight = videoMode.getHeight();
        float videoWidth = videoMode.getWidth();

        // The camera image is rotated relative to the screen, so width and height are swapped
        float zoom = Math.max(1f, Math.max(height / videoWidth, width / videoHeight));

        VideoBackgroundConfig conf = new VideoBackgroundConfig();
        conf.setPosition(new Vec2I(0, 0));
        // Uses the rotated size scaled by zoom, where width and height are the engine's inherited
        // view size. For example, a 1280×720 mode on a 1080×1920 view gives zoom max(1, 1920/1280,
        // 1080/720) = 1.5 and a 1080×1920 background; the max with 1 keeps it from shrinking below
        // the camera's size.
        conf.setSize(new Vec2I((int) (videoHeight * zoom), (int) (videoWidth * zoom)));
        conf.setEnabled(true);

        Renderer.getInstance().setVideoBackgroundConfig(conf);
    }

    private float[] getBgProjMatrix() {
        return Tool.convert2GLMatrix(primitives.getVideoBackgroundProjectionMatrix(0, 1)).getData();
    }


    private float[] getSceneProjMatrix() {
        // 50 and 50000 are the near and far clip distances of the scene projection.
        return Tool.convertPerspectiveProjection2GLMatrix(primitives.getProjectionMatrix(0, 1), 50, 50000).getData();
    }


    @Override
    public void unloadDataSet() {
        if (tracker != null && dataSet != null) {
            // An active data set cannot be destroyed.
            tracker.deactivateDataSet(dataSet);
            tracker.destroyDataSet(dataSet);
        }
    }

    @Override
    public void loadDataSet(String pack) {

        // The tracker is created once and reused by later loads until detach clears it.
        if (tracker == null) {
            tracker = (ObjectTracker) TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
        }

        if (tracker != null) {
            // The load runs off the calling thread, on this call's tracker and data set, whatever
            // detach or a later load makes of the fields. The tracker starts only if both load and
            // activation succeed.
            ObjectTracker tracker = this.tracker;
            DataSet dataSet = this.dataSet = tracker.createDataSet();

            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // For example, pack "demo" reads packs/demo/Vuforia.xml.
                if (dataSet.load("packs/" + pack + "/Vuforia.xml", 1)) {
                    if (tracker.activateDataSet(dataSet)) {
                        tracker.start();
                    }
                }
            });

        }
    }


    @Override
    public void initAr(Activity activity, SceneRenderer sceneRenderer) {
        super.initAr(activity, sceneRenderer);

        Vuforia.setInitParameters(activity, 1, activity.getString(R.string.vuforia_key));

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Vuforia.init reports progress and is called again every 100 ms until it reaches 100.
            while (Vuforia.init() < 100) {
                SystemClock.sleep(100);
            }

            // Camera and rendering setup go back to the UI thread; render skips frames until
            // primitives is set here.
            activity.runOnUiThread(() -> {
                if (sceneRenderer != null) {
                    sceneRenderer.onSceneReady();
                }

                initCamera(CameraDevice.getInstance());
                primitives = Device.getInstance().getRenderingPrimitives();
            });
        });
    }

    @Override
    public void surfaceCreated() {
        Vuforia.onSurfaceCreated();
        super.surfaceCreated();
    }

    @Override
    public void surfaceChanged(int width, int height) {
        super.surfaceChanged(width, height);
        Vuforia.onSurfaceChanged(width, height);
    }

    @Override
    public void render(int viewWidth, int viewHeight, boolean forRecording) {
        if (sceneRenderer != null && primitives != null) {

            // Texture unit 0, matching the sampler value 0 that renderBg sets.
            if (videoBackgroundTex == null) {
                videoBackgroundTex = new GLTextureUnit(0);
            }

            state = TrackerManager.getInstance().getStateUpdater().updateState();
            Renderer renderer = Renderer.getInstance();
            renderer.begin(state);

            // When no camera texture is available this frame, neither the background nor the scene
            // is drawn.
            if (renderer.updateVideoBackgroundTexture(videoBackgroundTex)) {
                GLES20.glUseProgram(bgShader.programId);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                // The viewport uses the passed size, so the same method serves both the screen and
                // the video size.
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                renderBg();
                sceneRenderer.renderScene(this, getSceneProjMatrix(), bgShader, forRecording);
                GLES20.glUseProgram(0);
            }

            renderer.end();
            state = null;
        }
    }

    private void renderBg() {
        Mesh mesh = primitives.getVideoBackgroundMesh(0);

        // Positions are 3 floats and UVs 2 floats per vertex, read straight from the mesh's
        // buffers.
        GLES20.glVertexAttribPointer(bgShader.vertexHandle, 3, GLES20.GL_FLOAT, false,
                0, mesh.getPositions().asFloatBuffer());
        GLES20.glVertexAttribPointer(bgShader.texCoordHandle, 2,
                GLES20.GL_FLOAT, false, 0, mesh.getUVs().asFloatBuffer());

        GLES20.glUniform1i(bgShader.texSampler2dHandle, 0);

        GLES20.glEnableVertexAttribArray(bgShader.vertexHandle);
        GLES20.glEnableVertexAttribArray(bgShader.texCoordHandle);

        GLES20.glUniformMatrix4fv(bgShader.projMatrixHandle, 1, false, getBgProjMatrix(), 0);

        // Three unsigned-short indices per triangle, e.g. a 2-triangle quad draws 6 indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                mesh.getNumTriangles() * 3, GLES20.GL_UNSIGNED_SHORT, mesh.getTriangles().asShortBuffer());

        // Disabled again so later draws in renderScene don't read the background's arrays.
        GLES20.glDisableVertexAttribArray(bgShader.vertexHandle);
        GLES20.glDisableVertexAttribArray(bgShader.texCoordHandle);
    }

    @Override
    public void detach() {
        super.detach();
        // The data set is destroyed while the tracker still exists and before Vuforia is
        // deinitialized; nulling dataSet and tracker lets the next loadDataSet create fresh ones.
        unloadDataSet();
        dataSet = null;
        Vuforia.deinit();
        tracker = null;

    }

    @Override
    public boolean isInitialized() {
        return Vuforia.isInitialized();
    }

    @Override
    public boolean requiresAlpha() {
        return Vuforia.requiresAlpha();
    }

    @Override
    public void getTrackedTargets(List<TrackedTarget> targets) {


        // TrackedTarget objects are reused. Extras are removed from the front, then each result
        // fills the slot at its index, with new objects added as needed. For example, 3 entries
        // and 1 result leave only the last entry, which is rewritten for result 0.
        while (targets.size() > state.getNumTrackableResults()) {
            targets.remove(0);
        }

        for (int i = 0; i < state.getNumTrackableResults(); i++) {
            TrackedTarget target;
            if (targets.size() > i) {
                target = targets.get(i);
            } else {
                target = new TrackedTarget();
                targets.add(target);

            }

            TrackableResult trackableResult = state.getTrackableResult(i);

            target.pose = Tool.convertPose2GLMatrix(trackableResult.getPose()).getData();
            // Each result's trackable is cast to ImageTarget, since name and size are read from
            // it.
            ImageTarget trackable = (ImageTarget) trackableResult.getTrackable();
            target.name = trackable.getName();
            // For example, name "poster" gives assets/poster.mp4.
            target.moviePath = "assets/" + target.name + ".mp4";
            target.size = trackable.getSize().getData();
        }

    }
}
