package com.privinor.kidssong;

import android.widget.Toast;

final class Audio175917$19 implements Runnable {
	final Audio175917 owner;
	Audio175917$19(Audio175917 paramAudio175917) {
		super();
		owner=paramAudio175917;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
