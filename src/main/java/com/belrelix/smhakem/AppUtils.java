package com.belrelix.smhakem;

import android.content.Context;

/** The app's own name, which the share text uses when nothing is playing. */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource of the app's label. */
	public static int getDefaultValue(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the string labelRes. */
	public static String getDisplayName(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
