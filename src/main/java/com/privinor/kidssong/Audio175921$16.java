package com.privinor.kidssong;

final class Audio175921$16 implements MetadataFetchTask.PlayerListener {
  Audio175921$16( Audio175921 audio, final AudioItem item ) {
    this.audio = audio;
    this.item = item;
  }
  final Audio175921 audio;
  final AudioItem item;
  @Override
  public final void onMetadata( final TrackMetadata metadata ) {
    audio.showTrackInfo( item, metadata );
  }
  @Override
  public final void onError( final String s, final int latency ) {
    // Only error codes -1 and -3 keep the raw response in lastHtml; every other code is ignored.
    switch ( latency ) {
      // Keep the raw response for these error codes
      case -3:
      case -1: audio.lastHtml = s; break;
    }
  }
}
