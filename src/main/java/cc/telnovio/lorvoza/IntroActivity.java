/*
 * Start screen that shows a splash and ensures the expansion file is present, then shows a
 * two-page intro pager or goes straight to HomeActivity. If the file is missing, onCreate starts
 * the Play expansion downloader and creates a client stub. onStart and onStop connect and
 * disconnect that stub, and the IDownloaderClient callbacks drive the progress area. The splash
 * timer is posted in onResume when the files exist, or when the download completes, and it is
 * removed in onPause. With the "from_help" extra it skips the splash and the download and serves
 * as a help screen.
 */
package cc.telnovio.lorvoza;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cc.telnovio.lorvoza.data.ContentDownloaderService;
import cc.telnovio.lorvoza.widget.LayoutPagerAdapter;

import com.lorvoza.FullScreenActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import java.io.File;

import me.relex.circleindicator.CircleIndicator;

public class IntroActivity extends FullScreenActivity implements IDownloaderClient {

	@BindView(R.id.pager) ViewPager pager;
	@BindView(R.id.indicator) CircleIndicator indicator;
	@BindView(R.id.btn_back) View btnBack;
	@BindView(R.id.splash) View splash;

	@BindView(R.id.progressBar) ProgressBar progressBar;
	@BindView(R.id.progressText) TextView progressText;
	@BindView(R.id.progressArea) View progressArea;

	/**
	 * Created in onCreate; posts and cancels splashDoneRunnable on the main thread.
	 */
	private Handler handler;

	// Kept as one instance so the pending callback can be removed again
	private final Runnable splashDoneRunnable = this::onSplashDone;

	/**
	 * Set only in onServiceConnected and used by the cellular-download dialog.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Non-null only when onCreate started a download; onStart and onStop check it for null before
	 * connecting or disconnecting.
	 */
	private IStub mDownloaderClientStub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		ButterKnife.bind(this);

		handler = new Handler();
		pager.setAdapter(new LayoutPagerAdapter(R.layout.intro_page_1, R.layout.intro_page_2));
		indicator.setViewPager(pager);
		// Kept hidden until a download is actually running.
		progressArea.setVisibility(View.GONE);

		if (getIntent().hasExtra("from_help")) {
			// With the splash hidden, onResume never posts the splash timer, and the download
			// check below is skipped.
			splash.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
		}
		else if (!assetFilesPresent()) {
			// If our asset pack files aren't downloaded yet, initialize the download through the Google Play Downloader Service
			try {
				File obbDir = getObbDir();
				// The downloader writes the expansion file into the OBB directory, so the
				// directory must exist first.
				if (!obbDir.exists()) obbDir.mkdirs();

				Intent launchIntent = getIntent();
				// The notification intent copies this launch's action and categories, so tapping
				// the download notification reopens this screen the same way.
				Intent intentToLaunchThisActivityFromNotification =
						new Intent(this, getClass());
				intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				/*
				 * Build PendingIntent used to open this activity from
				 * Notification
				 */
				PendingIntent pendingIntent = PendingIntent.getActivity(
						this, 0, intentToLaunchThisActivityFromNotification,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// Request to start the download
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
						pendingIntent, ContentDownloaderService.class);

				// Any result other than NO_DOWNLOAD_REQUIRED means a download is running; the stub
				// made here is connected in onStart, which runs after onCreate.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					// The DownloaderService has started downloading the files, show progress
					mDownloaderClientStub =
							DownloaderClientMarshaller.CreateStub(this,
									ContentDownloaderService.class);
					progressArea.setVisibility(View.VISIBLE);
				} // otherwise, no download is needed


			} catch (PackageManager.NameNotFoundException e) {
				Log.e(DownloadsDB.LOG_TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The timer is posted only if the file is already present and the splash is showing.
		// Otherwise onDownloadStateChanged posts it on completion, and in help mode it is never
		// posted.
		if (assetFilesPresent() && splash.getVisibility() == View.VISIBLE)
			handler.postDelayed(splashDoneRunnable, getResources().getInteger(R.integer.splash_duration_ms));
	}

	@Override
	protected void onPause() {
		// Cancels a pending splash timer so navigation doesn't happen in the background; onResume
		// posts it again once the file exists.
		handler.removeCallbacks(splashDoneRunnable);
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@OnClick(R.id.btn_back)
	@Override
	public void onBackPressed() {
		// Back first steps to the previous intro page and leaves the activity only from page 0;
		// the on-screen back button is bound to this method too.
		if (pager.getCurrentItem() > 0)
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		else
			super.onBackPressed();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Registering the stub's messenger with the service routes its state and progress
		// callbacks to this activity.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Every state shows the library's text for that state; most states need nothing beyond
		// this.
		progressText.setText(getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
		switch (newState) {
			case IDownloaderClient.STATE_DOWNLOADING:
			case IDownloaderClient.STATE_FETCHING_URL:
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				Log.d("XAPK STATE", "cell permission");

				// While the download waits for cellular permission, the user can allow cellular
				// download, which sets the flag and resumes it, or open Wi-Fi settings.
				new AlertDialog.Builder(this)
						.setTitle("No network")
						.setMessage("Reconnect to a wi-fi network to resume the download.\n\nAlternatively, you may proceed to download over a cellular connection. Depending on your data plan, this may cost you money.")
						.setPositiveButton("Download over cellular", (DialogInterface dialog, int which) -> {
							mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							mRemoteService.requestContinueDownload();
							dialog.dismiss();
						})
						.setNegativeButton("Wi-Fi settings", (DialogInterface dialog, int which) -> {
							dialog.dismiss();
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						})
						.show();
				break;
			case IDownloaderClient.STATE_IDLE:
				break;
			case IDownloaderClient.STATE_COMPLETED:
				// On completion the bar is set to full, the progress area is hidden, and the
				// splash timer starts.
				progressBar.setProgress(100);
				progressArea.setVisibility(View.GONE);
				handler.postDelayed(splashDoneRunnable, getResources().getInteger(R.integer.splash_duration_ms));
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				break;
			case IDownloaderClient.STATE_CONNECTING:
				break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			case IDownloaderClient.STATE_FAILED_CANCELED:
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Bytes done over the total, as a whole percent; e.g. 25,000,000 of 100,000,000 gives 25.
		// Multiplying by 100.0 does the arithmetic in double.
		int percentComplete = (int) (progress.mOverallProgress * 100.0 / progress.mOverallTotal);
		progressBar.setProgress(percentComplete);
		progressText.setText("Downloading — " + percentComplete + "% complete");
	}

	boolean assetFilesPresent() {
		// True when the app uses no expansion file, or when a file with the expected name and size
		// exists; the final false tells the helper not to delete a file of the wrong size.
		return !getResources().getBoolean(R.bool.uses_expansion_file) || Helpers.doesFileExist(this, Helpers.getExpansionAPKFileName(this,
				App.expansionFile.mIsMain, App.expansionFile.mFileVersion), App.expansionFile.mFileSize, false);
	}

	public void onNextClick(View nextButton) {
		// No upper bound is checked here; ViewPager clamps an index past its last page.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	public void onDoneClick(View doneButton) {
		// In help mode Done only closes the screen; otherwise it records the intro as seen and
		// opens home.
		if (getIntent().hasExtra("from_help")) {
			super.onBackPressed();
		}
		else {
			launchHome();
		}
	}

	private void onSplashDone() {
		boolean introSeen = getSharedPreferences("lorvoza", MODE_PRIVATE).getBoolean("intro_seen", false);
		// The intro pager shows on first run, or whenever always_show_intro is set, by hiding the
		// splash that covers it.
		if (getResources().getBoolean(R.bool.always_show_intro) || !introSeen) {
			splash.setVisibility(View.GONE);
		}
		else {
			launchHome();
		}
	}

	private void launchHome() {
		// Storing intro_seen makes later launches skip the pager after the splash.
		getSharedPreferences("lorvoza", MODE_PRIVATE).edit().putBoolean("intro_seen", true).apply();
		// CLEAR_TASK removes this activity from the back stack, so pressing back in home doesn't
		// return here.
		startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
