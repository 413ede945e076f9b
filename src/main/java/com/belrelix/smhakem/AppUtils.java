package com.belrelix.smhakem;

import android.content.Context;

/** The app's own name, which the share text uses when nothing is playing. */
public final class AppUtils {

	private AppUtils() {
	}

	/** The string resource of the app's label, 0 when the label is not a resource. */
	public static int getDefaultValue(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the string labelRes, or the package manager's label when labelRes is 0. */
	public static String getDisplayName(Context context, int labelRes) {
		if (labelRes != 0) {
			return context.getString(labelRes);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
