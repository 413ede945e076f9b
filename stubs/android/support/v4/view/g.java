package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under its obfuscated name: b(MenuItem) puts a
 * busy view (the app's refresh_progress layout) on the item, a(MenuItem) takes it off.
 */
public final class g {

	private g() {
	}

	public static void b(MenuItem item) {
		item.setActionView(com.belrelix.smhakem.R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
