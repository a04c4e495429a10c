package com.tallatra.onlinecollege;

import android.widget.Toast;

final class Audio535506$19 implements Runnable {
	final Audio535506 this$0;

	Audio535506$19(Audio535506 peer) {
		super();
		this.this$0 = peer;
	}

	@Override
	public final void run() {
		// Dialog 3 is replaced by a long toast, and no track info is shown.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
