package com.melmetro.android.game.yopuzzle;

/**
 * One album of pictures: its id and name, how many pictures it holds (files), its kind (type,
 * kept in the save file as "source") and, for search results, the ImageSource it came from.
 */
public class Album {
	public String id;
	public String name;
	public int files;
	public int type;
	public ImageSource imageSource;

	public Album() {
	}

	public Album(String id, String name, int files, int type, ImageSource imageSource) {
		this.id = id;
		this.name = name;
		this.files = files;
		this.type = type;
		this.imageSource = imageSource;
	}
}
