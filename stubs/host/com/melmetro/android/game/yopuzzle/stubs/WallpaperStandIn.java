/*
 * Stand-in for the device's wallpaper service under Robolectric 4.18.1, whose own WallpaperManager
 * shadow can't load on SDK 35: it keeps the last bitmap set. Use with @Config(shadows = ...).
 */
package com.melmetro.android.game.yopuzzle.stubs;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperManager.class)
public class WallpaperStandIn {
	public static Bitmap current;

	@Implementation
	protected static WallpaperManager getInstance(Context context) {
		return Shadow.newInstanceOf(WallpaperManager.class);
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		current = bitmap;
	}
}
