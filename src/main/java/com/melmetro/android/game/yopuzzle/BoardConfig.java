package com.melmetro.android.game.yopuzzle;

/**
 * Board settings of a custom board or a challenge. The request gives play (game type), mode,
 * width, height and the rotation limits; mode 2 reads them as cols, rows and rotation, with a
 * random shape (negative) and the standard style and one tab per edge.
 */
public class BoardConfig {
	public int play;
	public int mode;
	public int width;
	public int height;
	public int rotateMin;
	public int rotateMax;
	public int time;
	public int extra;

	public int shape;
	public int rows;
	public int cols;
	public int rotation;
	public int style;
	public int distortion;

	public BoardConfig() {
	}

	public BoardConfig(int play, int mode, int width, int height, int rotateMin,
			int rotateMax, int time, int extra) {
		this.play = play;
		this.mode = mode;
		this.width = width;
		this.height = height;
		this.rotateMin = rotateMin;
		this.rotateMax = rotateMax;
		this.time = time;
		this.extra = extra;
		this.shape = -1;
		this.rows = height;
		this.cols = width;
		this.rotation = rotateMax > 0 ? 1 : 0;
		this.style = 2;
		this.distortion = 1;
	}
}
