package com.privinor.kidssong;

import android.widget.Toast;

final class Audio175918$19 implements Runnable {
	final Audio175918 owner;
	Audio175918$19(Audio175918 paramAudio175918) {
		super();
		owner=paramAudio175918;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
