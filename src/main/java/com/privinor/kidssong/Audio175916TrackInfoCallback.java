package com.privinor.kidssong;

/**
 * Fills the owner's track-info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio175916TrackInfoCallback implements TrackInfoCallback {

	final Audio175916 owner;
	final AudioItem item;
	
	Audio175916TrackInfoCallback(Audio175916 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.hideRefreshProgress();
		
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		// The state is saved after the fields are filled, so it holds this track's values.
		owner.saveTrackInfoState();
		
		owner.showDialog(2);
	}

}
