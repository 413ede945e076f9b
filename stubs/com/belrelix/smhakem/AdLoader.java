package com.belrelix.smhakem;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the mobile ad service: it loads and shows no ad; the ad layout stays empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	/** Would load an ad into layout (which may be null); shows nothing. */
	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the ads shown; does nothing. */
	public static void refresh() {
	}
}
