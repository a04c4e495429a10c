package com.tallatra.onlinecollege;

final class Audio535506$17 implements TrackInfoListener {
	final Audio535506 this$0;
	final AudioItem item;

	Audio535506$17(Audio535506 peer, AudioItem aItem) {
		super();
		this.this$0 = peer;
		this.item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before the fields are filled. A null info leaves artist, album and
		// year as empty strings, never null. The view is updated before the flag is set and the
		// refresh runs.
		this$0.removeDialog(3);
		Audio535506.accessClearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio535506.accessUpdateTrackInfoView(this$0);
		this$0.showingTrackInfo = true;
		Audio535506.accessRefreshTrackInfo(this$0);
		this$0.showDialog(2);
	}

}
