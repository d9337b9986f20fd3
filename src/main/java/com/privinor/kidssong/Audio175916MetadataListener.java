package com.privinor.kidssong;

/**
 * Passes fetch results for one AudioItem back to its owner.
 */
final class Audio175916MetadataListener implements MetadataFetcher.PlayerListener {

	final Audio175916 owner;
	final AudioItem item;
	
	Audio175916MetadataListener(Audio175916 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onFetchError(String message, int responseCode) {
		// Only codes -3 and -1 keep the message in owner.lastBadHtml. Other codes are ignored.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}

}
