/*
 * Reads and writes typed values in one private SharedPreferences file named "yopuzzle"; each
 * setter saves a single key with apply, which writes asynchronously.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the menu page's values, kept in SharedPreferences. The last one built is
 * the one getInstance returns.
 */
public class Prefs {
	private static Prefs instance;
	private final Context context;
	private SharedPreferences store;

	public Prefs(Context ctx) {
		context = ctx;
		// Each new Prefs replaces the static one, so getInstance returns the newest, or null
		// before any is built.
		instance = this;
	}

	public static Prefs getInstance() {
		return instance;
	}

	public void load() {
		// store stays null until load runs, so load must come before any getter or setter.
		store = context.getSharedPreferences("yopuzzle", Context.MODE_PRIVATE);
	}

	public void saveLastSubmitId(String id) {
		setString("last_submit_id", id);
	}

	public boolean getBool(String key, boolean def) {
		return store.getBoolean(key, def);
	}

	public int getInt(String key, int def) {
		return store.getInt(key, def);
	}

	public long getLong(String key, long def) {
		return store.getLong(key, def);
	}

	public String getString(String key, String def) {
		return store.getString(key, def);
	}

	public void setBool(String key, boolean val) {
		store.edit().putBoolean(key, val).apply();
	}

	public void setInt(String key, int val) {
		store.edit().putInt(key, val).apply();
	}

	public void setLong(String key, long val) {
		store.edit().putLong(key, val).apply();
	}

	public void setString(String key, String val) {
		store.edit().putString(key, val).apply();
	}
}
