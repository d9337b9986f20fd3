/*
 * Reads one theme attribute per call through obtainStyledAttributes, recycling the TypedArray in a
 * finally block so it is returned even when a lookup throws. Each method has its own result for an
 * attribute the theme lacks: -1, 0, black, or the caller's active colour.
 */
package com.privinor.kidssong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
public class ThemeUtils {
	/**
	 * @return the colour the theme gives the attribute, or -1 when it gives none
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// -1 is also opaque white as an ARGB int, so a white theme colour returns the same
			// value as no colour.
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the resource the theme attribute refers to, or 0 when it is not set
	 */
	static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the context with the given theme laid over its own
	 */
	static Context getThemedContext(Context context, int themeResId) {
		// Attribute reads through the wrapper see themeResId's values; the given context itself is
		// left unchanged.
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return the theme's primary text colour, the colour of an active control
	 */
	static int getPrimaryTextColor(Context themed) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the theme's secondary text colour, the colour of an inactive control, or
	 *         activeColor when the theme has none
	 */
	static int getSecondaryTextColor(Context themed, int activeColor) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return values.getColor(0, activeColor);
		} finally {
			values.recycle();
		}
	}
}
