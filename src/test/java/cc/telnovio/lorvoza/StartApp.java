package cc.telnovio.lorvoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a test: the README's start command. Robolectric is the host. It starts the app as a launcher
 * would (the application, then the activity marked MAIN/LAUNCHER), runs the main looper past the
 * splash's delay and prints what the screen shows. -Dexpansion.file=PATH places that file in the
 * app's OBB folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host's part: external storage, the expansion file if given, and the app's services
		// running, each handing out its binder when bound.
		ShadowEnvironment.addExternalDir("sdcard");
		Application app = RuntimeEnvironment.getApplication();
		String expansionFile = System.getProperty("expansion.file");
		if (expansionFile != null && !expansionFile.isEmpty()) {
			File placed = ExpansionZip.file(app);
			Files.createSymbolicLink(placed.toPath(), new File(expansionFile).getAbsoluteFile().toPath());
			System.out.println("Placed " + expansionFile + " as " + placed.getName());
		}
		Map<String, Service> services = new HashMap<>();
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
			services.put(info.name, service);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, info.name), service.onBind(null));
		}

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			services.get(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.splash_duration_ms)));
		print(activity);

		// Follows the activities that the screen opened by itself.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			print(activity);
		}
	}

	private static void print(Activity activity) {
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(activity.getWindow().getDecorView());
	}

	/** Visible, on-screen texts, top-most first; a view with a background that covers its parent hides those below it. */
	private static void printTexts(View view) {
		Rect onScreen = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(onScreen)) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				printTexts(child);
				if (child.isShown() && child.getBackground() != null
						&& child.getWidth() == group.getWidth() && child.getHeight() == group.getHeight()) break;
			}
		}
	}
}
