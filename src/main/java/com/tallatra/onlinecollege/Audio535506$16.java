package com.tallatra.onlinecollege;

final class Audio535506$16 implements StreamStatsFetcher.Listener {
	final Audio535506 this$0;
	final AudioItem item;

	Audio535506$16(Audio535506 peer, AudioItem aItem) {
		super();
		this.this$0 = peer;
		this.item = aItem;
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		Audio535506.accessShowTrackInfo(this.this$0, this.item, stats);
	}

	@Override
	public final void onPageResult(String url, int status) {
		// Only statuses -3 and -1 record the URL as the last bad page. All other statuses are
		// ignored.
		if ((status == -3) || (status == -1)) {
			this$0.lastBadStreamUri = url;
		}
	}

}
