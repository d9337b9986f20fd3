package com.privinor.kidssong;

final class Audio175918$18 implements Runnable {
	final Audio175918 owner;
	final AudioItem item;
	Audio175918$18(Audio175918 paramAudio175918,AudioItem aItem) {
		super();
		owner=paramAudio175918;
		item=aItem;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.audioControlsHide();
		owner.updateControlsVisibility();
		owner.trackInfoTitle=item.title;
		owner.trackInfoArtist="";
		owner.trackInfoAlbum="";
		owner.trackInfoYear="";
		owner.trackInfoShoutcast="";
		owner.trackInfoDescription=item.description;
		owner.assignTrackInfoWakeLock();
		owner.showingTrackInfo=true;
		owner.showDialog(2);
	}
}
