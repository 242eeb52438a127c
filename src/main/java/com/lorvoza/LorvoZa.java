package com.lorvoza;

import android.app.Activity;
import android.content.Intent;

/**
 * Entry point of the AR part.
 */
public class LorvoZa {
	static final String EXTRA_MOMENT_ID = "moment_id";
	static final String EXTRA_EXPANSION_FILE = "expansion_file";
	static final String EXTRA_CAN_RECORD = "can_record";

	/** Opens the AR screen for the moment (its pack), playing videos from the expansion file, or from assets when null. */
	public static void launch(Activity activity, String momentId, String expansionFileName, boolean canRecord) {
		activity.startActivity(new Intent(activity, BaseArActivity.class)
				.putExtra(EXTRA_MOMENT_ID, momentId)
				.putExtra(EXTRA_EXPANSION_FILE, expansionFileName)
				.putExtra(EXTRA_CAN_RECORD, canRecord));
	}
}
