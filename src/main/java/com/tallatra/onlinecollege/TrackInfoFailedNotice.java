/*
 * Runnable bound to one Audio535506 that reports a failed track info lookup; because run changes
 * dialogs and shows a toast, it has to run on the main thread.
 */
package com.tallatra.onlinecollege;

import android.widget.Toast;

final class TrackInfoFailedNotice implements Runnable {
	final Audio535506 activity;

	TrackInfoFailedNotice(Audio535506 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is replaced by a long toast, and no track info is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
