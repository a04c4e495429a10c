/*
 * Runnable that opens track info for one AudioItem when no tags are available: it fills title and
 * description from the item, blanks the other fields and shows dialog 2.
 */
package com.tallatra.onlinecollege;

final class TrackInfoWithoutTags implements Runnable {
	final Audio535506 activity;
	final AudioItem item;

	TrackInfoWithoutTags(Audio535506 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This does the same as the track info listener, but without fetched info. Here the
		// refresh runs before the fields are filled.
		activity.removeDialog(3);
		Audio535506.accessClearTrackInfo(activity);
		Audio535506.accessRefreshTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio535506.accessUpdateTrackInfoView(activity);
		// The flag is set after the view update, in the same order as on the tags path.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
