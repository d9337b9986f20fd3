/*
 * Base for the app's screens that fixes the start-up order: onCreate lets the subclass set its
 * layout, then installs the optional Toolbar and the Up arrow. onPostCreate reads the theme's
 * primary colour and passes it to onToolbarSwatchReady. Up presses go through ParentChecker, which
 * walks the subclass's parent class names and opens the first one the package manager can resolve,
 * clearing the screens above it.
 */
package com.privinor.kidssong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook,
 * installs the layout's Toolbar as the action bar, hands the toolbar colours to the screen once
 * its onCreate has run, and takes the Up button to the first parent screen that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	/** Whether the screen colours the window itself; the base never tints the window. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens Up may lead to, the first reachable one wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Whether Up can lead somewhere; the action bar shows the Up arrow only then. */
	protected abstract boolean isParentReachable();

	/** Whether the layout's Toolbar (id toolbar) becomes the action bar. */
	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before findViewById, or the toolbar lookup below would find nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout with no view of id toolbar keeps whatever action bar the theme provides.
			if (toolbar != null) setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// With no toolbar and no theme action bar, getSupportActionBar is null and no Up arrow is
		// shown.
		if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The subclass's onCreate has returned by now, so its views are in place when it gets the
	 * toolbar colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int swatchColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		int textColor = -1;
		// Luminance runs from 0 to 1. An indigo primary such as 0xFF3F51B5 gives about 0.1 and
		// gets 0xFFFAFAFA, while a yellow such as 0xFFFFEB3B gives about 0.8 and gets 0xDE000000.
		// When the attribute reads -1, both colours stay -1.
		if (swatchColor != -1) {
			// Dark text on a light swatch, light text on a dark one.
			textColor = (ColorUtils.calculateLuminance(swatchColor) > 0.5 ? 0xDE000000 : 0xFFFAFAFA);
		}
		onToolbarSwatchReady(swatchColor, textColor);
	}

	/**
	 * Called once the toolbar colours are known, after the screen's onCreate.
	 *
	 * @param swatchColor background colour of the toolbar, -1 for none
	 * @param textColor readable text colour on that background, -1 for none
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	protected void setToolbarTitle(int stringRes) {
		// setTitle sets the activity title, which the installed action bar displays.
		setTitle(stringRes);
	}

	/**
	 * Called by a screen after it inflated its own menu; the base adds no items of its own.
	 *
	 * @return true, so the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only navigates when a parent resolves; otherwise the item goes on to the
			// superclass below.
			String parent = ParentChecker.findReachableParent(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				// If the parent is already in the task, CLEAR_TOP removes the screens above it
				// instead of stacking a second copy. finish then closes this screen in either
				// case.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the parent screens of an AndromoActivity that this app can open.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * @param style the screen's navigation style; "material" is the only one, so it does not
		 *              change the answer
		 * @return whether one of the activity's parent screens can be opened
		 */
		boolean isReachable(Activity activity, String style) {
			return findReachableParent(activity) != null;
		}

		/**
		 * Returns the first parent name that resolves to an activity in this package. It returns
		 * null for a non-AndromoActivity, a null array or no match. For {"",
		 * "com.privinor.kidssong.Missing", "com.privinor.kidssong.MainActivity"}, the empty name
		 * is skipped, Missing is passed over if it is not declared, and MainActivity is returned
		 * if it is.
		 */
		static String findReachableParent(Activity activity) {
			if (activity instanceof AndromoActivity) {
				String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
				if (names != null) {
					for (String name : names) {
						if (name == null || name.length() == 0) continue;
						Intent intent = new Intent();
						intent.setClassName(activity, name);
						// resolveActivity gives null for a class the manifest does not declare,
						// which is how unreachable parents are skipped.
						if (activity.getPackageManager().resolveActivity(intent, 0) != null) return name;
					}
				}
			}
			return null;
		}
	}
}
