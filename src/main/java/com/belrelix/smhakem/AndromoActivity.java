package com.belrelix.smhakem;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens, on the framework action bar: its onCreate sets the content view through the
 * setContentView() hook and sets up the action bar; once the screen is created it hands the theme's
 * toolbar colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends Activity {

	/** Tells whether a screen has a parent screen that "up" can return to. */
	public static class ReachabilityChecker {

		/**
		 * True when context is a screen that is not the root of its task and names, among its parent
		 * classes, a screen other than itself. style is the navigation style asked for; the action
		 * bar's up arrow is the only one here.
		 */
		public boolean isReachable(Context context, String style) {
			if (!(context instanceof AndromoActivity)) {
				return false;
			}
			AndromoActivity activity = (AndromoActivity) context;
			String[] parents = activity.getParentClassNamesArray();
			if (activity.isTaskRoot() || parents == null) {
				return false;
			}
			for (String name : parents) {
				if (!activity.getClass().getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else {
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar colours come from the theme: colorPrimary for the bar, the toolbar theme's
		// primary text colour for its text; -1 where the theme has none.
		int bgColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		if (bgColor == 0) {
			bgColor = -1;
		}
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		int textColor = themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId)) : -1;
		if (bgColor != -1 && getActionBar() != null) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(bgColor));
		}
		if (bgColor != -1 && getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(bgColor);
		}
		onToolbarSwatchReady(bgColor, textColor);
	}

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Finishes the options menu the screen has inflated. addOwnItems asks for the base's own items,
	 * of which there are none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// "Up" returns to the screen below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The toolbar colours are known; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called when an ad held back until now may be loaded; the base loads none itself. */
	public void onDelayedAdLoad() {
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** The object kept across a configuration change; none by default. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when the base colours the status bar with the toolbar colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
