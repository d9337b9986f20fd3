package com.privinor.kidssong;

final class Audio175921$17 implements TrackInfoCallback {
  Audio175921$17( Audio175921 audio, final AudioItem item ) {
    this.audio = audio;
    this.item = item;
  }
  final Audio175921 audio;
  final AudioItem item;
  @Override
  public final void onTrackInfo( final TrackInfo info ) {
    // Dialog 3 is closed before dialog 2 is opened at the end.
    audio.removeDialog( 3 );
    audio.hideProgress();
    audio.trackInfoTitle = item.title;
    if ( info != null ) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      // A null info blanks artist, album and year, so values from an earlier track never carry
      // over.
      audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoView();
    audio.showDialog( 2 );
  }
}
