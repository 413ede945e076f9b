package com.belrelix.smhakem;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type chosen in the default preferences ("PLAYER_TYPE"), STREAM when unset. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
