package com.privinor.kidssong;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio175916ErrorTask implements Runnable {
	
	
	final Audio175916 owner;

	Audio175916ErrorTask(Audio175916 owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}

}
