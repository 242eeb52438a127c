/*
 * Callbacks for a scene drawn over the camera: setup and readiness, then per-frame drawing with
 * engine, projection and background shader.
 */
package com.lorvoza.ar;

public interface SceneRenderer {
    void prepareScene(boolean mattingRequired);

    void onSceneReady();

    void renderScene(BaseArEngine arEngine, float[] projMatrix, Shader bgShader, boolean forRecording);

    void onBeforeRenderScene(BaseArEngine arEngine);

    void onAfterRenderScene();
}
