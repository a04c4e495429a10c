/*
 * Receives the tags fetched for one AudioItem and fills the activity's track info fields from
 * those tags and from the item, then shows dialog 2 in place of the waiting dialog 3.
 */
package com.tallatra.onlinecollege;

final class TrackInfoTagsListener implements TrackInfoListener {
	final Audio535506 activity;
	final AudioItem item;

	TrackInfoTagsListener(Audio535506 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before the fields are filled. A null info leaves artist, album and
		// year as empty strings, never null. The view is updated before the flag is set and the
		// refresh runs.
		activity.removeDialog(3);
		// The previous entry is cleared before any field is written.
		Audio535506.accessClearTrackInfo(activity);
		// Title and description always come from the item, never from the tags.
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio535506.accessUpdateTrackInfoView(activity);
		activity.showingTrackInfo = true;
		Audio535506.accessRefreshTrackInfo(activity);
		activity.showDialog(2);
	}

}
