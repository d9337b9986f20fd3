package com.privinor.kidssong;

/**
 * Shows track info with only the title and description filled in.
 */
final class Audio175916ShowInfoTask implements Runnable {

	final Audio175916 owner;
	final AudioItem item;
	
	Audio175916ShowInfoTask(Audio175916 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void run() {
		owner.removeDialog(3);
		
		owner.hideRefreshProgress();
		
		// The state is saved before the fields below change, so it holds the previous values.
		owner.saveTrackInfoState();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
}
