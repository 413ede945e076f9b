package com.belrelix.smhakem;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives attr, 0 when it gives none. */
	public static int getAttrColor(Context context, int attr) {
		// The TypedArray must be recycled; the finally block does so even when getColor throws.
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource the theme names for attr (a style, for instance), 0 when it names none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value. When the attribute is
		// not resolved, 0 is returned.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** context with the style themeRes laid over its theme. */
	public static Context obtainStyle(Context context, int themeRes) {
		// Each call creates a new wrapper; the original context's theme is left unchanged.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themed) {
		// Opaque black is used when the theme has no primary text colour.
		return getTextColor(themed, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The secondary (dimmed) text colour of a themed context, or fallbackColor when it has none. */
	public static int getDimmedTextColor(Context themed, int fallbackColor) {
		return getTextColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getTextColor(Context themed, int attr, int fallbackColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
		try {
			ColorStateList colors = a.getColorStateList(0);
			// The default colour is the one used when no particular state applies.
			return colors != null ? colors.getDefaultColor() : fallbackColor;
		} finally {
			a.recycle();
		}
	}
}
