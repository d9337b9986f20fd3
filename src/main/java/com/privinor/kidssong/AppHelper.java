/*
 * Reads the app's theme id and display label from its ApplicationInfo.
 */
package com.privinor.kidssong;

import android.content.Context;

/**
 * What the screens need to know about the app itself.
 */
public class AppHelper {
	/**
	 * @return the id of the app's theme
	 */
	static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/**
	 * The name a share text falls back to when no track is known.
	 *
	 * @param themeId the id from getThemeId; every theme of the app has the same name
	 * @return the app's label
	 */
	static String getAppName(Context context, int themeId) {
		// themeId is not used here; loadLabel falls back to the package name when the app has no
		// label.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
