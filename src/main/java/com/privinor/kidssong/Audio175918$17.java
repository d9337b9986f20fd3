package com.privinor.kidssong;

final class Audio175918$17 implements TrackInfoCallback {
	final Audio175918 owner;
	final AudioItem item;
	Audio175918$17(Audio175918 paramAudio175918,AudioItem aItem) {
		super();
		owner=paramAudio175918;
		item=aItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog(3);
		owner.audioControlsHide();
		owner.trackInfoTitle=item.title;
		// A null result blanks artist, album and year so no earlier track's values remain.
		if (paramTrackInfo != null) {
			owner.trackInfoArtist=paramTrackInfo.artist;
			owner.trackInfoAlbum=paramTrackInfo.album;
			owner.trackInfoYear=paramTrackInfo.year;
		} else {
			owner.trackInfoArtist="";
			owner.trackInfoAlbum="";
			owner.trackInfoYear="";
		}
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.assignTrackInfoWakeLock();
		owner.showingTrackInfo=true;
		owner.updateControlsVisibility();
		owner.showDialog(2);
	}
}
