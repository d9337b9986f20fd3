package com.privinor.kidssong;

import android.widget.Toast;

final class Audio175921$19 implements Runnable {
  Audio175921$19( Audio175921 audio ) {
    this.audio = audio;
  }
  final Audio175921 audio;
  @Override
  public final void run() {
    // Dialog 3 is closed and the failure is shown as a long toast.
    audio.removeDialog( 3 );
    Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
