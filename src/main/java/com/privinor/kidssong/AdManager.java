package com.privinor.kidssong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which this project cannot have: it shows no ad. The
 * screens call it where the ad service would fill their ad container and resume its session.
 */
public class AdManager {
	/**
	 * Would put an ad into the container (R.id.contentAdLayout, may be null); shows nothing.
	 */
	static void loadAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would resume the ad session when a screen comes back; does nothing.
	 */
	static void resume() {
	}
}
