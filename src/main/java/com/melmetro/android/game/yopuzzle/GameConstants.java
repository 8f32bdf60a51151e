package com.melmetro.android.game.yopuzzle;

public final class GameConstants {
	/** Pieces per side that a piece-outline preview shows before a level sets its board. */
	public static final int defaultOffset = 4;
}
