package com.privinor.kidssong;

import android.widget.Toast;

final class Audio175919$19 implements Runnable {

  final Audio175919 outer;

  Audio175919$19(Audio175919 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // 1 is Toast.LENGTH_LONG, the longer display duration.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
