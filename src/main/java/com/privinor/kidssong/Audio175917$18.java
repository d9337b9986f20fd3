package com.privinor.kidssong;

final class Audio175917$18 implements Runnable {
	final Audio175917 owner;
	final AudioItem item;
	Audio175917$18(Audio175917 paramAudio175917,AudioItem aItem) {
		super();
		owner=paramAudio175917;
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
