package com.privinor.kidssong;

final class Audio175918$16 implements MetadataFetchTask.PlayerListener {
	final Audio175918 owner;
	final AudioItem item;
	Audio175918$16(Audio175918 paramAudio175918,AudioItem aItem) {
		super();
		owner=paramAudio175918;
		item=aItem;
	}
	@Override
	public final void onTrackData(TrackMetadata paramTrackMetadata) {
		owner.showTrackInfo(item, paramTrackMetadata);
	}
	@Override
	public final void onAdUpdate(String paramString, int paramInt) {
		switch (paramInt) {
		case -3:
		case -1:
			owner.lastBadHtml=paramString;
			break;
		default:
			break;
		}
	}
}
