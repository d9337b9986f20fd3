package com.privinor.kidssong;

final class Audio175919$17 implements TrackInfoCallback {

  final Audio175919 outer;

  final AudioItem item;

  Audio175919$17(Audio175919 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    Audio175919.access$5000(outer);
    // Title and description always come from the item, not from the lookup result.
    outer.trackInfoTitle = item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio175919.access$4800(outer);
    outer.showingTrackInfo = true;
    Audio175919.access$5200(outer);
    outer.showDialog(2);
  }
}
