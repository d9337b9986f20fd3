package com.privinor.kidssong;

final class Audio175919$18 implements Runnable {

  final Audio175919 outer;

  final AudioItem item;

  Audio175919$18(Audio175919 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Shows the track info dialog with only the item's title and description; every looked-up
    // field is left blank.
    outer.removeDialog(3);
    Audio175919.access$5000(outer);
    Audio175919.access$5200(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio175919.access$4800(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
