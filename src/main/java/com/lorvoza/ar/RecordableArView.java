/*
 * Records the AR view to an MP4 file while it keeps drawing on screen. startRecording picks a
 * video size from the tracking rectangle's aspect and queues initRecording, which sets up a
 * MediaRecorder fed from a Surface and an EGL context bound to that Surface. While recording, each
 * onDrawFrame first draws the normal frame. It then switches to the recording context, renders the
 * scene again at the video size, stamps the frame, swaps it into the encoder and switches back to
 * the view's saved EGL state. The instance lock keeps a frame's encoder pass, initRecording and
 * stopRecording from overlapping, and onPause stops any recording and forgets the saved EGL state.
 */
package com.lorvoza.ar;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Surface;

import java.io.File;

import javax.microedition.khronos.opengles.GL10;

public class RecordableArView extends ArView {

    /**
     * Static, so every instance shares them; startRecording sets them, and they are read both for
     * the encoder's size and for each recorded render.
     */
    public static int videoWidth;
    public static int videoHeight;

    public static final int VID_MAX_WIDTH = 720;
    public static final int VID_MAX_HEIGHT = 1280;

    public RecordableArView(Context context) {
        super(context);
    }

    public RecordableArView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MediaRecorder recorder;

    /**
     * EGL_RECORDABLE_ANDROID attribute, asked of the config so its surfaces can feed a video
     * encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * The view's own EGL state, captured on the first recorded frame and restored after each
     * encoder pass; without the restore the next on-screen draw would go to the encoder surface.
     */
    private EGLSurface eglDrawSurface;
    private EGLSurface eglReadSurface;
    private EGLContext eglContext;
    private EGLDisplay eglDisplay;

    /**
     * The separate EGL state bound to the recorder's input Surface, non-null only between
     * createRecordingContext and releaseRecordingContext.
     */
    private EGLContext eglRecordingContext;
    private EGLSurface eglRecordingSurface;
    private EGLDisplay eglRecordingDisplay;

    private boolean isRecording;
    private long recordingStart;
    private String filename;


    @Override
    public void onDrawFrame(GL10 gl) {

        if (isRecording) {
            // Captured on the drawing thread while the view's context is current; onPause clears
            // it so the next recording captures it afresh.
            if (eglDisplay == null) {
                eglDisplay = EGL14.eglGetCurrentDisplay();
                eglDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                eglReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                eglContext = EGL14.eglGetCurrentContext();
            }
        }

        super.onDrawFrame(gl);

        synchronized (this) {
            // Checked again under the lock: stopRecording may have released the context since.
            if (isRecording) {

                EGL14.eglMakeCurrent(eglRecordingDisplay,
                        eglRecordingSurface,
                        eglRecordingSurface,
                        eglRecordingContext);


                // The size is the video size and forRecording is true, so the same engine render
                // fills the encoder frame.
                arEngine.render(videoWidth, videoHeight, true);

                // The time is for the frame that the next swap sends to the encoder.
                EGLExt.eglPresentationTimeANDROID(eglRecordingDisplay, eglRecordingSurface, System.nanoTime());

                EGL14.eglSwapBuffers(eglRecordingDisplay, eglRecordingSurface);

                EGL14.eglMakeCurrent(eglDisplay, eglDrawSurface, eglReadSurface, eglContext);

            }
        }
    }

    /**
     * Holds the same lock as the encoder pass in onDrawFrame, so the recorder and its EGL context
     * are never torn down mid-frame.
     */
    public synchronized void stopRecording() {
        if (isRecording) {
            isRecording = false;

            // A failing stop is caught so the recorder is still released and the recording context
            // destroyed.
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            recorder.release();
            recorder = null;

            releaseRecordingContext();
        }

        recordingStart = 0;

    }

    @Override
    public void onPause() {
        stopRecording();

        super.onPause();

        eglDisplay = null;
        eglDrawSurface = null;
        eglReadSurface = null;
        eglContext = null;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void startRecording(RectF trackingRect) {
        // initRecording ignores a second start, so the size the encoder was given stays.
        if (isRecording) return;

        float aspect = trackingRect.width() / trackingRect.height();

        // 0.5625 is VID_MAX_WIDTH / VID_MAX_HEIGHT (720/1280). Narrower rectangles fill the full
        // 1280 height and wider ones the full 720 width, with the other side rounded down to a
        // multiple of 8. For example, aspect 0.42 gives 537.6, then 537, then 536×1280, and a
        // 700×1000 rectangle gives 720×1028, then 720×1024.
        if (aspect < .5625f) {
            videoHeight = VID_MAX_HEIGHT;
            videoWidth = (int) (VID_MAX_HEIGHT * aspect);
            videoWidth -= videoWidth % 8;
        } else {
            videoWidth = VID_MAX_WIDTH;
            videoHeight = (int) (VID_MAX_WIDTH / aspect);
            videoHeight -= videoHeight % 8;
        }

        // createRecordingContext shares with whichever context is current on the calling thread,
        // so initRecording is handed to queueEvent rather than called here.
        queueEvent(this::initRecording);
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Milliseconds since recorder.start, meaningful while recording; stopRecording resets
     * recordingStart to 0.
     */
    public long getRecordingTime() {
        return System.currentTimeMillis() - recordingStart;
    }

    public void initRecording() {
        synchronized (this) {
            if (isRecording) {
                return;
            }

            try {

                // MediaRecorder needs this order: sources, then output format, then encoders and
                // video settings, then output file, prepare, getSurface, and start last.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

                recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE); // Set the video source

                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);


                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); // Set the encoded video format
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                recorder.setVideoSize(videoWidth, videoHeight);
                recorder.setVideoFrameRate(30);
                // 5 bits per pixel per second, e.g. 720×1280 gives 4,608,000 bit/s.
                recorder.setVideoEncodingBitRate(videoWidth * videoHeight * 5);

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

                if (!dir.exists()) {
                    dir.mkdir();
                }

                // A fixed file name, so each recording replaces the previous one.
                File videoFile = new File(dir, "lorvoza.mp4");
                filename = videoFile.getAbsolutePath();

                recorder.setOutputFile(filename);

                recorder.prepare();

                Surface inputSurface = recorder.getSurface();

                // Set up before start and before isRecording turns true, so onDrawFrame only ever
                // sees a complete recording context.
                createRecordingContext(inputSurface);

                recorder.start();

                recordingStart = System.currentTimeMillis();

                isRecording = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Releases what the failed start made; the view stays not recording.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                if (eglRecordingSurface != null) {
                    releaseRecordingContext();
                }
            }


        }
    }

    /**
     * Builds an EGL display, context and window surface on the recorder's input Surface.
     */
    private void createRecordingContext(Surface surface) {

        eglRecordingDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        // The EGL major version lands in version[0] and the minor in version[1].
        EGL14.eglInitialize(eglRecordingDisplay, version, 0, version, 1);

        final int[] attribs =
                {
                        EGL14.EGL_RED_SIZE, 8,
                        EGL14.EGL_GREEN_SIZE, 8,
                        EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, 1,
                        EGL14.EGL_NONE
                };

        // Only one matching config is requested, and configs[0] serves both context and surface.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        EGL14.eglChooseConfig(eglRecordingDisplay, attribs, 0, configs, 0, configs.length,
                numConfigs, 0);

        // Shares GL objects with the context current on this thread, so textures and shader
        // programs made for the view can be used when rendering into the encoder.
        eglRecordingContext = EGL14.eglCreateContext(eglRecordingDisplay, configs[0], EGL14.eglGetCurrentContext(), new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        }, 0);

        int[] surfaceAttribs = new int[]{EGL14.EGL_NONE};

        eglRecordingSurface = EGL14.eglCreateWindowSurface(eglRecordingDisplay, configs[0], surface, surfaceAttribs, 0);
    }

    /**
     * Destroys the surface and then the context, detaches EGL from the calling thread and
     * terminates the recording display; nulling the fields lets initRecording's catch tell whether
     * there is anything left to release.
     */
    public void releaseRecordingContext() {
        EGL14.eglDestroySurface(eglRecordingDisplay, eglRecordingSurface);
        EGL14.eglDestroyContext(eglRecordingDisplay, eglRecordingContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglRecordingDisplay);

        eglRecordingDisplay = null;
        eglRecordingContext = null;
        eglRecordingSurface = null;
    }
}
