package com.belrelix.smhakem;

/** The kind of player AudioService runs; its ordinal travels as the PLAYER_TYPE extra. */
public enum PlayerType {
	/**
	 * Its ordinal 0 is what travels; a constant added before it would change what sent extras
	 * mean.
	 */
	STREAM
}
