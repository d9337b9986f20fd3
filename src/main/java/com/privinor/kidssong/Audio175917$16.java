package com.privinor.kidssong;

final class Audio175917$16 implements MetadataFetchTask.PlayerListener {
	final Audio175917 owner;
	final AudioItem item;
	Audio175917$16(Audio175917 paramAudio175917,AudioItem aItem) {
		super();
		owner=paramAudio175917;
		item=aItem;
	}
	@Override
	public final void onTrackData(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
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
