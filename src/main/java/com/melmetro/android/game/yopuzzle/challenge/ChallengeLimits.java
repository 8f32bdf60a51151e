package com.melmetro.android.game.yopuzzle.challenge;

/**
 * The limits of one challenge: the level at which it ends (0 or below: no limit).
 */
public class ChallengeLimits {
	private final int maxLevel;

	public ChallengeLimits(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}
}
