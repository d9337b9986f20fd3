package com.privinor.kidssong;

final class Audio175921$18 implements Runnable {
  Audio175921$18( Audio175921 audio, final AudioItem item ) {
    this.audio = audio;
    this.item = item;
  }
  final Audio175921 audio;
  final AudioItem item;
  @Override
  public final void run() {
    // This path gives the same result as a lookup with no metadata. Title and description come
    // from the item, and the other fields are blank.
    audio.removeDialog( 3 );
    audio.hideProgress();
    audio.updateTrackInfoView();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog( 2 );
  }
}
