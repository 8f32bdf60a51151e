/*
 * Message payload holding an Album, an optional BoardConfig, a request type and a page.
 */
package com.melmetro.android.game.yopuzzle;

public class SearchRequest {
	public Album params = null;
	public BoardConfig board = null;
	public int type = 0;
	public int page = 1;
}
