/*
 * Registers a local broadcast receiver when the application starts. An "ar_event" broadcast
 * becomes a Firebase Analytics event, and an "ar_info" broadcast opens IntroActivity in help mode.
 * The class also holds the expansion-file descriptor that the activities share.
 */
package cc.telnovio.lorvoza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvoza.data.XAPKFile;
import com.google.firebase.analytics.FirebaseAnalytics;

public class App extends MultiDexApplication {

	/**
	 * HomeActivity and IntroActivity read its mIsMain, mFileVersion and mFileSize to name the
	 * expansion file and check that it exists.
	 */
	public static final XAPKFile expansionFile = new XAPKFile(true, BuildConfig.XAPK_VER, 114981039L);

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter("ar_event");
		filter.addAction("ar_info");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || intent.getAction() == null) return;
				switch (intent.getAction()) {
					case "ar_event": {
						Bundle extras = intent.getExtras();
						if (extras != null && extras.containsKey("event")) {
							String eventName = extras.getString("event");
							// The "event" key is removed so only the remaining extras go out as
							// parameters; e.g. extras {event=scan, id=7} log event "scan" with
							// {id=7}.
							extras.remove("event");
							logEvent(eventName, extras);
						}
						break;
					}
					case "ar_info": {
						// Started from the application, not an activity, so it needs a task.
						startActivity(new Intent(App.this, IntroActivity.class).putExtra("from_help", true)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						break;
					}
				}
			}
		};

		// Because it is registered with LocalBroadcastManager, only broadcasts sent inside this
		// process reach it.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	public void logEvent(String eventName, Bundle params) {
		// A null event name is dropped without logging.
		if (eventName != null) FirebaseAnalytics.getInstance(this).logEvent(eventName, params);
	}
}
