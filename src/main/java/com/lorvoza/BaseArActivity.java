package com.lorvoza;

import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.ar.ArSceneRenderer;
import com.lorvoza.ar.RecordableArView;
import com.lorvoza.ar.vuforia.VuforiaEngine;

import java.io.File;
import java.util.Locale;

/**
 * The AR screen: the camera view with the moment's videos on its markers, an info button and,
 * where allowed, a record button.
 */
public class BaseArActivity extends FullScreenActivity {

	private ArSceneRenderer sceneRenderer;
	private RecordableArView arView;
	private Button recordButton;
	private TextView recordingTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// The scene renderer must exist before the view starts the engine, which asks for it.
		sceneRenderer = new ArSceneRenderer(this, intent.getStringExtra(LorvoZa.EXTRA_MOMENT_ID),
				intent.getStringExtra(LorvoZa.EXTRA_EXPANSION_FILE));

		setContentView(R.layout.activity_ar);
		arView = findViewById(R.id.ar_view);
		// The build's flavour is vuforia.
		arView.setArEngine(this, new VuforiaEngine());

		findViewById(R.id.btn_info).setOnClickListener(v -> broadcast("ar_info"));

		recordingTime = findViewById(R.id.recording_time);
		recordButton = findViewById(R.id.btn_record);
		recordButton.setVisibility(intent.getBooleanExtra(LorvoZa.EXTRA_CAN_RECORD, false) ? View.VISIBLE : View.GONE);
		recordButton.setOnClickListener(v -> toggleRecording());
	}

	@Override
	protected void onResume() {
		super.onResume();
		arView.onResume();
		sceneRenderer.resume();
	}

	@Override
	protected void onPause() {
		arView.onPause();
		sceneRenderer.pause();
		// The view stopped any recording.
		showNotRecording();
		super.onPause();
	}

	public ArSceneRenderer getSceneRenderer() {
		return sceneRenderer;
	}

	/** The engine is ready: loads and tracks the pack's data set. */
	public void onSceneReady(String pack) {
		arView.loadDataSet(pack);
	}

	/** Sends a local broadcast with the key/value pairs as extras. */
	public void broadcast(String action, String... keysAndValues) {
		Intent intent = new Intent(action);
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** Called on the GL thread every frame: shows the elapsed recording time while recording. */
	public void updateRecordingProgress() {
		if (arView.isRecording()) {
			long seconds = arView.getRecordingTime() / 1000;
			runOnUiThread(() -> {
				recordingTime.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
				recordingTime.setVisibility(View.VISIBLE);
			});
		}
	}

	private void toggleRecording() {
		if (!arView.isRecording()) {
			arView.startRecording(new RectF(arView.getLeft(), arView.getTop(), arView.getRight(), arView.getBottom()));
			sceneRenderer.recordingStarted();
			recordButton.setText(R.string.stop_recording);
		}
		else {
			arView.stopRecording();
			sceneRenderer.recordingStopped();
			showNotRecording();
			// Scanned so that the gallery lists the movie, as HomeActivity does for markers.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(arView.getFilename()))));
		}
	}

	private void showNotRecording() {
		recordButton.setText(R.string.record);
		recordingTime.setVisibility(View.GONE);
	}
}
