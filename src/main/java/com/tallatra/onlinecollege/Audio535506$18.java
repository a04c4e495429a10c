package com.tallatra.onlinecollege;

final class Audio535506$18 implements Runnable {
	final Audio535506 this$0;
	final AudioItem item;

	Audio535506$18(Audio535506 peer, AudioItem aItem) {
		super();
		this.this$0 = peer;
		this.item = aItem;
	}

	@Override
	public final void run() {
		// This does the same as the track info listener, but without fetched info. Here the
		// refresh runs before the fields are filled.
		this$0.removeDialog(3);
		Audio535506.accessClearTrackInfo(this$0);
		Audio535506.accessRefreshTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio535506.accessUpdateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
