/*
 * Robolectric tests of the application's local broadcast handling. An "ar_info" broadcast starts
 * IntroActivity as help: no splash, a back button, no progress area, and Done finishes it without
 * opening anything. An "ar_event" broadcast becomes one analytics log line built from its extras,
 * and one without an event name logs nothing. Before each test the static LocalBroadcastManager is
 * cleared and the application's onCreate runs again, so only this run's receiver is registered.
 */
package cc.telnovio.lorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void registerInAFreshLocalBroadcastManager() {
		// The support library's LocalBroadcastManager is a static that outlives a test, with the
		// receivers of earlier tests' App instances in it: start this one's anew.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Registers the receiver in the manager that getInstance creates anew after the reset
		// above.
		app.onCreate();
	}

	@Test
	public void arInfoOpensTheIntroAsHelpWhoseDoneClosesIt() {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar_info"));
		// Local broadcasts are delivered through a main-looper handler, so the looper is idled
		// before looking at what the receiver started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), help.getComponent().getClassName());
		// Started from the application, which Android allows only into a new task.
		assertTrue((help.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, help).setup().get();
		assertEquals(View.GONE, intro.splash.getVisibility());
		assertEquals(View.VISIBLE, intro.btnBack.getVisibility());
		assertEquals(View.GONE, intro.progressArea.getVisibility());

		// Next moves to page 1 and back returns to page 0; the second pass reaches Done on the
		// last page.
		IntroActivityTest.click(intro.pager, app.getString(R.string.next));
		intro.btnBack.performClick();
		assertEquals(0, intro.pager.getCurrentItem());
		IntroActivityTest.click(intro.pager, app.getString(R.string.next));
		IntroActivityTest.click(intro.pager, app.getString(R.string.done));
		assertTrue(intro.isFinishing());
		// Unlike the first-run intro, Done in help mode starts no HomeActivity.
		assertEquals(null, shadowOf(intro).getNextStartedActivity());
	}

	@Test
	public void arEventBecomesOneAnalyticsEventWithTheOtherExtras() {
		Intent event = new Intent("ar_event").putExtra("event", "marker_found").putExtra("marker", "kite");
		LocalBroadcastManager.getInstance(app).sendBroadcast(event);
		// Has no "event" extra, so the count of one below shows it is dropped.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ar_event").putExtra("marker", "no event name"));
		shadowOf(Looper.getMainLooper()).idle();

		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag(FirebaseAnalytics.LOG_TAG);
		assertEquals(1, logged.size());
		// The event name follows "event", then each other extra as key=value.
		assertEquals("event marker_found marker=kite", logged.get(0).msg);
	}
}
