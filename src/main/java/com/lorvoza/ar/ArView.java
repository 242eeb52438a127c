/*
 * GL surface view that acts as its own renderer and hands setup, resize and draw calls to a
 * BaseArEngine. Each drawn frame runs the activity's scene renderer before and after
 * arEngine.render. Pause and resume reach both the GL thread and the engine. Exceptions from the
 * view's own pause and resume are only printed.
 */
package com.lorvoza.ar;

import android.content.Context;
import android.content.ContextWrapper;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.lorvoza.BaseArActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that is its own renderer and forwards the GL callbacks to arEngine. initAr runs
 * once, from whichever of attach or setArEngine first finds an engine set, and again on each attach
 * after a detach.
 */
public class ArView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Null until setArEngine runs; every other use besides attach assumes it is set.
     */
    protected BaseArEngine arEngine;

    /**
     * Guards initAr so that only one of attach or setArEngine runs it per attachment.
     */
    private boolean initialised;

    public ArView(Context context) {
        super(context);
        // In edit mode the client version stays unset, while setRenderer is still called.
        if (!isInEditMode())
            setEGLContextClientVersion(2);
        setRenderer(this);
    }


    public ArView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (!isInEditMode())
            setEGLContextClientVersion(2);
        setRenderer(this);

    }

    public boolean isInitialized() {
        return arEngine.isInitialized();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            BaseArActivity activity = getActivity();
            // With no engine yet, initialisation is left to setArEngine.
            if (!initialised && arEngine != null) {
                initialised = true;
                arEngine.initAr(activity, activity.getSceneRenderer());
            }
        }

    }

    private BaseArActivity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until it finds the BaseArActivity; returns null if none is
        // found.
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseArActivity)
                return (BaseArActivity) context;

            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void loadDataSet(String pack) {
        arEngine.loadDataSet(pack);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        arEngine.surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        arEngine.surfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // The renderer is fetched from the activity each frame, on the GL thread, so the movie
        // frame is latched before the engine renders.
        SceneRenderer sceneRenderer = getActivity().getSceneRenderer();
        sceneRenderer.onBeforeRenderScene(arEngine);
        arEngine.render();
        sceneRenderer.onAfterRenderScene();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            arEngine.detach();
            // The engine dropped its scene renderer and tracker: the next attach sets it up again.
            initialised = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        arEngine.resume();
    }

    @Override
    public void onPause() {
        arEngine.pause();
        try {
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setArEngine(BaseArActivity baseArActivity, BaseArEngine arEngine) {
        this.arEngine = arEngine;
        // Once initialised, a new engine set here does not get initAr until after a detach and
        // reattach.
        if (!initialised) {
            initialised = true;
            this.arEngine.initAr(baseArActivity, baseArActivity.getSceneRenderer());
        }
    }

    public BaseArEngine getArEngine() {
        return arEngine;
    }


}
