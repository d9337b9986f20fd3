package com.privinor.kidssong;

final class Audio175919$16 implements MetadataFetcher.PlayerListener {

  final Audio175919 outer;

  final AudioItem item;

  Audio175919$16(Audio175919 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void gotInfo(TrackMetadata metadata) {
    Audio175919.access$3000(outer, item, metadata);
  }

  @Override
  public final void failed(String response, int status) {
    // Only statuses -1 and -3 keep the response in lastBadHtml; any other failure is ignored.
    switch (status) {
      case -1: case -3:
        outer.lastBadHtml = response;
        break;
    }
  }
}
