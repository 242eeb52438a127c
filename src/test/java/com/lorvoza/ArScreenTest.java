/*
 * Robolectric tests of the AR screen as HomeActivity's launch button opens it. Setup places an
 * expansion zip holding three video entries, makes each media file descriptor read as the path of
 * the zip entry at its offset, and creates the GL surface by hand, since no GL thread runs. Each
 * test then draws frames as the GL thread would while changing which targets the camera reports,
 * and checks the renderer's player and quad vertices, found by reflection, or the recorder's video
 * size, filename and scan broadcast.
 */
package com.lorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.telnovio.lorvoza.ExpansionZip;
import cc.telnovio.lorvoza.HomeActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvoza.ar.ArSceneRenderer;
import com.lorvoza.ar.RecordableArView;
import com.vuforia.CameraDevice;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private BaseArActivity ar;
	private RecordableArView view;

	@Before
	public void openTheArScreenFromHome() throws Exception {
		// The host's part: external storage with the expansion zip, App's receiver in a fresh
		// LocalBroadcastManager (a static that outlives a test), and media that every descriptor
		// names by the zip entry it points into.
		ShadowEnvironment.addExternalDir("sdcard");
		ExpansionZip.place(app, "videos/lantern.mp4", "videos/harbour.mp4", "assets/kite.mp4");
		// Clearing the manager and rerunning the application's onCreate registers a single
		// receiver for this test's analytics events.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		app.onCreate();
		// Each data source is named by entryAt: the 64-byte path the zip placed at that
		// descriptor's offset.
		DataSource.setFileDescriptorTransform(ExpansionZip::entryAt);
		// A 10000 ms duration and no preparation delay, so a player is started as soon as it is
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// No targets are reported until a test names one.
		CameraDevice.getInstance().showTargets();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(cc.telnovio.lorvoza.R.id.btn_launch).performClick();
		ar = Robolectric.buildActivity(BaseArActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		view = ar.findViewById(R.id.ar_view);
		// No GL thread runs here, so the surface callbacks are called directly with a null GL
		// object.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, view.getWidth(), view.getHeight());
	}

	@Test
	public void aTrackedMarkerPlaysItsVideoFromTheZipPausesWhenLostAndResumes() {
		CameraDevice.getInstance().showTargets("lantern");
		// The engine starts on a pool thread, so frames are drawn until the player has a source.
		drawUntil(() -> shadowOf(player()).getDataSource() != null);
		assertEquals(DataSource.toDataSource("videos/lantern.mp4"), shadowOf(player()).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertTrue(ShadowLog.getLogsForTag(FirebaseAnalytics.LOG_TAG).stream()
				.anyMatch(log -> log.msg.contains("marker_found") && log.msg.contains("marker=lantern")));

		CameraDevice.getInstance().showTargets();
		int framesBeforeLost = app.getResources().getInteger(R.integer.frames_before_marker_lost);
		// Draws one frame fewer than frames_before_marker_lost without targets; the video keeps
		// playing until the next frame reaches the count.
		for (int i = 1; i < framesBeforeLost; i++) view.onDrawFrame(null);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		view.onDrawFrame(null);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());

		CameraDevice.getInstance().showTargets("lantern");
		// A single frame with the marker back resumes the paused player.
		view.onDrawFrame(null);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());

		// No Content.xml item: the marker's default entry.
		CameraDevice.getInstance().showTargets("kite");
		// The kite video still comes from the zip, from the entry placed under assets/.
		drawUntil(() -> DataSource.toDataSource("assets/kite.mp4").equals(shadowOf(player()).getDataSource()));
	}

	@Test
	public void aViewAttachedAgainSetsItsEngineUpAnewAndPlaysTheMarker() {
		ViewGroup parent = (ViewGroup) view.getParent();
		int index = parent.indexOfChild(view);
		// Removing the view and adding it back at the same index detaches and reattaches it, so
		// the surface callbacks run again below.
		parent.removeView(view);
		parent.addView(view, index);
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, view.getWidth(), view.getHeight());

		CameraDevice.getInstance().showTargets("harbour");
		drawUntil(() -> DataSource.toDataSource("videos/harbour.mp4").equals(shadowOf(player()).getDataSource()));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
	}

	@Test
	public void theQuadTakesTheVideosAspectCountingAnAlphaVideoAtHalfWidth() {
		// lantern (200x300) has alpha: a 1920x1080 video counts 960 wide, 1.78 / 2 / 0.67 = 1.33.
		assertEquals(-1.333f, quadCornerFor("lantern", 1920, 1080).getFloat(0), 0.001f);
		// harbour (300x200) is opaque: a 1080x1920 video gives 0.5625 / 1.5, so y spans 1 / 0.375.
		assertEquals(-2.667f, quadCornerFor("harbour", 1080, 1920).getFloat(4), 0.001f);
	}

	@Test
	public void recordingStartsAtTheViewsAspectShowsTheTimeAndStopsIntoTheGallery() {
		View record = ar.findViewById(R.id.btn_record);
		assertEquals(View.VISIBLE, record.getVisibility());
		// The click asks for recording, which begins only once frames are drawn.
		record.performClick();
		drawUntil(view::isRecording);
		// 320x470 is narrower than 720x1280's aspect is wide: full width, height 1057 rounded down to 8.
		assertEquals(720, RecordableArView.videoWidth);
		assertEquals(1056, RecordableArView.videoHeight);
		// The recording goes to Movies as lorvoza.mp4, the file the later scan names.
		File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "lorvoza.mp4");
		assertEquals(movie.getAbsolutePath(), view.getFilename());

		// While recording, each frame calls updateRecordingProgress, which posts the time to the
		// UI thread; idling the looper runs that post.
		view.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
		TextView time = ar.findViewById(R.id.recording_time);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertTrue(time.getText().toString().matches("\\d+:\\d\\d"));

		record.performClick();
		assertTrue(!view.isRecording());
		// The last broadcast sent is the scan of the finished movie.
		Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(movie.getAbsolutePath(), scan.getData().getPath());
	}

	@Test
	public void theVideoSizeFollowsTheRectanglesAspect() {
		view.startRecording(new RectF(0, 0, 500, 1000));
		// A 1:2 rectangle within 720x1280 is limited by height: 1280 high and 640 wide.
		assertEquals(640, RecordableArView.videoWidth);
		assertEquals(1280, RecordableArView.videoHeight);
		// A start while recording keeps the encoder's size: stop first.
		drawUntil(view::isRecording);
		view.stopRecording();
		view.startRecording(new RectF(0, 0, 750, 1000));
		// A 3:4 rectangle is limited by width: 720 wide and 720 * 4 / 3 = 960 high.
		assertEquals(720, RecordableArView.videoWidth);
		assertEquals(960, RecordableArView.videoHeight);
	}

	/** The quad's vertices once the marker's video, of that size, is prepared. */
	private ByteBuffer quadCornerFor(String marker, int videoWidth, int videoHeight) {
		// A 100 ms preparation delay keeps the player in PREPARING long enough for the video size
		// to be set first.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		CameraDevice.getInstance().showTargets(marker);
		drawUntil(() -> shadowOf(player()).getState() == ShadowMediaPlayer.State.PREPARING);
		// Set on the shadow before preparation completes, so the renderer reads this size when the
		// player is prepared.
		ReflectionHelpers.setField(shadowOf(player()), "videoWidth", videoWidth);
		ReflectionHelpers.setField(shadowOf(player()), "videoHeight", videoHeight);
		// Running the main looper 100 ms forward completes preparation, and the renderer then
		// sizes the quad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		// Reflection reaches the renderer's vertex buffer, which has no getter.
		return (ByteBuffer) ReflectionHelpers.getField(ar.getSceneRenderer(), "quadVertices");
	}

	private MediaPlayer player() {
		ArSceneRenderer renderer = ar.getSceneRenderer();
		return ReflectionHelpers.getField(renderer, "player");
	}

	/** Draws frames, as the GL thread would, until the condition holds (the engine starts on a pool thread). */
	private void drawUntil(BooleanSupplier condition) {
		// Ten seconds in nanoseconds, as a limit for the engine's pool thread to start.
		long deadline = System.nanoTime() + 10_000_000_000L;
		do {
			// Checked before each frame, so a condition that never holds fails the test instead of
			// looping forever.
			assertTrue("timed out", System.nanoTime() < deadline);
			view.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!condition.getAsBoolean());
	}
}
