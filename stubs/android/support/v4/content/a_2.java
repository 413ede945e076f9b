package android.support.v4.content;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Stand-in for the support library's ContextCompat under its obfuscated name. */
public final class a_2 {

	private a_2() {
	}

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
