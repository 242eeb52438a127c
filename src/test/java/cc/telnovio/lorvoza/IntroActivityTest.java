/*
 * Robolectric tests of IntroActivity's first-run flow. With the expansion file in place, the
 * splash gives way to a two-page pager whose Done opens HomeActivity and is remembered, so a later
 * launch goes home straight after the splash. Without the file, the activity starts
 * ContentDownloaderService, and messages sent to the activity's client stub drive the progress
 * bar, the progress text and the cellular dialog. The main looper is shared, so passSplash, send
 * and sendState advance or idle it for whichever activity is current.
 */
package cc.telnovio.lorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cc.telnovio.lorvoza.data.ContentDownloaderService;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountExternalStorage() {
		// The host's external storage; it outlives a test, so the expansion file goes too.
		ShadowEnvironment.addExternalDir("sdcard");
		// Each test starts without the file, which the download test depends on.
		ExpansionZip.file(app).delete();
	}

	@Test
	public void splashLeadsToTheIntroPagerWhoseDoneOpensHomeAndIsRemembered() throws Exception {
		// No entry paths: the zip holds only padding, yet has the size the app expects, so no
		// download starts and the progress area stays hidden.
		ExpansionZip.place(app);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(View.VISIBLE, intro.splash.getVisibility());
		assertEquals(View.GONE, intro.progressArea.getVisibility());

		passSplash();
		assertEquals(View.GONE, intro.splash.getVisibility());
		// One indicator dot per pager page.
		assertEquals(2, intro.indicator.getChildCount());

		click(intro.pager, app.getString(R.string.next));
		assertEquals(1, intro.pager.getCurrentItem());
		// Back on page 1 steps to page 0 rather than finishing the activity.
		intro.onBackPressed();
		assertEquals(0, intro.pager.getCurrentItem());
		assertTrue(!intro.isFinishing());

		click(intro.pager, app.getString(R.string.next));
		click(intro.pager, app.getString(R.string.done));
		assertEquals(HomeActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

		// Seen once: the next launch goes home after the splash, without the pager.
		IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Advances the same shared looper past the second activity's splash delay.
		passSplash();
		// The splash is never hidden, because the activity goes home instead of showing the pager.
		assertEquals(View.VISIBLE, again.splash.getVisibility());
		assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutTheExpansionFileTheDownloadRunsAndReportsToTheClient() throws Exception {
		// The host's part: the service runs, and binding to it hands out its binder.
		ContentDownloaderService service = Robolectric.buildService(ContentDownloaderService.class).create().get();
		// Binding to the service now hands the activity the service's real binder, so both ends
		// can talk.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ContentDownloaderService.class), service.onBind(null));

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ContentDownloaderService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services without running them, so the start is delivered by
		// hand, with start id 1.
		service.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, intro.progressArea.getVisibility());
		// The service's licence check ends unlicensed here, and the client shows that state's
		// string from the downloader library.
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				intro.progressText.getText().toString());

		// A granted download's messages, as the service would send them.
		IStub stub = ReflectionHelpers.getField(intro, "mDownloaderClientStub");
		Bundle progress = new Bundle();
		progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 114981039L);
		progress.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 50000000L);
		send(stub, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress);
		// 50000000 of 114981039 bytes is about 43.5 percent, shown as 43.
		assertEquals(43, intro.progressBar.getProgress());
		assertEquals("Downloading — 43% complete", intro.progressText.getText().toString());

		// Asked about cellular, the first button sets the flag and continues: the licence is
		// checked again and refused again.
		sendState(stub, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		// The cellular-permission state opens a dialog whose positive button allows the download
		// over cellular.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Download over cellular", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click reaches the bound service, which now holds only the cellular flag.
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(service, "flags"));
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
				intro.progressText.getText().toString());

		// Completion fills the bar, hides the progress area and lets the splash timer lead on to
		// the pager.
		sendState(stub, IDownloaderClient.STATE_COMPLETED);
		assertEquals(100, intro.progressBar.getProgress());
		assertEquals(View.GONE, intro.progressArea.getVisibility());
		passSplash();
		assertEquals(View.GONE, intro.splash.getVisibility());
	}

	private void passSplash() {
		// idleFor moves the main looper's clock forward by the splash duration resource, running
		// the delayed step that ends the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.splash_duration_ms)));
	}

	/**
	 * Wraps a new download state in a Bundle under the marshaller's state key, as the service
	 * does.
	 */
	private static void sendState(IStub stub, int state) throws Exception {
		Bundle params = new Bundle();
		params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
		send(stub, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, params);
	}

	private static void send(IStub stub, int what, Bundle params) throws Exception {
		// The message's what selects the client callback and its data carries that callback's
		// parameters.
		Message message = Message.obtain(null, what);
		message.setData(params);
		stub.getMessenger().send(message);
		// The messenger posts to a handler, so idling the main looper lets it run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the button with that text on the pager's current page. */
	static void click(ViewGroup root, String text) {
		View found = find(root, text);
		// Fails with the missing text rather than with a null pointer.
		assertTrue("no button " + text, found != null);
		found.performClick();
	}

	private static View find(View view, String text) {
		// isShown skips a view hidden by itself or by an ancestor; the first match in depth-first
		// child order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
