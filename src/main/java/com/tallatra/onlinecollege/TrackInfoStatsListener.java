/*
 * Bridges one stream statistics fetch back to one Audio535506 for one AudioItem: the statistics go
 * to the activity's track info display through accessShowTrackInfo, and a failed page result
 * stores its URL on the activity.
 */
package com.tallatra.onlinecollege;

final class TrackInfoStatsListener implements StreamStatsFetcher.Listener {
	final Audio535506 activity;
	final AudioItem item;

	TrackInfoStatsListener(Audio535506 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		Audio535506.accessShowTrackInfo(this.activity, this.item, stats);
	}

	@Override
	public final void onPageResult(String url, int status) {
		// Only statuses -3 and -1 record the URL as the last bad page. All other statuses are
		// ignored.
		if ((status == -3) || (status == -1)) {
			activity.lastBadStreamUri = url;
		}
	}

}
