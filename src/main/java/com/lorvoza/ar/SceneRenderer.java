package com.lorvoza.ar;

/**
 * Callbacks an AR engine makes around preparing and drawing the scene.
 */
public interface SceneRenderer {
    void prepareScene(boolean firstInit);

    void onSceneReady();

    void renderScene(BaseArEngine arEngine, float[] projMatrix, Shader bgShader, boolean transparent);

    void onBeforeRenderScene(BaseArEngine arEngine);

    void onAfterRenderScene();
}
